package com.obsavel.watchair.android.mobile.epg;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * EPG rows read from the database: per channel, its airings that end after now, earliest start
 * first (the query of AdapterChannel). Queries run in the constructor, so build it off the UI thread.
 */
public class EPGDataImpl implements EPGData {
	private final List<Channel> mChannels;
	private final List<List<Airing>> mEvents = new ArrayList<>();

	public EPGDataImpl(List<Channel> channels) {
		mChannels = channels;
		for (Channel channel : channels)
			mEvents.add(load(channel));
	}

	/**
	 * Reloads the airings of every channel with this station id, e.g. after "UPDATED_AIRING".
	 */
	public void updateAiring(long stationId) {
		for (int i = 0; i < mChannels.size(); i++) {
			Channel channel = mChannels.get(i);
			if (channel.stationId != null && channel.stationId == stationId)
				mEvents.set(i, load(channel));
		}
	}

	private static List<Airing> load(Channel channel) {
		return new Select().from(Airing.class).where("channelId = ? AND endTime > ?", channel.getId(), DateUtils.utc())
				.orderBy("startTime ASC").execute();
	}

	@Override
	public int getChannelCount() {
		return mChannels.size();
	}

	@Override
	public Channel getChannel(int channelPosition) {
		return mChannels.get(channelPosition);
	}

	@Override
	public List<Airing> getEvents(int channelPosition) {
		return mEvents.get(channelPosition);
	}
}
