/*
 * Shows BaseModel items as fixed-size image cells, three per row in portrait and five otherwise.
 * The constructor stores the cell width and height in static fields, and each MyHolder applies
 * them to its layout and image when inflated. Binding loads only the item's image through Glide,
 * with a disk cache and a center crop.
 */
package com.obsavel.watchair.android.mobile.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.model.BaseModel;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;

import java.util.ArrayList;

public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These static fields are separate from the other adapters' fields, and each new MyAdapter
     * sets the size for holders created after it.
     */
    private static int mViewWidth = 0;
    private static int mViewHeight = 0;
    private Activity mContext = null;
    private ArrayList<BaseModel> mItems;
    private OnMyItemClickListener mListener = null;
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The item is read from the R.id.id_object tag of the clicked view, so that tag
                // must hold a BaseModel.
                BaseModel item = (BaseModel) v.getTag(R.id.id_object);
                if (item.getID() == null) {
                }
            }
        }
    };

    public void setListener(OnMyItemClickListener listener) {
        mListener = listener;
    }

    public MyAdapter(Activity context, ArrayList<BaseModel> items) {
        mItems = items;
        mContext = context;

        // Five columns unless the device reports portrait; for example, a screen 720 pixels wide
        // in landscape gives 720 / 5 = 144 per cell.
        int count = 3;
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            count = 5;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            count = 3;
        }else{
            count = 5;
        }

        mViewWidth = DisplayUtils.getSystemWidth(context) / count;
        mViewHeight = DisplayUtils.getCodi(16, mViewWidth, 9);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_program, parent, false);
        return new MyHolder(view);
    }

    @Override
    public int getItemCount() {
        // mItems must be non-null; the count comes straight from the list passed to the
        // constructor.
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        prepare((MyHolder) holder, mItems.get(position));
    }

    public static class MyHolder extends RecyclerView.ViewHolder {

        private View layout;
        private ImageView image;
        private TextView is_record;
        private TextView extra;

        public MyHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.layout);
            image = (ImageView) view.findViewById(R.id.image);
            is_record = (TextView) view.findViewById(R.id.is_record);
            extra = (TextView) view.findViewById(R.id.extra);


            // Resizing the image and the layout together keeps both the same size, whatever size
            // item_program gives them.
            ViewGroup.LayoutParams imgP = image.getLayoutParams();
            imgP.height = mViewHeight;
            imgP.width = mViewWidth;

            ViewGroup.LayoutParams layoutP = layout.getLayoutParams();
            layoutP.height = mViewHeight;
            layoutP.width = mViewWidth;
        }

    }

    /**
     * Glide.with(mContext) ties the load to the Activity's lifecycle, and loading into the same
     * view cancels any earlier request on it, so a recycled holder ends up with only the newest
     * image. DiskCacheStrategy.ALL keeps both the source and the cropped result on disk.
     */
    private void prepare(MyHolder holder, BaseModel item) {
        Glide.with(mContext)
                .load(item.getImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new CenterCrop(mContext))
                .into(holder.image);
    }

    public interface OnMyItemClickListener {
        void onClick(BaseModel item);
    }

}
