/*
 * Timer job that, on each tick, moves to the activity's UI thread and posts at most one JSON
 * request to the scanner service through AsyncHttpTask. Setters let the activity change the device
 * token, the adapter, a delay counter and two mode flags between ticks. A positive delay skips the
 * tick. Otherwise the send-link flag wins over the clear flag, and with neither set the first
 * unsent barcode is sent. The flags are not reset here, so a flagged request repeats on every tick
 * until the caller clears it.
 */
package ru.ixtebex.SimpleScanner;

import android.app.Activity;
import android.content.Context;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTimerTask extends TimerTask {
	Activity mContext;
	// the system property "scanner.url" points the app at another service, such as the stand-in in stubs/
	private String strSendUrl = System.getProperty("scanner.url", "https://scanner.example/project12work/api/scanner/");
	private String strTokenApk = "<TOKEN_APK>";

	private BarCodeAdapter mBarCodeAdapter;
	private int iDelayCount = 0;
	private boolean bClearList = false;
	private boolean bSendLink = false;
	private String mTokenDevice = "";
	
	AsyncTimerTask(Context context, BarCodeAdapter adapter, String sTokenDevice) {
		// The context must be an Activity for runOnUiThread, and it must implement
		// AsyncHttpTask.AsyncHttpTaskListener, or AsyncHttpTask's constructor throws on the first
		// send.
		mContext = (Activity)context;
		mTokenDevice = sTokenDevice;
		mBarCodeAdapter = adapter;
	}
	
	public void SetTokenDevice(String sToken) {
		mTokenDevice = sToken;
	}
	
	public void SetBarCodeAdapter(BarCodeAdapter adapter) {
		mBarCodeAdapter = adapter;
	}
	
	public  void SetClearList(boolean flag) {
		bClearList = flag;
	}
	
	public  boolean GetClearList() {
		return bClearList;
	}
	
	public  void SetSendLink(boolean flag) {
		bSendLink = flag;
	}
	public  boolean GetSendLink() {
		return bSendLink;
	}
	
	/**
	 * Number of coming ticks to skip; for example, 3 means three ticks only decrement it and the
	 * fourth one sends.
	 */
	public void SetDelay(int delelyCount) {
		iDelayCount = delelyCount;
	}

	@Override
	public void run() {
		// The adapter is read and AsyncTask.execute is called on the UI thread rather than on the
		// timer's thread.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(iDelayCount>0) {
					iDelayCount--;
				}
				else
				{
					if(bSendLink) {
						JSONObject uj = new JSONObject();
						try {
							uj.put("token_apk", strTokenApk);
							uj.put("token_device", mTokenDevice);
							uj.put("method", "connect");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						new AsyncHttpTask(mContext).execute(new String[] { strSendUrl, uj.toString() });
					}
					else
					{
						if(bClearList) {
							JSONObject uj = new JSONObject();
							try {
								uj.put("token_apk", strTokenApk);
								uj.put("token_device", mTokenDevice);
								uj.put("method", "clear");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							new AsyncHttpTask(mContext).execute(new String[] { strSendUrl, uj.toString() });
						}
						else 
						{
							// With an empty queue the tick does nothing, so getItem(0) below
							// always returns an unsent item.
							if (mBarCodeAdapter.getUnsentItemCount() == 0) {
								return;
							}

							JSONObject uj = new JSONObject();
							try {
								uj.put("token_apk", strTokenApk);
								uj.put("token_device", mTokenDevice);
								uj.put("method", "code");
								// Item 0 is the oldest queued scan, because addItem appends to the
								// queue and the barcodeSended, barcodeError and barcodeWarning
								// methods remove index 0.
								uj.put("barcode", mBarCodeAdapter.getItem(0).getBarcode());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							new AsyncHttpTask(mContext).execute(new String[] { strSendUrl, uj.toString() });
						}
					}
				}
			}
		});
	}
}
