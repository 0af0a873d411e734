/*
 * Lays out channels as fixed-size image cells, three per row in portrait and five otherwise, each
 * showing the picture of the channel's first airing and a badge. The constructor computes the cell
 * size into static fields, and MyHolder reads those fields when it is created. Binding goes
 * through prepare, which resets the cell and loads the image with Glide, or shows a logo when
 * MyUtils.isExpired is true. prepare then picks the badge from two mode flags and the channel
 * type. Clicks pass the tagged GNChannel to the listener.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.gracenote.GNUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.MyUtils;

import java.util.List;

public class AdapterXMLAiring extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are static, so they are shared by every instance of this class; the latest constructor
     * call sets the size for holders created after it.
     */
    private static int mViewWidth = 0;
    private static int mViewHeight = 0;
    private Activity mContext = null;
    private List<GNChannel> mItems;
    private OnAiringClickListener mListener = null;
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                GNChannel item = (GNChannel) v.getTag(R.id.id_object);
                mListener.onClick(item);
            }
        }
    };
    /**
     * The flags only ever go from false to true on an instance; if both are set, the PVR badge
     * wins in prepare.
     */
    private boolean isPvrFile = false;
    private boolean isRecordingFile = false;

    public void setPvrStatus(){
        this.isPvrFile = true;
    }

    public void setRecordingStatus(){
        this.isRecordingFile = true;
    }

    public void setListener(OnAiringClickListener listener) {
        mListener = listener;
    }

    public AdapterXMLAiring(Activity context, List<GNChannel> items) {
        mItems = items;
        mContext = context;

        // Any orientation other than portrait, an undefined one included, gives five columns.
        int count = 3;
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            count = 5;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            count = 3;
        }else{
            count = 5;
        }

        // Example: a screen 1080 pixels wide in portrait gives 1080 / 3 = 360 per cell. The height
        // comes from DisplayUtils.getCodi called with 16, that width and 9.
        mViewWidth = DisplayUtils.getSystemWidth(context) / count;
        mViewHeight = DisplayUtils.getCodi(16, mViewWidth, 9);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_program, parent, false);
        return new MyHolder(view);
    }

    public List<GNChannel> getItems() {
        return mItems;
    }

    /**
     * The list is replaced without notifying RecyclerView, so the caller must trigger a refresh.
     */
    public void setItems(List<GNChannel> items) {
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        prepare((MyHolder) holder, mItems.get(position));
    }

    public static class MyHolder extends RecyclerView.ViewHolder {

        private View layout;
        private ImageView image;
        private ImageView isRecord;

        public MyHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.layout);
            image = (ImageView) view.findViewById(R.id.image);
            isRecord = (ImageView) view.findViewById(R.id.is_record);


            // The sizes are written into the inflated layout params before the first layout pass,
            // so each cell takes the size the constructor computed.
            ViewGroup.LayoutParams imgP = image.getLayoutParams();
            imgP.height = mViewHeight;
            imgP.width = mViewWidth;

            ViewGroup.LayoutParams layoutP = layout.getLayoutParams();
            layoutP.height = mViewHeight;
            layoutP.width = mViewWidth;
        }

    }

    private void prepare(MyHolder holder, GNChannel item) {
        holder.layout.setTag(R.id.id_object, item);
        holder.layout.setOnClickListener(mClick);
        try {
            // The image and badge are set only when the first airing, its program and its
            // preferredImage are all present. Otherwise the cell is left blank without a badge.
            Glide.clear(holder.image);
            holder.image.setImageDrawable(null);
            holder.isRecord.setVisibility(View.INVISIBLE);
            if(item != null) {
                if (item.airings != null && !item.airings.isEmpty() && item.airings.get(0) != null) {

                    if (item.airings.get(0).program != null) {
                        if(item.airings.get(0).program.preferredImage != null) {
                            if(MyUtils.isExpired(mContext)){
                                holder.image.setImageResource(R.drawable.intro_logo);
                            }else {
                                Glide.with(mContext)
                                        .load(GNUtils.getImage(item.airings.get(0).program.preferredImage.uri))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .bitmapTransform(new CenterCrop(mContext))
                                        .into(holder.image);
                            }

                            // Badge order: PVR mode shows play_white and recording mode shows
                            // recording. Otherwise a type of exactly "1" shows
                            // reservation_recording, and any other type, empty or null included,
                            // shows reservations_watching.
                            if(isPvrFile){
                                holder.isRecord.setVisibility(View.VISIBLE);
                                holder.isRecord.setImageResource(R.drawable.play_white);
                            }else if(isRecordingFile){
                                holder.isRecord.setVisibility(View.VISIBLE);
                                holder.isRecord.setImageResource(R.drawable.recording);
                            }else {
                                String type = item.type;
                                if (!TextUtils.isEmpty(type) && type.equals("1")) {
                                    holder.isRecord.setVisibility(View.VISIBLE);
                                    holder.isRecord.setImageResource(R.drawable.reservation_recording);
                                } else {
                                    holder.isRecord.setVisibility(View.VISIBLE);
                                    holder.isRecord.setImageResource(R.drawable.reservations_watching);
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // An exception during binding is printed and swallowed. The cell keeps whatever state
            // it had reached, and the rest of the list still binds.
            e.printStackTrace();
        }

    }

    public interface OnAiringClickListener {
        void onClick(GNChannel item);
    }

}
