/*
 * Lists Network entries as rows showing the network id, whether it is the connected one, and a
 * signal icon picked from four strength levels in secured and open variants. Binding keeps no
 * state beyond tagging each row with its Network. The shared click listener reads that tag back
 * and passes the Network to OnNetworkClickListener.
 */
package com.obsavel.watchair.android.mobile.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.protocol.storage.Network;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

import java.util.List;

public class AdapterHomeNetwork extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<Network> mItems;
	private Activity mContext = null;
	private OnNetworkClickListener mListener = null;
	
	public AdapterHomeNetwork(Activity context,List<Network> items) {
		mItems = items;
		mContext = context;
	}
	
	public void setListener(OnNetworkClickListener l){
		mListener = l;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_home_network, parent, false);
		MyHolder vh = new MyHolder(view);
		return vh;
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		MyHolder h = (MyHolder)holder;
		prepare(h,mItems.get(position));
	}
	
	/**
	 * Every visual state is set on each bind, including empty text, so a recycled row keeps
	 * nothing from the Network it showed before.
	 */
	private void prepare(MyHolder holder,Network item){
		boolean isConnected = (item.get_connected() == 1);
		if(!TextUtils.isEmpty(item.get_network_id())){
			holder.name.setText(item.get_network_id());
		}else{
			holder.name.setText("");
		}
		// A connected network gets white text and the visible connected label; any other gets the
		// #328ca0 colour with the label hidden.
		if(isConnected){
			holder.name.setTextColor(Color.WHITE);
			holder.is_connected.setVisibility(View.VISIBLE);
		}else{
			holder.name.setTextColor(Color.parseColor("#328ca0"));
			holder.is_connected.setVisibility(View.GONE);
		}
		// Encryption values 8 and 0 count as unsecured; any other value picks the secure icon set.
		boolean isSecured = (item.get_encryption() != 8 && item.get_encryption() != 0);
		// Thresholds are strict: above 75 gives level 4, 51 to 75 level 3, 26 to 50 level 2, and
		// 25 or lower, including negatives, level 1. Example: a level of exactly 75 shows level 3.
		if(item.get_signal_level() > 75){
			holder.quality.setBackgroundResource(isSecured ? R.drawable.ic_settings_wifi_secure_active_4 : R.drawable.ic_settings_wifi_active_4);
		}else if(item.get_signal_level() > 50){
			holder.quality.setBackgroundResource(isSecured ? R.drawable.ic_settings_wifi_secure_active_3 : R.drawable.ic_settings_wifi_active_3);
		}else if(item.get_signal_level() > 25){
			holder.quality.setBackgroundResource(isSecured ? R.drawable.ic_settings_wifi_secure_active_2 : R.drawable.ic_settings_wifi_active_2);
		}else{
			holder.quality.setBackgroundResource(isSecured ? R.drawable.ic_settings_wifi_secure_active_1 : R.drawable.ic_settings_wifi_active_1);
		}
		
		holder.layout.setTag(R.id.id_object, item);
		holder.layout.setOnClickListener(mClick);
	}
	
	/**
	 * Taps are ignored while no listener is set.
	 */
	private View.OnClickListener mClick = new View.OnClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			if(null != mListener){
				Network item = (Network)v.getTag(R.id.id_object);
				mListener.onClick(item);
			}
		}
	};
	
	@SuppressWarnings("rawtypes")
	public static class MyHolder extends RecyclerView.ViewHolder{
		private View layout;
		private View quality;
		private QuestrialTextView name;
		private QuestrialTextView is_connected;
		public MyHolder(View v) {
			super(v);
			layout = v.findViewById(R.id.layout);
			quality = v.findViewById(R.id.quality);
			name = (QuestrialTextView) v.findViewById(R.id.name);
			is_connected = (QuestrialTextView) v.findViewById(R.id.is_connected);
		}
	}
	
	public interface OnNetworkClickListener{
		public void onClick(Network item);
	}
}
