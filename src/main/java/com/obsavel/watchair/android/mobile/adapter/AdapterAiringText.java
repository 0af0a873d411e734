/*
 * Lays out a channel's airings as a horizontal row of title cells whose widths scale with the
 * minutes each airing has left to run, and reports taps as the airing's Program. The reference
 * time is taken once when the adapter is built. Each bind looks up the Program row for the airing
 * to supply both the title and the click payload.
 */
package com.obsavel.watchair.android.mobile.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

import java.util.List;

public class AdapterAiringText extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<Airing> mItems;
	private Activity mContext = null;
	private OnMyItemClickListener mListener = null;
	private long mCurrentTime = 0;
	
	public AdapterAiringText(Activity context,List<Airing> items) {
		mItems = items;
		mContext = context;
		// Captured once, so cell widths stay relative to construction time rather than bind time.
		mCurrentTime = DateUtils.utc();
	}
	
	public void setListener(OnMyItemClickListener l){
		mListener = l;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_program_child, parent, false);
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
	 * A Program row must exist for the airing, because its title is read without a null check.
	 * Width is two dp per minute, so a 45-minute remainder gives 90 dp, at a fixed 36 dp height.
	 */
	private void prepare(MyHolder holder,Airing item){
		Program program = new Select().from(Program.class).where("airingId = "+item.getId()).executeSingle();
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)holder.title.getLayoutParams();
		p.width = DisplayUtils.pxFromDp(mContext, getWidthByDuration(item)*2);
		p.height = DisplayUtils.pxFromDp(mContext, 36);
		
		// The Program, not the Airing, is stored as the tag, so the click listener receives the
		// Program.
		holder.title.setTag(R.id.id_object, program);
		holder.title.setOnClickListener(mClick);
		holder.title.setText(program.title);
	}
	
	/**
	 * Times are cut down to whole minutes. A future airing counts its full length, an airing
	 * already started counts end minus now, and a start in the current minute counts its full length. Example:
	 * start 20:00, end 21:00, now 20:15 gives 45.
	 */
	private int getWidthByDuration(Airing item){
		int minuteStart = (int)(item.startTime/(1000*60));
		int minuteEnd = (int)(item.endTime/(1000*60));
		int minuteCurrent = (int)(mCurrentTime/(1000*60));
		if(minuteStart > minuteCurrent){
			return minuteEnd - minuteStart;
		}else if(minuteStart < minuteCurrent){
			return minuteEnd - minuteCurrent;
		}else{
			return minuteEnd - minuteStart;
		}
	}
	
	/**
	 * Forwards only Programs that have a database id; with no listener set, taps are dropped.
	 */
	private View.OnClickListener mClick = new View.OnClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			if(null != mListener){
				Program item = (Program)v.getTag(R.id.id_object);
				if(item.getId() != null){
					mListener.onClick(item);
				}
			}
		}
	};
	
	
	@SuppressWarnings("rawtypes")
	public static class MyHolder extends RecyclerView.ViewHolder{
		private QuestrialTextView title;
		public MyHolder(View v) {
			super(v);
			title = (QuestrialTextView) v.findViewById(R.id.title);
		}
	}
	
	public interface OnMyItemClickListener{
		public void onClick(Program item);
	}
}
