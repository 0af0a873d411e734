package com.obsavel.watchair.android.mobile.epg;

import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;

/**
 * Taps on the EPG grid: a channel label, an airing cell, or the reset (current time) corner.
 */
public interface EPGClickListener {
	void onChannelClicked(int channelPosition, Channel epgChannel);

	void onEventClicked(int channelPosition, int programPosition, Airing epgEvent);

	void onResetButtonClicked();
}
