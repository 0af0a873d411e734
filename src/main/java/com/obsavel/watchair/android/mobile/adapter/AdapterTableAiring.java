/*
 * Shows airings as a row of text cells whose width grows with the minutes each airing still has to
 * run. onBindViewHolder hands each item to prepare, which stores the Airing as a view tag and
 * attaches one shared click handler. That handler reads the tag back and passes the Airing to the
 * listener set by setListener.
 */
package com.obsavel.watchair.android.mobile.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

import java.util.List;

public class AdapterTableAiring extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static int mViewWidth = 0;
    private static int mViewHeight = 0;
    private Activity mContext = null;
    private List<Airing> mItems;
    /**
     * Taken once, when the adapter is built, and every width is measured against it, so cells do
     * not shrink as time passes until a new adapter is made.
     */
    private long mCurrentTime = DateUtils.utc();
    private OnAiringClickListener mListener = null;
    /**
     * One handler serves every cell; this works only because prepare tags each layout with its
     * Airing under R.id.id_object before attaching it.
     */
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                Airing item = (Airing) v.getTag(R.id.id_object);
                mListener.onClick(item);
                if (item.getId() == null) {
                }
            }
        }
    };

    public void setListener(OnAiringClickListener listener) {
        mListener = listener;
    }

    public AdapterTableAiring(Activity context, List<Airing> items) {
        mItems = items;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_time_table2, parent, false);
        return new MyHolder(view);
    }

    public List<Airing> getItems() {
        return mItems;
    }

    /**
     * The list is swapped without notifying RecyclerView, so the caller has to call a notify
     * method for the change to show.
     */
    public void setItems(List<Airing> items) {
        mItems = items;
    }

    @Override
    public int getItemCount() {
        // mItems must be non-null, since the count is read straight from it.
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        prepare((MyHolder) holder, mItems.get(position));
    }

    public static class MyHolder extends RecyclerView.ViewHolder {

        private View layout;
        private QuestrialTextView name;

        public MyHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.layout);
            name = (QuestrialTextView) view.findViewById(R.id.name);
        }

    }

    private void prepare(MyHolder holder, Airing item) {
        // The tag and listener are set on every bind because holders are recycled and may still
        // carry a previous item.
        holder.layout.setTag(R.id.id_object, item);
        holder.layout.setOnClickListener(mClick);

        holder.name.setText(item.title);

        // Three dp per minute: an airing with 30 minutes left gives 90 dp, which is then converted
        // to pixels; the height is fixed at 36 dp.
        int width = DisplayUtils.pxFromDp(mContext, getWidthByDuration(item) * 3);
        int height = DisplayUtils.pxFromDp(mContext, 36);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
        holder.name.setLayoutParams(p);

    }

    /**
     * Returns whole minutes: each time is divided by 1000, then by 60, and cast to int. An airing
     * not yet started counts its full length, and one already started counts only from now.
     * Example: start 600, end 660, current 630 gives 660 − 630 = 30.
     */
    private int getWidthByDuration(Airing item) {
        int start = (int)(item.startTime / 1000 / 60);
        int end = (int)(item.endTime / 1000 / 60);
        int current = (int)(mCurrentTime / 1000 / 60);

        if(start >= current) {
            return end - start;
        } else if(start < current) {
            return end - current;
        } else {
            return 0;
        }
    }

    public interface OnAiringClickListener {
        void onClick(Airing item);
    }

}
