/*
 * One scanned barcode with its caption and three outcome flags, convertible to and from a
 * JSONObject whose keys match the field names. The caption holds a date and a time separated by a
 * space, which getDate and getTime split apart.
 */
package ru.ixtebex.SimpleScanner;

import org.json.JSONException;
import org.json.JSONObject;

public class BarCodeItem {
	String mBarcode;
	String mCaption;
	boolean mSended;
	boolean mError;
	boolean mWarning;

	/**
	 * Copies barcode and caption from item but takes all three flags from the arguments.
	 */
	BarCodeItem(BarCodeItem item, boolean sended, boolean error, boolean warning) {
		this.mBarcode = item.mBarcode;
		this.mCaption = item.mCaption;
		this.mSended = sended;
		this.mError = error;
		this.mWarning = warning;
	}
	
	BarCodeItem(JSONObject jo) throws JSONException {
		mBarcode = jo.getString("mBarcode");
		mCaption = jo.getString("mCaption");
		mSended = jo.getBoolean("mSended");
		mError = jo.getBoolean("mError");
		// optBoolean lets saved data without mWarning load with false; the other four keys are
		// required and throw JSONException if absent.
		mWarning = jo.optBoolean("mWarning", false);
	}
	
	BarCodeItem(String caption, String barcode) {
		mCaption = caption;
		mBarcode = barcode;
		mSended = false;
		mError = false;
		mWarning = false;
	}
	
	String getJsonString() {
		return (getJsonObject().toString());
	}
	
	JSONObject getJsonObject() {
		JSONObject jResult = new JSONObject();
		try {
			jResult.put("mBarcode", mBarcode);
			jResult.put("mCaption", mCaption);
			jResult.put("mSended", mSended);
			jResult.put("mError", mError);
			jResult.put("mWarning", mWarning);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		
		return jResult;
	}

	void setSended(boolean fl) { mSended = fl; };
	void setError(boolean fl) { mError = fl;};
	void setWarning(boolean fl) { mWarning = fl;};
	
	boolean getSended() { return mSended;};
	boolean getError() { return mError;};
	boolean getWarning() { return mWarning;};
	
	String getCaption() {return mCaption;};
	/**
	 * Splits on single spaces: a caption "d t" gives "d" here and "t" from getTime.
	 */
	String getDate() { return mCaption.split(" ")[0];};
	String getTime() { return mCaption.split(" ")[1];};
	String getBarcode() {return mBarcode;};
}
