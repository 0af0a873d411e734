package com.obsavel.watchair.android.mobile.epg;

import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;

import java.util.List;

/**
 * Channels (rows of the EPG) and the airings of each, ordered by start time.
 */
public interface EPGData {
	int getChannelCount();

	Channel getChannel(int channelPosition);

	List<Airing> getEvents(int channelPosition);
}
