package com.obsavel.watchair.android.mobile.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.view.ChannelItemView;
import com.obsavel.watchair.android.mobile.view.TimeTableItemView;

import java.util.List;

/**
 * TV guide grid: channels down the left (ChannelItemView), a half-hour time bar on top
 * (TimeTableItemView, "hh:mm aa"), and one cell per airing, 3 dp per minute, in each channel's row.
 * The grid starts at the half hour before now; an airing begun earlier is cut there. The top-left
 * corner shows the current time and works as the reset button. Cells are drawn by stamping the
 * item views onto the canvas.
 */
public class EPG extends View {
	private static final long HALF_HOUR_MS = 30 * Configs.MINUTE_MS;

	private EPGData mData = null;
	private EPGClickListener mListener = null;
	private Airing mAiring = null;
	private String mKeyword = null;
	private int mTab = Configs.TAB_ALL;

	private int mChannelWidth, mRowHeight, mTimeHeight, mMinuteWidth;
	/** Grid origin in UTC ms, set by recalculateAndRedraw. */
	private long mStart = 0;
	private int mScrollX = 0, mScrollY = 0;

	private ChannelItemView mChannelStamp;
	private TimeTableItemView mCellStamp;
	private int mCellColor, mKeywordColor, mSelectedColor;
	private final Paint mNowPaint = new Paint();
	private Scroller mScroller;
	private GestureDetector mGestureDetector;

	public EPG(Context context) {
		super(context);
		init(context);
	}

	public EPG(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EPG(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mChannelWidth = DisplayUtils.pxFromDp(context, Configs.CHANNEL_ITEM_SIZE);
		mRowHeight = DisplayUtils.pxFromDp(context, Configs.TV_SCHEDULE_ITEM_HEIGHT);
		mTimeHeight = DisplayUtils.pxFromDp(context, Configs.TV_SCHEDULE_TIME_HEIGHT);
		mMinuteWidth = DisplayUtils.pxFromDp(context, Configs.SIZE_BY_DURATION);

		mChannelStamp = new ChannelItemView(context);
		mCellStamp = new TimeTableItemView(context);
		mCellColor = ContextCompat.getColor(context, R.color.epg_cell);
		mKeywordColor = Color.parseColor(Configs.COLOR_BG_1);
		mSelectedColor = Color.parseColor(Configs.COLOR_BG_2);
		mNowPaint.setColor(mSelectedColor);
		mNowPaint.setStrokeWidth(DisplayUtils.pxFromDp(context, 2));

		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				scrollGridTo(mScrollX + (int) dx, mScrollY + (int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mScroller.fling(mScrollX, mScrollY, (int) -vx, (int) -vy, 0, maxScrollX(), 0, maxScrollY());
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap((int) e.getX(), (int) e.getY());
				return true;
			}
		});
	}

	public void setEPGClickListener(EPGClickListener listener) {
		mListener = listener;
	}

	public void setEPGData(EPGData data) {
		mData = data;
	}

	/** The airing drawn as selected; null for none. */
	public void setAiring(Airing airing) {
		mAiring = airing;
	}

	/** Airings whose title contains the keyword (any case) are highlighted; null or empty for none. */
	public void setKeyword(String keyword) {
		mKeyword = TextUtils.isEmpty(keyword) ? null : keyword.toLowerCase();
	}

	/** Configs.TAB_ALL shows every airing, otherwise only those with Airing.tab == tab. */
	public void setTab(int tab) {
		mTab = tab;
	}

	/** Restarts the grid at the half hour before now and scrolls back to it, animated if asked. */
	public void recalculateAndRedraw(boolean withAnimation) {
		long now = DateUtils.utc();
		mStart = now - now % HALF_HOUR_MS;
		mScroller.forceFinished(true);
		if (withAnimation)
			mScroller.startScroll(mScrollX, mScrollY, -mScrollX, 0);
		scrollGridTo(withAnimation ? mScrollX : 0, mScrollY);
	}

	private boolean isShown(Airing airing) {
		return mTab == Configs.TAB_ALL || (airing.tab != null && airing.tab == mTab);
	}

	private boolean isSelected(Airing airing) {
		return mAiring != null && (mAiring == airing || (mAiring.getId() != null && mAiring.getId().equals(airing.getId())));
	}

	/** Grid x of a UTC time, in whole minutes from the origin, as AdapterTableAiring counts them. */
	private int xOf(long ms) {
		return (int) (ms / Configs.MINUTE_MS - mStart / Configs.MINUTE_MS) * mMinuteWidth;
	}

	private int gridWidth() {
		long end = mStart;
		for (int i = 0; mData != null && i < mData.getChannelCount(); i++)
			for (Airing airing : mData.getEvents(i))
				end = Math.max(end, airing.endTime);
		return xOf(end);
	}

	private int maxScrollX() {
		return Math.max(0, gridWidth() - (getWidth() - mChannelWidth));
	}

	private int maxScrollY() {
		int rows = mData == null ? 0 : mData.getChannelCount();
		return Math.max(0, rows * mRowHeight - (getHeight() - mTimeHeight));
	}

	private void scrollGridTo(int x, int y) {
		mScrollX = Math.max(0, Math.min(x, maxScrollX()));
		mScrollY = Math.max(0, Math.min(y, maxScrollY()));
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset())
			scrollGridTo(mScroller.getCurrX(), mScroller.getCurrY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	private void onTap(int x, int y) {
		if (mListener == null || mData == null)
			return;
		if (y < mTimeHeight) {
			if (x < mChannelWidth)
				mListener.onResetButtonClicked();
			return;
		}
		int row = (y - mTimeHeight + mScrollY) / mRowHeight;
		if (row >= mData.getChannelCount())
			return;
		if (x < mChannelWidth) {
			mListener.onChannelClicked(row, mData.getChannel(row));
			return;
		}
		int gridX = x - mChannelWidth + mScrollX;
		List<Airing> airings = mData.getEvents(row);
		for (int i = 0; i < airings.size(); i++) {
			Airing airing = airings.get(i);
			if (isShown(airing) && gridX >= xOf(airing.startTime) && gridX < xOf(airing.endTime)) {
				mListener.onEventClicked(row, i, airing);
				return;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null || mStart == 0)
			return;
		int firstRow = mScrollY / mRowHeight;
		int lastRow = Math.min(mData.getChannelCount() - 1, (mScrollY + getHeight() - mTimeHeight) / mRowHeight);

		// Airing cells, clipped at the origin; the time bar and channel column are drawn over them.
		for (int row = firstRow; row <= lastRow; row++) {
			int top = mTimeHeight + row * mRowHeight - mScrollY;
			for (Airing airing : mData.getEvents(row)) {
				int left = Math.max(0, xOf(airing.startTime)) + mChannelWidth - mScrollX;
				int right = xOf(airing.endTime) + mChannelWidth - mScrollX;
				if (!isShown(airing) || right <= mChannelWidth || left >= getWidth())
					continue;
				int color = isSelected(airing) ? mSelectedColor
						: mKeyword != null && airing.title != null && airing.title.toLowerCase().contains(mKeyword) ? mKeywordColor : mCellColor;
				mCellStamp.setBackgroundColor(color);
				mCellStamp.setText(airing.title);
				stamp(canvas, mCellStamp, left, top, right - left - 1, mRowHeight - 1);
			}
		}

		int nowX = xOf(DateUtils.utc()) + mChannelWidth - mScrollX;
		if (nowX > mChannelWidth)
			canvas.drawLine(nowX, mTimeHeight, nowX, getHeight(), mNowPaint);

		mCellStamp.setBackgroundColor(mCellColor);
		int halfHourWidth = xOf(mStart + HALF_HOUR_MS);
		for (long t = mStart + mScrollX / halfHourWidth * HALF_HOUR_MS; xOf(t) - mScrollX < getWidth(); t += HALF_HOUR_MS) {
			mCellStamp.setText(DateUtils.getTimeTableTime(DateUtils.toLocal(t)));
			stamp(canvas, mCellStamp, xOf(t) + mChannelWidth - mScrollX, 0, halfHourWidth - 1, mTimeHeight);
		}

		for (int row = firstRow; row <= lastRow; row++) {
			mChannelStamp.setItem(mData.getChannel(row));
			stamp(canvas, mChannelStamp, 0, mTimeHeight + row * mRowHeight - mScrollY, mChannelWidth, mRowHeight - 1);
		}

		// Reset button: the current time in the corner.
		mCellStamp.setText(DateUtils.getTimeTableTime(DateUtils.toLocal(DateUtils.utc())));
		stamp(canvas, mCellStamp, 0, 0, mChannelWidth, mTimeHeight);
	}

	/** Lays the view out at w x h and draws it at (left, top). */
	private static void stamp(Canvas canvas, View view, int left, int top, int w, int h) {
		view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		canvas.save();
		canvas.translate(left, top);
		view.draw(canvas);
		canvas.restore();
	}
}
