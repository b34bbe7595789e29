/*
 * Runs one HTTP request off the UI thread and hands the outcome to the hosting context. The
 * constructor requires the context to implement the nested listener interface. doInBackground
 * passes the URL and body to EgHttpRequest and copies its status code and text into fields.
 * onPostExecute then runs on the UI thread, logs them and passes URL, body, code and text to
 * onShowResultRequest.
 */
package ru.ixtebex.SimpleScanner;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class AsyncHttpTask extends AsyncTask<String, String, Integer> {
    private static final String TAG = "AsyncHttpTask";
	private AsyncHttpTaskListener mAsyncHttpTaskListener;

	private EgHttpRequest egHttpRequest;
	/**
	 * Set on the background thread and read later in onPostExecute to pick which log line is
	 * written.
	 */
	boolean bRequestResult;

	private int iResponce = 0;
	private String strResponce = "";

    private String strUrl = "";
    private String strPost = "";
	
	AsyncHttpTask(Context context) {
		if(!(context instanceof AsyncHttpTaskListener)) {
			throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
		}
		mAsyncHttpTaskListener =(AsyncHttpTaskListener)context;
	}
	
	@Override
	protected void onPreExecute() {
		Log.w(TAG, "Запрос к сервису ЕГАИСИК");
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {

		// params must hold at least two entries, URL first and request body second; an empty body
		// makes EgHttpRequest send a GET.
		strUrl = params[0];
		strPost = params[1];

        egHttpRequest = new EgHttpRequest();
		bRequestResult = egHttpRequest.DoRequest(strUrl, strPost);

		iResponce = egHttpRequest.iResponce;
		strResponce = egHttpRequest.strResponce;

		// When the request fails, for example on a 500 reply that EgHttpRequest does not handle,
		// the task result is 0, yet iResponce still carries 500 to the listener.
		if(bRequestResult) {
			Log.w(TAG, String.valueOf(egHttpRequest.iResponce));
			return egHttpRequest.iResponce;
		}
		else
		{
			Log.w(TAG, String.valueOf(egHttpRequest.iResponce));
			return 0;
		}
	}
	
	@Override
	protected void onPostExecute(Integer integer) {
		super.onPostExecute(integer);
		
		if (bRequestResult) {
			Log.w(TAG, "Запрос к сервису ЕГАИСИК. Запрос выполнен");
		}
		else
		{
			Log.w(TAG, "Запрос к сервису ЕГАИСИК. Неудача, проверьте соединение с интернет");
		}
		Log.w(TAG, strUrl);
		Log.w(TAG, Integer.toString(iResponce));
		Log.w(TAG, strResponce);
		
		mAsyncHttpTaskListener.onShowResultRequest(strUrl, strPost, iResponce, strResponce);
	}

	public interface AsyncHttpTaskListener {
        public void onShowResultRequest(String strUrl, String strData, int ResponceCode, String strResp);
    }
}
