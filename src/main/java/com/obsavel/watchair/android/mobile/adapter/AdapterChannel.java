/*
 * Builds the channel guide: one row per Channel with its number and call sign, next to a nested
 * horizontal RecyclerView of that channel's airings driven by AdapterAiringText. Taps on a program
 * cell travel from the nested adapter through an anonymous listener to this adapter's
 * OnMyItemClickListener. The cutoff time for listed airings is fixed when this adapter is
 * constructed.
 */
package com.obsavel.watchair.android.mobile.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

import java.util.List;

public class AdapterChannel extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<Channel> mItems;
	private Activity mContext = null;
	private OnMyItemClickListener mListener = null;
	private long mCurrentTime = 0;
	private static int mViewWidth = 0;
	private static int mViewHeight = 0;
	
	public AdapterChannel(Activity context,List<Channel> items) {
		mItems = items;
		mContext = context;
		mCurrentTime = DateUtils.utc();
		
		int column = 5;
		int orientation = mContext.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			column = 5;
		}else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			column = 3;
		}
		
		mViewWidth = DisplayUtils.getSystemWidth(context)/column;
		mViewHeight = DisplayUtils.getCodi(16, mViewWidth, 9);
		
	}
	
	public void setListener(OnMyItemClickListener l){
		mListener = l;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_channel, parent, false);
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
	 * The label is the major number, then -minor only when a major exists, then a newline and the
	 * call sign. Example: major 7, minor 1 and call sign X give 7-1 on one line and X on the next.
	 * With only a call sign the text starts with a newline, and with nothing set the row reads
	 * Unknown.
	 */
	private void prepare(MyHolder holder,Channel item){
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(item.major_channel)){
			sb.append(item.major_channel);
			if(!TextUtils.isEmpty(item.minor_channel)){
				sb.append("-");
				sb.append(item.minor_channel);
			}
		}
		if(!TextUtils.isEmpty(item.callSign)){
			sb.append("\n");
			sb.append(item.callSign);
		}
		
		if(TextUtils.isEmpty(sb.toString())){
			holder.channel.setText("Unknown");
		}else{
			holder.channel.setText(sb.toString());
		}
		
		// Each bind builds a fresh layout manager and nested adapter for the recycled row,
		// replacing whatever the previous channel had attached.
		LinearLayoutManager lm = new LinearLayoutManager(mContext);
	    lm.setOrientation(LinearLayoutManager.HORIZONTAL);

		holder.list.setLayoutManager(lm);

		// Selects this channel's airings that end after mCurrentTime, ordered by start, so an
		// airing already in progress still appears first.
		List<Airing> airings = new Select().from(Airing.class).where("channelId = "+item.getId()+" AND endTime > "+mCurrentTime).orderBy("startTime ASC").execute();

		AdapterAiringText adapter = new AdapterAiringText(mContext,airings);
		// mListener is read when a program cell is tapped, not when the row is bound.
		adapter.setListener(new AdapterAiringText.OnMyItemClickListener() {
			@Override
			public void onClick(Program item) {
				LogFunc.e("adapter channel");
				mListener.onClick(item);
			}
		});
		holder.list.setAdapter(adapter);
	}
	
	
	@SuppressWarnings("rawtypes")
	public static class MyHolder extends RecyclerView.ViewHolder{
		private QuestrialTextView channel;
		private RecyclerView list;
		public MyHolder(View v) {
			super(v);
			channel = (QuestrialTextView) v.findViewById(R.id.channel);
			list = (RecyclerView) v.findViewById(R.id.list);
			
		}
	}
	
	public interface OnMyItemClickListener{
		public void onClick(Program item);
	}
}
