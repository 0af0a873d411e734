/*
 * Test screen for the programme guide view. Channels are loaded from the database off the main
 * thread, ordered by their major channel number read as an integer so "10" follows "9", then
 * handed to the view and drawn. Tapping a programme marks it as the view's current airing and
 * redraws. Tapping a channel only shows a toast.
 */
package com.obsavel.watchair.android.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.epg.EPG;
import com.obsavel.watchair.android.mobile.epg.EPGClickListener;
import com.obsavel.watchair.android.mobile.epg.EPGData;
import com.obsavel.watchair.android.mobile.epg.EPGDataImpl;

import java.util.List;

public class ATest extends BaseActivity {
	EPG epg;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.a_test );
		epg = (EPG) findViewById( R.id.epg );
		epg.setEPGClickListener( new EPGClickListener()
		{
			@Override
			public void onChannelClicked( int channelPosition, Channel epgChannel )
			{
				Toast.makeText(ATest.this, epgChannel.affiliateCallSign + " clicked", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onEventClicked( int channelPosition, int programPosition, Airing epgEvent )
			{
				epg.setAiring(epgEvent);
				epg.invalidate();
			}

			@Override
			public void onResetButtonClicked()
			{
				epg.recalculateAndRedraw(true);
			}
		});
		new AsyncLoadEPGData(epg).execute();
	}

	/**
	 * Static, so the task holds only the view and not the activity; the query runs in
	 * doInBackground and the view is updated in onPostExecute on the main thread.
	 */
	private static class AsyncLoadEPGData extends AsyncTask<Void, Void, EPGData>
	{
		EPG epg;

		public AsyncLoadEPGData(EPG epg)
		{
			this.epg = epg;
		}

		@Override
		protected EPGData doInBackground(Void... voids) {
			List<Channel> channels = new Select().from(Channel.class).orderBy("CAST(major_channel AS INTEGER)").execute();
			return new EPGDataImpl(channels);
		}

		@Override
		protected void onPostExecute(EPGData epgData)
		{
			epg.setEPGData( epgData );
			// The first draw passes false, while the reset button passes true.
			epg.recalculateAndRedraw(false);
		}
	}

	@Override
	public View.OnClickListener getNavClickListener() {
		return null;
	}

	@Override
	public View.OnClickListener getBackClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	public View.OnClickListener getSearchClickListener() {
		return null;
	}
}
