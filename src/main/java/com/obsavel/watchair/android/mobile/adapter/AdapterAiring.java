/*
 * Shows airings as a grid of image tiles and passes a tapped tile's Airing to an
 * OnAiringClickListener. The constructor sizes tiles from the system width and orientation into
 * static fields that MyHolder reads when each holder is created, so the adapter must exist before
 * its holders are inflated. Each bind tags the tile, toggles the recording marker and loads an
 * image with Glide. For a recording it uses the stored thumbnail when present, and otherwise the
 * program's preferred image.
 */
package com.obsavel.watchair.android.mobile.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.db.PreferredImage;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.db.RecordingFile;
import com.obsavel.watchair.android.mobile.gracenote.GNUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;

import java.util.List;

public class AdapterAiring extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<Airing> mItems;
	private Activity mContext = null;
	private OnAiringClickListener mListener = null;
	/**
	 * Static, so all AdapterAiring instances share one tile size, and each constructor call
	 * changes it for holders created afterwards.
	 */
	private static int mViewWidth = 0;
	private static int mViewHeight = 0;
	
	public AdapterAiring(Activity context,List<Airing> items) {
		mItems = items;
		mContext = context;
		
		// Landscape gives five columns, portrait three, and any other orientation keeps the
		// default of five. Example: a system width of 1080 in portrait gives 1080/3 = 360 per
		// tile.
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
	
	public void setListener(OnAiringClickListener l){
		mListener = l;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_program, parent, false);
		MyHolder vh = new MyHolder(view);
		return vh;
	}
	
	public List<Airing> getItems(){
		return mItems;
	}
	public void setItems(List<Airing> items){
		mItems = items;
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
	 * Sets every visible state on each bind so a recycled holder keeps nothing from its previous
	 * Airing. startTime and endTime are unboxed, so both must be non-null.
	 */
	private void prepare(MyHolder holder,Airing item){
		holder.layout.setTag(R.id.id_object, item);
		holder.layout.setOnClickListener(mClick);
		// The marker shows when MyData reports a recording for this service and time window, or
		// when the Airing itself is flagged as recording.
		if(MyData.getInstance().isRecording(item.serviceInformationId,item.startTime.longValue(),item.endTime.longValue()) || item.isRecording){
			holder.isRecord.setVisibility(View.VISIBLE);
		}else{
			holder.isRecord.setVisibility(View.GONE);
		}
		// Cancels any pending Glide load into this recycled ImageView and blanks it, so a slow
		// load for the previous Airing cannot land on this tile.
		Glide.clear(holder.image);
		holder.image.setImageDrawable(null);
		if(item.isRecording){
			// A stored thumbnail takes precedence. Without a RecordingFile row, or with an empty
			// thumbnailUri, the program's preferred image is used instead.
			RecordingFile rf = new Select().from(RecordingFile.class).where("airingId = "+item.getId()).executeSingle();
			if(rf != null && !TextUtils.isEmpty(rf.thumbnailUri)){
				Glide.with(mContext).load(rf.thumbnailUri)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.bitmapTransform(new CenterCrop(mContext))
				.into(holder.image);
			}else{
				Program program = new Select().from(Program.class).where("airingId = "+item.getId()).executeSingle();
				if(program != null){
					PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = "+program.getId()).executeSingle();
					if(preferredImage != null){
						GNUtils.getImage(preferredImage.uri);
						Glide.with(mContext).load(GNUtils.getImage(preferredImage.uri))
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.bitmapTransform(new CenterCrop(mContext))
						.into(holder.image);
					}
				}
			}
		}else{
			// If no Program or PreferredImage row is found, holder.image stays empty, as it was
			// cleared above.
			Program program = new Select().from(Program.class).where("airingId = "+item.getId()).executeSingle();
			if(program != null){
				PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = "+program.getId()).executeSingle();
				if(preferredImage != null){
					String image = GNUtils.getImage(preferredImage.uri);
					Glide.with(mContext).load(image)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.bitmapTransform(new CenterCrop(mContext))
						.into(holder.image);
				}
				
			}
		}
	}

	/**
	 * Reads the Airing from the tag set in prepare and reads mListener at click time, so
	 * setListener may be called after binding. With no listener, taps are ignored.
	 */
	private View.OnClickListener mClick = new View.OnClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			if(null != mListener){
				Airing item = (Airing)v.getTag(R.id.id_object);
				mListener.onClick(item);
				if(item.getId() == null){
					
				}
			}
		}
	};
	@SuppressWarnings("rawtypes")
	public static class MyHolder extends RecyclerView.ViewHolder{
		private View layout;
		private ImageView image;
		private View isRecord;
		/**
		 * Resizes the image and root layout params in place from the static tile size.
		 */
		public MyHolder(View v) {
			super(v);
			layout = v.findViewById(R.id.layout);
			image = (ImageView) v.findViewById(R.id.image);
			isRecord = v.findViewById(R.id.is_record);
			
			ViewGroup.LayoutParams p = image.getLayoutParams();
			p.height = mViewHeight;
			p.width = mViewWidth;
			
			p = layout.getLayoutParams();
			p.height = mViewHeight;
			p.width = mViewWidth;
		}
	}
	
	public interface OnAiringClickListener{
		public void onClick(Airing item);
	}
}
