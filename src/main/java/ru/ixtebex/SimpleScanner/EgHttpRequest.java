/*
 * Performs one blocking HTTP request with HttpURLConnection and leaves the outcome in public
 * fields. DoRequest resets those fields and sends a JSON POST when a body is given, or a GET
 * otherwise, with fixed headers and 5-second timeouts. It reads the body for 200, 301, 401 and 403
 * replies and returns true for those codes and for a code of 0. It returns false for other codes
 * or an exception, while iResponce keeps whatever code was read. Because it blocks, AsyncHttpTask
 * calls it from its background thread.
 */
package ru.ixtebex.SimpleScanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class EgHttpRequest {
	public String strRequest;
	public String strPost;
	public String strMethod;

	public int iResponce;
	public String strResponce;
	
	public EgHttpRequest() {
		super();
	}

	public boolean DoRequest(String strUrl, String strPostData) {

		strRequest = strUrl;

		strPost = strPostData;

		// Cleared first so a reused instance does not report the previous call's reply after a
		// failure.
		strResponce = "";
		iResponce = 0;

		try {
			URL url = new URL(strRequest);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			urlConnection.setRequestProperty("Referer", "https://scanner.example/");
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:63.0) Gecko/20100101 Firefox/63.0");
			urlConnection.setRequestProperty("Host", "scanner.example");
			urlConnection.setRequestProperty("Accept", "*/*");
			urlConnection.setRequestProperty("Accept-Encoding", "identity");

			// Both limits are in milliseconds; a connect or read taking over 5000 ms raises a
			// SocketTimeoutException, an IOException, so DoRequest returns false.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);

			// strPostData must not be null; only its emptiness decides between POST and GET.
			if(strPostData.length()>0) {
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				strMethod = "POST";

				OutputStream os = urlConnection.getOutputStream();
				// Uses the platform default charset, which on Android is UTF-8, matching the
				// declared Content-Type.
				OutputStreamWriter osw = new OutputStreamWriter(os);
				osw.write(strPostData);
				osw.flush();
				osw.close();
				os.close();
			}
			else
			{
				urlConnection.setDoOutput(false);
				urlConnection.setRequestMethod("GET");
				strMethod = "GET";
			}

			// getResponseCode sends the request and reads the status line; from here on iResponce
			// keeps this code even if reading the body fails.
			iResponce = urlConnection.getResponseCode();
			if(iResponce == 0) {
				strResponce = urlConnection.getResponseMessage();
				return true;
			}

			if (iResponce == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;

				while ((line = reader.readLine()) != null) {
					// readLine drops the line breaks, so a multi-line body arrives as one joined
					// line.
					strResponce = strResponce + line;
				}
				reader.close();
				return true;
			}

			if(iResponce == HttpURLConnection.HTTP_MOVED_PERM) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;

				while ((line = reader.readLine()) != null) {
					strResponce = strResponce + line;
				}
				reader.close();
				return true;
			}

			// For error codes HttpURLConnection throws from getInputStream, so the body is read
			// from getErrorStream instead. With an empty body there is no error stream, and the reply
			// is taken with no text.
			if ((iResponce == HttpURLConnection.HTTP_FORBIDDEN || iResponce == HttpURLConnection.HTTP_UNAUTHORIZED) && urlConnection.getErrorStream() == null)
				return true;

			if(iResponce == HttpURLConnection.HTTP_FORBIDDEN) { // permission denied
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					strResponce = strResponce + line;
				}
				reader.close();

				return true;
			}

			if (iResponce == HttpURLConnection.HTTP_UNAUTHORIZED) { // unauthorized, read the error body
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
				String line;

				while ((line = reader.readLine()) != null) {
					strResponce = strResponce + line;
				}
				reader.close();
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
}
