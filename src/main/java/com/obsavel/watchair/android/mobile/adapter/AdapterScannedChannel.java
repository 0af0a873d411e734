/*
 * Shows the services found by a channel scan, each with its channel number, short name, a
 * one-to-four bar quality indicator and a checkbox for whether to keep it. The ServiceInformation
 * objects hold the selection themselves. setQ fills in a default need_save from the quality, the
 * checkbox is set from that value, and toggling the checkbox writes back, so getItems returns the
 * user's choices. None of the list mutators notify the RecyclerView.
 */
package com.obsavel.watchair.android.mobile.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.WAConfig;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

import java.util.List;

public class AdapterScannedChannel extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private final static String TAG = "AdapterScannedChannel";
	
	private List<ServiceInformation> mItems;
	private Activity mContext = null;
	
	public AdapterScannedChannel(Activity context,List<ServiceInformation> items) {
		this.mItems = items;
		this.mContext = context;
	}
	
	/**
	 * Replaces the backing list with the given one; it does not append.
	 */
	public void addItems(List<ServiceInformation> items){
		this.mItems = items;
	}
	
	/**
	 * Appends to the current list, so that list must be mutable.
	 */
	public void addItem(ServiceInformation item){
		this.mItems.add(item);
	}
	
	public List<ServiceInformation> getItems(){
		return this.mItems;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_scanned_channel, parent, false);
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
		prepare(h, mItems.get(position));
	}
	
	private void prepare(final MyHolder holder,final ServiceInformation item){
		if(!TextUtils.isEmpty(item.get_short_name())){
			holder.channel_name.setText(item.get_short_name());
		}else{
			holder.channel_name.setText("");
		}
		// A minor number is shown only with a major one. Example: 5 and 2 give 5-2, 5 alone gives
		// 5, and a missing major gives empty text.
		if(!TextUtils.isEmpty(item.get_major_channel_number())){
			if(!TextUtils.isEmpty(item.get_minor_channel_number())){
				holder.channel_number.setText(item.get_major_channel_number() + "-" + item.get_minor_channel_number());
			}else{
				holder.channel_number.setText(item.get_major_channel_number());
			}
		}else{
			holder.channel_number.setText("");
		}
		// Must run before setChecked, because setQ guarantees need_save is non-null and setChecked
		// unboxes it, which would throw on null.
		this.setQ(holder, item);
		// Detaching the old listener first keeps setChecked on this recycled view from firing the
		// listener of the previously bound item and overwriting that item's need_save.
		holder.check.setOnCheckedChangeListener(null);
		holder.check.setChecked(item.get_need_save());
		holder.check.setTag(item);
		holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LibDebug.d(TAG, "Channel scan item list onCheckedChanged() => " + String.valueOf(item.get_frequency()));
				item.set_need_save(new Boolean(isChecked));
			}
		});
	}
	
	/**
	 * Bars fill by the WAConfig thresholds, checked in order. Up to QUALITY_WEAK shows one bar in
	 * the danger style, up to QUALITY_GOOD two, up to QUALITY_STRONG three, and anything above
	 * four. Only the weak level defaults need_save to false; every other level defaults it to
	 * true. The default applies only while need_save is null, so a user's choice survives
	 * rebinding.
	 */
	private void setQ(final MyHolder holder, final ServiceInformation item){
		if(item.get_quality() <= WAConfig.QUALITY_WEAK){
			holder.q1.setVisibility(View.VISIBLE);
			holder.q1.setBackgroundResource(R.drawable.circle_highlight_danger);
			holder.q2.setVisibility(View.GONE);
			holder.q3.setVisibility(View.GONE);
			holder.q4.setVisibility(View.GONE);
			if(item.get_need_save() == null){
				item.set_need_save(false);
			}
		}else if(item.get_quality() <= WAConfig.QUALITY_GOOD){
			holder.q1.setVisibility(View.VISIBLE);
			holder.q1.setBackgroundResource(R.drawable.circle_highlight);
			holder.q2.setVisibility(View.VISIBLE);
			holder.q3.setVisibility(View.GONE);
			holder.q4.setVisibility(View.GONE);
			if(item.get_need_save() == null){
				item.set_need_save(true);
			}
		}else if(item.get_quality() <= WAConfig.QUALITY_STRONG){
			holder.q1.setVisibility(View.VISIBLE);
			holder.q1.setBackgroundResource(R.drawable.circle_highlight);
			holder.q2.setVisibility(View.VISIBLE);
			holder.q3.setVisibility(View.VISIBLE);
			holder.q4.setVisibility(View.GONE);
			if(item.get_need_save() == null){
				item.set_need_save(true);
			}
		}else{
			holder.q1.setVisibility(View.VISIBLE);
			holder.q1.setBackgroundResource(R.drawable.circle_highlight);
			holder.q2.setVisibility(View.VISIBLE);
			holder.q3.setVisibility(View.VISIBLE);
			holder.q4.setVisibility(View.VISIBLE);
			if(item.get_need_save() == null){
				item.set_need_save(true);
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static class MyHolder extends RecyclerView.ViewHolder{
		private View layout;
		private View q1;
		private View q2;
		private View q3;
		private View q4;
		private QuestrialTextView channel_number;
		private QuestrialTextView channel_name;
		private QuestrialTextView progressive;
		private CheckBox check;
		
		public MyHolder(View v) {
			super(v);
			layout = v.findViewById(R.id.layout);
			q1 = v.findViewById(R.id.q_1);
			q2 = v.findViewById(R.id.q_2);
			q3 = v.findViewById(R.id.q_3);
			q4 = v.findViewById(R.id.q_4);
			channel_number = (QuestrialTextView) v.findViewById(R.id.channel_number);
			channel_name = (QuestrialTextView) v.findViewById(R.id.channel_name);
			progressive = (QuestrialTextView) v.findViewById(R.id.progressive);
			check = (CheckBox) v.findViewById(R.id.check);
		}
	}
	
}
