/*
 * Shows two lists of scanned barcodes in one RecyclerView: queued items (mData) first, then
 * processed ones (mSended), with row positions running across both. New scans are appended to the
 * queue. barcodeSended, barcodeError and barcodeWarning move the head of the queue to the front of
 * the processed list as a copy flagged with the outcome, and that flag picks the row colour.
 * getJSONString and setJSONString save and restore both lists under the keys "prepared" and
 * "sended".
 */
package ru.ixtebex.SimpleScanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarCodeAdapter extends RecyclerView.Adapter<BarCodeAdapter.ViewHolder> {

	/**
	 * Barcodes not yet processed, oldest at index 0.
	 */
	private List<BarCodeItem> mData;
	/**
	 * Processed barcodes, newest at index 0.
	 */
	private List<BarCodeItem> mSended;

	private LayoutInflater mInflater;
	private ItemClickListener mClickListener;
	
	// data is passed into the constructor
	BarCodeAdapter(Context context, List<BarCodeItem> receivedItems, List<BarCodeItem> sendedItems) {
		this.mInflater = LayoutInflater.from(context);
		// The lists are kept by reference, so the caller and the adapter see the same list
		// objects.
		this.mData = receivedItems;
		this.mSended = sendedItems;
	}

	// inflates the row layout from xml when needed
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.recyclerview_row, parent, false);
		return new ViewHolder(view);
	}

	// binds the data to the TextView in each row
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		BarCodeItem item;
		// Positions past the queue map into the processed list; for example, with 2 queued items,
		// position 3 shows mSended.get(1).
		if(position<mData.size()) {
			item = mData.get(position);
		}
		else
		{
			item = mSended.get(position-mData.size());
		}

		holder.tvDate.setText(item.getDate());
		holder.tvTime.setText(item.getTime());
		holder.Barcode.setText(item.getBarcode());
		// The colour is reset first so a recycled view keeps none from its previous item; later
		// checks override earlier ones, so warning beats sent, which beats error.
		holder.MainLayout.setBackgroundResource(R.color.backGround);
		if(item.getError()) {
			holder.MainLayout.setBackgroundResource(R.color.backRed);
		}
		if(item.getSended()) {
			holder.MainLayout.setBackgroundResource(R.color.backGreen);
		}
		if(item.getWarning()) {
			holder.MainLayout.setBackgroundResource(R.color.backYellow);
		}
	}

	// total number of rows
	@Override
	public int getItemCount() {
		return mData.size()+mSended.size();
	}
	
	public int getUnsentItemCount() {
		return mData.size();
	}

	// stores and recycles views as they are scrolled off screen
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView tvDate;
		TextView tvTime;
		TextView Barcode;
		ConstraintLayout MainLayout;

		ViewHolder(View itemView) {
			super(itemView);
			tvDate = itemView.findViewById(R.id.tvDate);
			tvTime = itemView.findViewById(R.id.vtTime);
			Barcode = itemView.findViewById(R.id.tvBarCode);
			MainLayout = itemView.findViewById(R.id.clRowLayout);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
		}
	}

	// convenience method for getting data at click position
	BarCodeItem getItem(int id) {
		// Uses the same split as onBindViewHolder; an id at or past getItemCount() throws from
		// mSended.get.
		if(mData.size()>id) {
			return mData.get(id);
		}
		else {
			return mSended.get(id-mData.size());
		}
	}
	
	void barcodeSended() {
		if(mData.size()==0) return;
		// A new item is built rather than the old one changed, so only barcode and caption carry
		// over and the three flags come from the arguments.
		BarCodeItem newItem = new BarCodeItem(mData.get(0), true, false, false);

		mSended.add(0,newItem);
		mData.remove(0);
		notifyDataSetChanged();
	}

	void barcodeError() {
		if(mData.size()==0) return;
		BarCodeItem newItem = new BarCodeItem(mData.get(0), false, true, false);

		mSended.add(0, newItem);
		mData.remove(0);
		notifyDataSetChanged();
	}

	void barcodeWarning() {
		if(mData.size()==0) return;

		BarCodeItem newItem = new BarCodeItem(mData.get(0), false, false, true);

		mSended.add(0, newItem);
		mData.remove(0);
		notifyDataSetChanged();
	}

	public void clearAll() {
		this.mData.clear();
		notifyDataSetChanged();
	}

	/**
	 * Removes the oldest queued item if the queue has any, and only otherwise the newest processed
	 * one.
	 */
	public void deleteLast() {
        if(this.mData.size()>0) {
            this.mData.remove(0);
            notifyDataSetChanged();
            return;
        }

		if(this.mSended.size()>0) {
			this.mSended.remove(0);
		}
        notifyDataSetChanged();
	}

	/**
	 * The position indexes mData only, so it must be below getUnsentItemCount().
	 */
	public void deleteItem(int position) {
		this.mData.remove(position);
		// Only one row disappears, so a targeted notification is enough here, while the other
		// methods redraw every row.
		notifyItemRangeRemoved(position, 1);
	}
	
	public void addItem(String caption, String barcode) {
		this.mData.add(new BarCodeItem(caption, barcode));
		notifyDataSetChanged();
	}

	// allows clicks events to be caught
	void setClickListener(ItemClickListener itemClickListener) {
		this.mClickListener = itemClickListener;
	}

	// receives row click events
	public interface ItemClickListener {
		void onItemClick(View view, int position);
	}

	public String getJSONString() {
		JSONArray jaData = new JSONArray();
		for (int i = 0; i < this.mData.size(); i++) {
			jaData.put(this.mData.get(i).getJsonObject());
		}

		JSONArray jaSended = new JSONArray();
		for (int i = 0; i < this.mSended.size(); i++) {
			jaSended.put(this.mSended.get(i).getJsonObject());
		}

		JSONObject joData = new JSONObject();
		try {
			joData.put("prepared", jaData);
			joData.put("sended", jaSended);
		} catch (JSONException e) {
			e.printStackTrace();
			// Serialization failure yields an empty string, which setJSONString treats as nothing
			// saved.
			return "";
		}

		return joData.toString();
	}
	
	public void setJSONString(String sSavedString) throws JSONException  {

		// An empty string leaves both lists untouched; otherwise both keys are required and a
		// missing one throws JSONException.
		if(sSavedString.length()==0) return;

		JSONObject jo = new JSONObject(sSavedString);

		JSONArray jaPrepared = jo.getJSONArray("prepared");
		JSONArray jaSended = jo.getJSONArray("sended");
		
		// Items are appended after any already present, in saved order, so a round trip through
		// getJSONString keeps queue and processed order.
		for(int i=0; i<jaPrepared.length(); i++) {
			mData.add(new BarCodeItem(jaPrepared.getJSONObject(i)));
		}

		for(int i=0; i<jaSended.length(); i++) {
			mSended.add(new BarCodeItem(jaSended.getJSONObject(i)));
		}
	}
}
