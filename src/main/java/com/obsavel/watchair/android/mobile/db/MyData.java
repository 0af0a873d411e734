/*
 * Stores program-guide data in local ActiveAndroid tables and reads it back for the listing
 * screens and for the recording and reservation checks. Saving runs top-down: a channel is saved
 * first, then its airings, then each airing's ratings and program, then the program's child rows
 * (images, credits, awards, keywords, venue, season, teams). Each child row is linked by the id
 * its parent received from save(), so a parent must always be saved before its children. The
 * "NoTransaction" variants run the same chain without opening transactions, for callers that
 * manage their own. Schedule rows mark recordings (type "1") and reservations (type "2"), and can
 * be matched by uniqueID or by service plus start and end times within 5000 ms. recreateAiring
 * reads airings back and sorts them into now, soon, tonight and more lists.
 */
package com.obsavel.watchair.android.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obsavel.watchair.android.mobile.SUtils;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.gracenote.GNAiring;
import com.obsavel.watchair.android.mobile.gracenote.GNAward;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.gracenote.GNCredit;
import com.obsavel.watchair.android.mobile.gracenote.GNKeyword;
import com.obsavel.watchair.android.mobile.gracenote.GNLineup;
import com.obsavel.watchair.android.mobile.gracenote.GNPreferredImage;
import com.obsavel.watchair.android.mobile.gracenote.GNProgram;
import com.obsavel.watchair.android.mobile.gracenote.GNQualityRating;
import com.obsavel.watchair.android.mobile.gracenote.GNRating;
import com.obsavel.watchair.android.mobile.gracenote.GNRecommendation;
import com.obsavel.watchair.android.mobile.gracenote.GNSeason;
import com.obsavel.watchair.android.mobile.gracenote.GNTeam;
import com.obsavel.watchair.android.mobile.gracenote.GNVenue;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRFile;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.task.ProgramTaskForTonight;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no data of its own apart from the singleton reference, so every method reads and writes
 * the database directly and results depend only on what is stored there.
 */
public class MyData {

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static MyData sInstance = null;

	private static final String TAG = MyData.class.getSimpleName();

	/**
	 * Synchronized so that two threads calling this at the same moment still get one instance; the
	 * data methods themselves are not synchronized.
	 */
	public static synchronized MyData getInstance() {
		if (sInstance == null) {
			sInstance = new MyData();
		}
		return sInstance;
	}

	/**
	 * Clears every guide table, including Lineup, Channel and TServiceInformation, inside one
	 * transaction so that the deletes commit together. RecordingFile rows are not among the tables
	 * cleared. The extra Program count check runs after the Program delete and deletes again only
	 * when it still finds rows.
	 */
	public void deleteAllTable() {
		ActiveAndroid.beginTransaction();

		new Delete().from(Airing.class).execute();
		new Delete().from(Award.class).execute();
		new Delete().from(Caption.class).execute();
		new Delete().from(Channel.class).execute();
		new Delete().from(CreditCast.class).execute();
		new Delete().from(CreditCrew.class).execute();
		new Delete().from(EpisodeImage.class).execute();
		new Delete().from(Keyword.class).execute();
		new Delete().from(Lineup.class).execute();
		new Delete().from(Mso.class).execute();
		new Delete().from(PreferredImage.class).execute();
		new Delete().from(Program.class).execute();
		new Delete().from(QualityRating.class).execute();
		new Delete().from(Rating.class).execute();
		new Delete().from(Recommendation.class).execute();
		new Delete().from(Schedule.class).execute();
		new Delete().from(Season.class).execute();
		new Delete().from(Team.class).execute();
		new Delete().from(TServiceInformation.class).execute();
		new Delete().from(Venue.class).execute();

		if (new Select().from(Program.class).count() > 0) {
			new Delete().from(Program.class).execute();
		}

		ActiveAndroid.setTransactionSuccessful();
		ActiveAndroid.endTransaction();
	}

	/**
	 * just delete data of gracenote TV
	 */
	public void deleteGNTable() {
		// Clears the guide content but keeps Channel, Lineup and TServiceInformation, so channel
		// upserts can find their existing rows afterwards. No transaction is opened here, so each
		// delete commits on its own unless the caller already holds one.
		new Delete().from(Airing.class).execute();
		new Delete().from(Award.class).execute();
		new Delete().from(Caption.class).execute();
		new Delete().from(CreditCast.class).execute();
		new Delete().from(CreditCrew.class).execute();
		new Delete().from(EpisodeImage.class).execute();
		new Delete().from(Keyword.class).execute();
		new Delete().from(Mso.class).execute();
		new Delete().from(PreferredImage.class).execute();
		new Delete().from(Program.class).execute();
		new Delete().from(QualityRating.class).execute();
		new Delete().from(Rating.class).execute();
		new Delete().from(Recommendation.class).execute();
		new Delete().from(Schedule.class).execute();
		new Delete().from(Season.class).execute();
		new Delete().from(Team.class).execute();
		new Delete().from(Venue.class).execute();
	}

	/**
	 * For each airing, deletes the ratings tied to it, then the program stored for it together
	 * with all of that program's child rows, then the airing row itself. Example: airing id 42
	 * removes Rating rows with airingId 42; if Program id 7 has airingId 42, every child row with
	 * programId 7 goes, then program 7, then Airing ID 42. A null or empty list does nothing.
	 * RecordingFile rows are left in place.
	 */
	public void deleteOldData(List<Airing> deleteList) {
		if (deleteList == null || deleteList.isEmpty()) {
			return;
		}

		for (Airing airing : deleteList) {
			new Delete().from(Rating.class)
					.where("airingId = " + airing.getId()).execute();
			// executeSingle returns at most one program, which matches the save paths that create
			// one Program per airing.
			Program program = new Select().from(Program.class)
					.where("airingId = " + airing.getId()).executeSingle();
			if (program != null) {
				new Delete().from(Rating.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(PreferredImage.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(Recommendation.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(CreditCast.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(CreditCrew.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(Award.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(Keyword.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(EpisodeImage.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(QualityRating.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(Venue.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(Season.class)
						.where("programId = " + program.getId()).execute();
				new Delete().from(Team.class)
						.where("programId = " + program.getId()).execute();
				// The program row is deleted only after its children, because the child deletes
				// use its id.
				program.delete();
			}
			new Delete().from(Airing.class)
					.where("ID = " + airing.getId()).execute();
		}
	}

	/**
	 * Clears the same tables as deleteAllTable except Lineup, and it opens no transaction.
	 */
	public void deleteGN() {
		new Delete().from(TServiceInformation.class).execute();
		new Delete().from(Airing.class).execute();
		new Delete().from(Award.class).execute();
		new Delete().from(Caption.class).execute();
		new Delete().from(Channel.class).execute();
		new Delete().from(CreditCast.class).execute();
		new Delete().from(CreditCrew.class).execute();
		new Delete().from(EpisodeImage.class).execute();
		new Delete().from(Keyword.class).execute();
		new Delete().from(Mso.class).execute();
		new Delete().from(PreferredImage.class).execute();
		new Delete().from(Program.class).execute();
		new Delete().from(QualityRating.class).execute();
		new Delete().from(Rating.class).execute();
		new Delete().from(Recommendation.class).execute();
		new Delete().from(Schedule.class).execute();
		new Delete().from(Season.class).execute();
		new Delete().from(Team.class).execute();
		new Delete().from(TServiceInformation.class).execute();
		new Delete().from(Venue.class).execute();
	}

	/**
	 * Switching lineup drops every saved channel, airing and program, then stores the one new
	 * Lineup row. The deletes run before the transaction begins, so they stay committed even when
	 * the insert below fails.
	 */
	public void saveLineup(GNLineup gnLineups) {

		new Delete().from(Airing.class).execute();
		new Delete().from(Award.class).execute();
		new Delete().from(Caption.class).execute();
		new Delete().from(Channel.class).execute();
		new Delete().from(CreditCast.class).execute();
		new Delete().from(CreditCrew.class).execute();
		new Delete().from(EpisodeImage.class).execute();
		new Delete().from(Keyword.class).execute();
		new Delete().from(Lineup.class).execute();
		new Delete().from(Mso.class).execute();
		new Delete().from(PreferredImage.class).execute();
		new Delete().from(Program.class).execute();
		new Delete().from(QualityRating.class).execute();
		new Delete().from(Rating.class).execute();
		new Delete().from(Recommendation.class).execute();
		new Delete().from(Schedule.class).execute();
		new Delete().from(Season.class).execute();
		new Delete().from(Team.class).execute();
		new Delete().from(TServiceInformation.class).execute();
		new Delete().from(Venue.class).execute();

		// The transaction covers only the insert. With no catch, an exception from save rolls back
		// in endTransaction and then reaches the caller.
		ActiveAndroid.beginTransaction();
		try {
			Lineup dbItem = new Lineup();
			dbItem.lineupId = gnLineups.lineupId;
			dbItem.name = gnLineups.name;
			dbItem.type = gnLineups.type;
			dbItem.save();

			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}

	}

	/**
	 * Counts the Lineup rows; after saveLineup this is 1.
	 */
	public int getLineupCount() {
		return new Select().from(Lineup.class).count();
	}

	public int getChannelCount() {
		return new Select().from(Channel.class).count();
	}

	/**
	 * Upsert keyed by unique_id. Reusing the row found by the lookup makes save() update it
	 * instead of inserting a second row for the same service. Any exception is printed and
	 * swallowed, and endTransaction then rolls back because setTransactionSuccessful was never
	 * reached.
	 */
	public void saveServiceInformation(ServiceInformation serviceInformation) {
		ActiveAndroid.beginTransaction();
		try {
			TServiceInformation dbItem = new Select()
					.from(TServiceInformation.class)
					.where("unique_id = ?", String.valueOf(serviceInformation.get_unique_id()))
					.executeSingle();
			if (dbItem == null) {
				dbItem = new TServiceInformation();
			}
			dbItem.extended_name = serviceInformation.get_extended_name();
			dbItem.short_name = serviceInformation.get_short_name();
			dbItem.major_channel_number = serviceInformation
					.get_major_channel_number();
			dbItem.minor_channel_number = serviceInformation
					.get_minor_channel_number();
			dbItem.unique_id = serviceInformation.get_unique_id();
			dbItem.frequency = serviceInformation.get_frequency();
			dbItem.save();

			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Upserts one channel keyed on both stationId and the service's unique id. The channel numbers
	 * and quality come from the service information, not from the guide channel. The image and
	 * airings are saved inside this transaction, and each of those saves opens a nested
	 * transaction. Under Android's nesting rule, an inner transaction that ends without being
	 * marked successful makes this outer one roll back as well.
	 */
	public void saveChannel(ServiceInformation si, GNChannel gnChannel) {
		ActiveAndroid.beginTransaction();
		try {
			Channel dbItem = new Select().from(Channel.class)
					.where("stationId = ? AND serviceInformationId = ?", String.valueOf(gnChannel.stationId),
							String.valueOf(si.get_unique_id())).executeSingle();
			if (dbItem == null) {
				dbItem= new Channel();
			}
			dbItem.serviceInformationId = si.get_unique_id();
			dbItem.lineupId = gnChannel.lineupId;
			// The numeric stationId is copied only when the text parses as a long; otherwise the
			// row keeps its default or previous value.
			if (SUtils.isStringLong(gnChannel.stationId)) {
				dbItem.stationId = Long.valueOf(gnChannel.stationId);
			}
			dbItem.callSign = gnChannel.callSign;
			dbItem.affiliateCallSign = gnChannel.affiliateCallSign;
			dbItem.affiliateId = gnChannel.affiliateId;
			dbItem.major_channel = si.get_major_channel_number();
			dbItem.minor_channel = si.get_minor_channel_number();
			dbItem.quality = si.get_quality();
			dbItem.save();
			savePreferredImages(dbItem, gnChannel.preferredImage, true);
			saveAirings(dbItem, gnChannel.airings);

			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * For each stored channel, finds the first guide channel whose stationId text equals the
	 * channel's numeric stationId written as text, and adds that guide channel's airings. Example:
	 * stored 10021 becomes "10021", which matches guide "10021" but not "010021". Stored channels
	 * with no match are skipped, and the search stops at the first match. Nothing here opens a
	 * transaction.
	 */
	public void saveChannelNoTransaction(List<Channel> src, ArrayList<GNChannel> target) {
		for (int i=0; i<src.size(); i++) {
			Channel ch = src.get(i);
			for (int j=0; j<target.size(); j++) {
				GNChannel gnCh = target.get(j);
				String stationId = ""+ch.stationId;
				if (stationId.equals(gnCh.stationId)) {
					saveAiringsNoTransaction(ch, gnCh.airings);
					break;
				}
			}
		}	
	}

	/**
	 * Adds the guide channel's airings to the given stored channel without comparing station ids.
	 */
	public void saveChannelNoTransaction(Channel src, GNChannel target) {
		saveAiringsNoTransaction(src, target.airings);
	}
	
	/**
	 * Stores one recorded airing. It always inserts a new Airing marked isRecording, without
	 * checking for an existing match, then a RecordingFile row pointing at that airing and
	 * channel, then the airing's ratings and program. If any argument is null, it returns and
	 * writes nothing. Because isRecording is true, recreateAiring leaves these rows out of its
	 * lists.
	 */
	public void saveAiringsNoTransaction(PVRFile f, Channel ch, GNAiring airing) {
		if (ch == null) return;
		if (airing == null) return;
		if (f == null) return;
		
		Airing dbItem = new Airing();
		dbItem.channelId = ch.getId();
		dbItem.serviceInformationId = ch.serviceInformationId;
		dbItem.isRecording = true;
		// Times are converted only when present; an empty start or end leaves the field at its
		// default value.
		if (!TextUtils.isEmpty(airing.startTime)) {
			dbItem.startTime = DateUtils.dateToMs(airing.startTime);
		}
		if (!TextUtils.isEmpty(airing.endTime)) {
			dbItem.endTime = DateUtils.dateToMs(airing.endTime);
		}
		dbItem.duration = airing.duration;
		// Qualifiers are joined with a trailing ";", e.g. ["HD","CC"] becomes "HD;CC;". This is
		// the same format stringArrayToString produces, and it is what the "%HD%" filter in
		// recreateAiring searches.
		if (airing.qualifiers != null && !airing.qualifiers.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (String qualifier : airing.qualifiers) {
				sb.append(qualifier);
				sb.append(";");
			}
			dbItem.qualifiers = sb.toString();
		}
		if (airing.channels != null && !airing.channels.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (String ch2 : airing.channels) {
				sb.append(ch2);
				sb.append(";");
			}
			dbItem.channels = sb.toString();
		}
		// tab by entity type; news and family programs get their own tabs
		if (airing.program != null) {
			dbItem.entityType = airing.program.entityType;
			// Tab codes used in this file: Show 0, Episode 1, Movie 2, Sports 3, family 4, news 5.
			// The news check comes before the family check, so a children's news episode gets 5.
			// Movies are never tested for news and Sports never for family. Any other entity type
			// leaves tab unset. recreateAiring treats the value "6" as a separate popular-HD view,
			// not a stored tab.
			if (dbItem.entityType.equals("Show")) {
				if (isNewsAiring(airing.program)) {
					dbItem.tab = 5;
				} else if (isFamilyProgram(airing, airing.program)) {
					dbItem.tab = 4;
				} else {
					dbItem.tab = 0;
				}
			} else if (dbItem.entityType.equals("Episode")) {
				if (isNewsAiring(airing.program)) {
					dbItem.tab = 5;
				} else if (isFamilyProgram(airing, airing.program)) {
					dbItem.tab = 4;
				} else {
					dbItem.tab = 1;
				}
			} else if (dbItem.entityType.equals("Movie")) {
				if (isFamilyProgram(airing, airing.program)) {
					dbItem.tab = 4;
				} else {
					dbItem.tab = 2;
				}
			} else if (dbItem.entityType.equals("Sports")) {
				dbItem.tab = 3;
			}
		}
		// The station id comes from the stored channel here, whereas the list-based saver takes it
		// from the guide airing.
		dbItem.stationId = ch.stationId;
		dbItem.save();
		// Saved after the airing so that dbItem.getId() is already assigned and deleteRecording
		// can later find the airing through airingId.
		RecordingFile rf = new RecordingFile();
		rf.airingId = dbItem.getId();
		rf.channelId = ch.getId();
		rf.absolutePath = f.get_absoulte_path();
		rf.fileSize = f.get_file_size();
		rf.lastModDate = f.get_last_mod_date();
		rf.mediaPath = f.get_media_path();
		rf.name = f.get_name();
		rf.streamingUri = f.get_streaming_uri();
		rf.thumbnailUri = f.get_thumbnail_uri();
		rf.save();
		// Ratings are linked by the airing id; the program is then saved with the same airingId,
		// which is how deleteOldData and deleteRecording locate it.
		saveRating(dbItem, airing.ratings, false);
		saveProgramsNoTransaction(dbItem, airing.program);
	}
	
	/**
	 * Insert-only import. A guide airing that already has a row with the same station and the
	 * exact same start and end milliseconds is skipped completely: its fields, ratings and program
	 * are not touched. New airings are inserted together with their ratings and program, all
	 * without opening a transaction.
	 */
	public void saveAiringsNoTransaction(Channel ch, ArrayList<GNAiring> airings) {
		if (ch == null) return;
		if (airings == null || airings.isEmpty()) return;

		for (int i = 0; i < airings.size(); i++) {

			// The lookup needs exact equality on both converted times, so an airing whose end time
			// shifted by even one millisecond is treated as new and inserted beside the old row.
			Airing find = new Select().from(Airing.class)
					.where("stationId = " + ch.stationId + " AND startTime = " 
							+ DateUtils.dateToMs(airings.get(i).startTime)+ " AND endTime = "
							+ DateUtils.dateToMs(airings.get(i).endTime))
							.executeSingle();
			if (find == null) {
				Airing dbItem = new Airing();
				dbItem.channelId = ch.getId();
				dbItem.serviceInformationId = ch.serviceInformationId;
				if (!TextUtils.isEmpty(airings.get(i).startTime)) {
					dbItem.startTime = DateUtils.dateToMs(airings.get(i).startTime);
				}
				if (!TextUtils.isEmpty(airings.get(i).endTime)) {
					dbItem.endTime = DateUtils.dateToMs(airings.get(i).endTime);
				}
				dbItem.duration = airings.get(i).duration;
				if (airings.get(i).qualifiers != null && !airings.get(i).qualifiers.isEmpty()) {
					StringBuffer sb = new StringBuffer();
					for (String qualifier : airings.get(i).qualifiers) {
						sb.append(qualifier);
						sb.append(";");
					}
					dbItem.qualifiers = sb.toString();
				}
				if (airings.get(i).channels != null && !airings.get(i).channels.isEmpty()) {
					StringBuffer sb = new StringBuffer();
					for (String ch2 : airings.get(i).channels) {
						sb.append(ch2);
						sb.append(";");
					}
					dbItem.channels = sb.toString();
				}
				// tab by entity type; news and family programs get their own tabs
				if (airings.get(i).program != null) {
					dbItem.entityType = airings.get(i).program.entityType;
					if (dbItem.entityType.equals("Show")) {
						if (isNewsAiring(airings.get(i).program)) {
							dbItem.tab = 5;
						} else if (isFamilyProgram(airings.get(i), airings.get(i).program)) {
							dbItem.tab = 4;
						} else {
							dbItem.tab = 0;
						}
					} else if (dbItem.entityType.equals("Episode")) {
						if (isNewsAiring(airings.get(i).program)) {
							dbItem.tab = 5;
						} else if (isFamilyProgram(airings.get(i), airings.get(i).program)) {
							dbItem.tab = 4;
						} else {
							dbItem.tab = 1;
						}
					} else if (dbItem.entityType.equals("Movie")) {
						if (isFamilyProgram(airings.get(i), airings.get(i).program)) {
							dbItem.tab = 4;
						} else {
							dbItem.tab = 2;
						}
					} else if (dbItem.entityType.equals("Sports")) {
						dbItem.tab = 3;
					}
				}
				// The station id is taken from the guide airing and kept only when it parses as a
				// long.
				if (SUtils.isStringLong(airings.get(i).stationId)) {
					dbItem.stationId = Long.valueOf(airings.get(i).stationId);
				}

				// The title defaults to an empty string when the program or its title is missing.
				// Each single quote is doubled before storing, e.g. "Kid's Hour" becomes "Kid''s
				// Hour"; getAirings doubles its search text the same way so that the two match.
				String title = "";
				if (airings.get(i).program != null && !TextUtils.isEmpty(airings.get(i).program.title)) {
					title = airings.get(i).program.title;
				}

				dbItem.title = title.replace("'", "''");
				dbItem.save();

				saveRating(dbItem, airings.get(i).ratings, false);
				saveProgramsNoTransaction(dbItem, airings.get(i).program);
			}
		}
	}

	/**
	 * Copies a guide program into a new Program row. The service, channel, airing id and times are
	 * taken from the airing, which must already be saved so that getId() returns its row id. Every
	 * child saver is then called with isTransaction false. Unlike savePrograms, this version does
	 * not write the title back onto the airing. List fields are joined with stringArrayToString.
	 */
	public void saveProgramsNoTransaction(Airing airing, GNProgram p) {
		if (airing == null) return;
		if (p == null) return;
		
		Program dbItem = new Program();
		dbItem.serviceInformationId = airing.serviceInformationId;
		dbItem.channelId = airing.channelId;
		dbItem.airingId = airing.getId();
		dbItem.startTime = airing.startTime;
		dbItem.endTime = airing.endTime;
		dbItem.tmsId = p.tmsId;
		dbItem.rootId = p.rootId;
		dbItem.seriesId = p.seriesId;
		dbItem.subType = p.subType;
		dbItem.title = p.title.replace("'", "''");
		dbItem.episodeTitle = p.episodeTitle;
		dbItem.releaseYear = p.releaseYear;
		dbItem.releaseDate = p.releaseDate;
		dbItem.origAirDate = p.origAirDate;
		dbItem.titleLang = p.titleLang;
		dbItem.descriptionLang = p.descriptionLang;
		dbItem.entityType = p.entityType;
		dbItem.genres = stringArrayToString(p.genres);
		dbItem.longDescription = p.longDescription;
		dbItem.shortDescription = p.shortDescription;
		dbItem.episodeNum = p.episodeNum;
		dbItem.seasonNum = p.seasonNum;
		dbItem.audience = p.audience;
		dbItem.holiday = p.holiday;
		dbItem.animation = p.animation;
		dbItem.topCast = stringArrayToString(p.topCast);
		dbItem.totalSeasons = p.totalSeasons;
		dbItem.totalEpisodes = p.totalEpisodes;
		dbItem.runTime = p.runTime;
		dbItem.directors = stringArrayToString(p.directors);
		dbItem.officialUrl = p.officialUrl;
		dbItem.eventTitle = p.eventTitle;
		dbItem.organizationId = p.organizationId;
		dbItem.sportsId = p.sportsId;
		dbItem.gameDate = p.gameDate;
		dbItem.gameTime = p.gameTime;
		dbItem.gameTimeZone = p.gameTimeZone;
		dbItem.save();
		// Each child saver links its rows by dbItem.getId(), so these calls must stay after
		// save().
		saveRating(dbItem, p.ratings, false);
		savePreferredImages(dbItem, p.preferredImage, false);
		saveRecommendation(dbItem, p.recommendations, false);
		saveCast(dbItem, p.cast, false);
		saveCrew(dbItem, p.crew, false);
		saveAward(dbItem, p.awards, false);
		saveKeyword(dbItem, p.keywords, false);
		saveEpisodeImage(dbItem, p.episodeImage, false);
		saveQualityRating(dbItem, p.qualityRating, false);
		saveVenue(dbItem, p.venue, false);
		saveSeason(dbItem, p.season, false);
		saveTeams(dbItem, p.teams, false);
	}
	/**
	 * Saves a whole channel batch in one outer transaction. Each channel is upserted by stationId
	 * alone, and the channel text is split on "." into major and minor numbers: "7.1" gives major
	 * 7 and minor 1, "7" gives only major 7, and "7.1.2" ignores the third part. An empty channel
	 * text leaves the previous numbers in place. Any exception that reaches the catch rolls back
	 * the entire batch.
	 */
	public void saveChannels(ArrayList<GNChannel> channels) {
		ActiveAndroid.beginTransaction();
		try {
			for (int i = 0; i < channels.size(); i++) {
				Channel dbItem = new Select().from(Channel.class)
						.where("stationId = ?", String.valueOf(channels.get(i).stationId)).executeSingle();
				if (dbItem == null) {
					dbItem= new Channel();
				}
				dbItem.lineupId = channels.get(i).lineupId;
				if (SUtils.isStringLong(channels.get(i).stationId)) {
					dbItem.stationId = Long.valueOf(channels.get(i).stationId);
				}
				dbItem.callSign = channels.get(i).callSign;
				dbItem.affiliateCallSign = channels.get(i).affiliateCallSign;
				dbItem.affiliateId = channels.get(i).affiliateId;

				if (!TextUtils.isEmpty(channels.get(i).channel)) {
					String[] ch_num = channels.get(i).channel.split("\\.");
					if (ch_num.length > 1) {
						dbItem.major_channel = ch_num[0];
						dbItem.minor_channel = ch_num[1];
					} else if (ch_num.length > 0) {
						dbItem.major_channel = ch_num[0];
					}
				}
				dbItem.save();

				// Started right after save(), so the channel already has its id. The background
				// thread runs while this transaction is still open.
				runProgramTaskForTonight(dbItem);

				// Image and airing saves open nested transactions inside the outer one.
				savePreferredImages(dbItem, channels.get(i).preferredImage, true);
				saveAirings(dbItem, channels.get(i).airings);
			}

			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Each call creates and starts a new thread that constructs ProgramTaskForTonight for the
	 * channel. Nothing waits for, names or keeps track of the thread.
	 */
	private void runProgramTaskForTonight(final Channel ch) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				new ProgramTaskForTonight(ch);
			}
		});
		th.start();
	}

	/**
	 * Stores one image linked to the channel id only. With programId left unset, deleteOldData's
	 * program-based deletes keep it. When isTransaction is true, the insert gets its own
	 * transaction and commits only if save succeeds. There is no catch, so an exception rolls back
	 * and reaches the caller.
	 */
	private void savePreferredImages(Channel ch,
			GNPreferredImage preferredImage, boolean isTransaction) {
		if (ch == null)
			return;
		if (preferredImage == null)
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			PreferredImage dbItem = new PreferredImage();
			dbItem.channelId = ch.getId();
			dbItem.uri = preferredImage.uri;
			dbItem.height = preferredImage.height;
			dbItem.width = preferredImage.width;
			dbItem.size = preferredImage.size;
			dbItem.aspect = preferredImage.aspect;
			dbItem.text = preferredImage.primary;
			dbItem.primary = preferredImage.primary;
			dbItem.category = preferredImage.category;
			dbItem.tier = preferredImage.tier;

			if (preferredImage.caption != null) {
				dbItem.caption_content = preferredImage.caption.content;
				dbItem.caption_lang = preferredImage.caption.lang;
			}

			// Person ids are joined with a trailing ";", matching the stringArrayToString format;
			// when the list is empty or null, the column is left unset.
			if (preferredImage.personIds != null
					&& !preferredImage.personIds.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				for (String personId : preferredImage.personIds) {
					sb.append(personId);
					sb.append(";");
				}
				dbItem.personIds = sb.toString();
			}

			dbItem.save();
			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Stores a single quality rating for the program. It returns early when either argument is
	 * null, and follows the same optional-transaction pattern as the image savers.
	 */
	private void saveQualityRating(Program program, GNQualityRating qualityRating, boolean isTransaction) {
		if (program == null)
			return;
		if (qualityRating == null)
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			QualityRating dbItem = new QualityRating();
			dbItem.programId = program.getId();
			dbItem.ratingsBody = qualityRating.ratingsBody;
			dbItem.value = qualityRating.value;
			dbItem.save();

			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Same field mapping as the preferred-image saver, but writes to EpisodeImage and links the
	 * row only by program id.
	 */
	private void saveEpisodeImage(Program program,
			GNPreferredImage preferredImage, boolean isTransaction) {
		if (program == null)
			return;
		if (preferredImage == null)
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			EpisodeImage dbItem = new EpisodeImage();
			dbItem.programId = program.getId();
			dbItem.uri = preferredImage.uri;
			dbItem.height = preferredImage.height;
			dbItem.width = preferredImage.width;
			dbItem.size = preferredImage.size;
			dbItem.aspect = preferredImage.aspect;
			dbItem.text = preferredImage.primary;
			dbItem.primary = preferredImage.primary;
			dbItem.category = preferredImage.category;
			dbItem.tier = preferredImage.tier;

			if (preferredImage.caption != null) {
				dbItem.caption_content = preferredImage.caption.content;
				dbItem.caption_lang = preferredImage.caption.lang;
			}

			dbItem.personIds = stringArrayToString(preferredImage.personIds);
			dbItem.save();

			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * The program version of the image saver records both the program's channel id and the program
	 * id, so these rows are removed along with their program in deleteOldData and deleteRecording.
	 */
	private void savePreferredImages(Program program,
			GNPreferredImage preferredImage, boolean isTransaction) {
		if (program == null)
			return;
		if (preferredImage == null)
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			PreferredImage dbItem = new PreferredImage();
			dbItem.channelId = program.channelId;
			dbItem.programId = program.getId();
			dbItem.uri = preferredImage.uri;
			dbItem.height = preferredImage.height;
			dbItem.width = preferredImage.width;
			dbItem.size = preferredImage.size;
			dbItem.aspect = preferredImage.aspect;
			dbItem.text = preferredImage.primary;
			dbItem.primary = preferredImage.primary;
			dbItem.category = preferredImage.category;
			dbItem.tier = preferredImage.tier;

			if (preferredImage.caption != null) {
				dbItem.caption_content = preferredImage.caption.content;
				dbItem.caption_lang = preferredImage.caption.lang;
			}

			dbItem.personIds = stringArrayToString(preferredImage.personIds);
			dbItem.save();

			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Stores one venue row for the program, skipping the insert when the program or venue is null.
	 */
	private void saveVenue(Program program, GNVenue venue, boolean isTransaction) {
		if (program == null)
			return;
		if (venue == null)
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			Venue dbItem = new Venue();
			dbItem.programId = program.getId();
			dbItem.content = venue.content;
			dbItem.venueBrandId = venue.venueBrandId;
			dbItem.save();

			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Stores one season row for the program, skipping the insert when the program or season is
	 * null.
	 */
	private void saveSeason(Program program, GNSeason season, boolean isTransaction) {
		if (program == null)
			return;
		if (season == null)
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			Season dbItem = new Season();
			dbItem.programId = program.getId();
			dbItem.content = season.content;
			dbItem.type = season.type;
			dbItem.save();

			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Upserts each guide airing for the channel, each one in its own short transaction. Inside
	 * saveChannels or saveChannel these are nested in the outer transaction. The first exception
	 * stops the loop, so later airings are not saved. For an existing airing the title is not
	 * updated here, because only savePrograms writes it.
	 */
	public void saveAirings(Channel ch, ArrayList<GNAiring> airings) {
		if (ch == null)
			return;
		if (airings == null || airings.isEmpty())
			return;

		// Records whether a transaction is open, so that the finally block ends one only if the
		// loop stopped between begin and end.
		boolean inTransaction = false;
		try {

			for (int i = 0; i < airings.size(); i++) {
				ActiveAndroid.beginTransaction();
				inTransaction = true;
				// Matches on station and exact start and end milliseconds. Example: station 10021
				// with the same converted start and end reuses that row, and save() then updates
				// it.
				Airing find = new Select().from(Airing.class)
						.where("stationId = " + ch.stationId + " AND startTime = " 
								+ DateUtils.dateToMs(airings.get(i).startTime)+ " AND endTime = "
								+ DateUtils.dateToMs(airings.get(i).endTime))
								.executeSingle();
				boolean isNew = find == null;
				if (isNew) {
					find = new Airing();
				}
				find.channelId = ch.getId();
				find.serviceInformationId = ch.serviceInformationId;
				if (!TextUtils.isEmpty(airings.get(i).startTime)) {
					find.startTime = DateUtils.dateToMs(airings.get(i).startTime);
				}
				if (!TextUtils.isEmpty(airings.get(i).endTime)) {
					find.endTime = DateUtils.dateToMs(airings.get(i).endTime);
				}
				find.duration = airings.get(i).duration;
				if (airings.get(i).qualifiers != null && !airings.get(i).qualifiers.isEmpty()) {
					StringBuffer sb = new StringBuffer();
					for (String qualifier : airings.get(i).qualifiers) {
						sb.append(qualifier);
						sb.append(";");
					}
					find.qualifiers = sb.toString();
				}
				if (airings.get(i).channels != null && !airings.get(i).channels.isEmpty()) {
					StringBuffer sb = new StringBuffer();
					for (String ch2 : airings.get(i).channels) {
						sb.append(ch2);
						sb.append(";");
					}
					find.channels = sb.toString();
				}
				// tab by entity type; news and family programs get their own tabs
				if (airings.get(i).program != null) {
					find.entityType = airings.get(i).program.entityType;
					if (find.entityType.equals("Show")) {
						if (isNewsAiring(airings.get(i).program)) {
							find.tab = 5;
						} else if (isFamilyProgram(airings.get(i), airings.get(i).program)) {
							find.tab = 4;
						} else {
							find.tab = 0;
						}
					} else if (find.entityType.equals("Episode")) {
						if (isNewsAiring(airings.get(i).program)) {
							find.tab = 5;
						} else if (isFamilyProgram(airings.get(i), airings.get(i).program)) {
							find.tab = 4;
						} else {
							find.tab = 1;
						}
					} else if (find.entityType.equals("Movie")) {
						if (isFamilyProgram(airings.get(i), airings.get(i).program)) {
							find.tab = 4;
						} else {
							find.tab = 2;
						}
					} else if (find.entityType.equals("Sports")) {
						find.tab = 3;
					}
				}
				if (SUtils.isStringLong(airings.get(i).stationId)) {
					find.stationId = Long.valueOf(airings.get(i).stationId);
				}
				// The airing is committed before its ratings and program are written, so its id is
				// assigned and the child savers can open their own transactions. Clearing the flag
				// stops the finally block from ending the transaction a second time.
				find.save();
				ActiveAndroid.setTransactionSuccessful();
				ActiveAndroid.endTransaction();
				inTransaction = false;

				// Ratings and the program are inserted only for a new airing; an existing airing
				// keeps the rows it already has.
				if (isNew) {
					saveRating(find, airings.get(i).ratings, true);
					savePrograms(find, airings.get(i).program);
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (inTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Writes one Rating row per entry, linked by airingId. Exceptions are printed and swallowed.
	 * With isTransaction true, rows saved before the failure roll back; with false, they stay or
	 * fall with the caller's transaction.
	 */
	public void saveRating(Airing airing, ArrayList<GNRating> ratings, boolean isTransaction) {
		if (airing == null)
			return;
		if (ratings == null || ratings.isEmpty())
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			for (GNRating gnRating : ratings) {
				Rating rating = new Rating();
				rating.airingId = airing.getId();
				rating.body = gnRating.body;
				rating.code = gnRating.code;
				rating.save();
			}
			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Writes one Recommendation row per entry, linked by program id. It returns early when the
	 * program is null or the list is null or empty, and swallows exceptions like saveRating.
	 */
	public void saveRecommendation(Program program,
			ArrayList<GNRecommendation> recommendations,
			boolean isTransaction) {
		if (program == null || recommendations == null || recommendations.isEmpty())
			return;
	
		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			for (GNRecommendation gnRecommendation : recommendations) {
				Recommendation recommendation = new Recommendation();
				recommendation.programId = program.getId();
				recommendation.root = gnRecommendation.root;
				recommendation.title= gnRecommendation.title;
				recommendation.tmsId= gnRecommendation.tmsId;
				recommendation.save();
			}
			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}
	/**
	 * Shares the Rating table with the airing overload; these rows set programId instead of
	 * airingId, so each delete path clears them through the matching column.
	 */
	public void saveRating(Program program, ArrayList<GNRating> ratings,
			boolean isTransaction) {
		if (program == null)
			return;
		if (ratings == null || ratings.isEmpty())
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			for (GNRating gnRating : ratings) {
				Rating rating = new Rating();
				rating.programId = program.getId();
				rating.body = gnRating.body;
				rating.code = gnRating.code;
				rating.save();
			}
			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Creates the program for a newly saved airing in its own transaction. It also stores the
	 * title, with quotes doubled, onto the airing. Every child saver runs with its own nested
	 * transaction. A failure inside a child that swallows its exception still rolls back the whole
	 * program through the nesting rule, and child savers without a catch throw into the catch
	 * here.
	 */
	public void savePrograms(Airing airing, GNProgram p) {
		if (airing == null)
			return;
		if (p == null)
			return;

		ActiveAndroid.beginTransaction();
		try {
			Program program = new Program();
			program.serviceInformationId = airing.serviceInformationId;
			program.channelId = airing.channelId;
			program.airingId = airing.getId();
			program.startTime = airing.startTime;
			program.endTime = airing.endTime;

			// The airing already has an id, so this save() updates the existing row rather than
			// inserting a new one.
			airing.title = p.title.replace("'", "''");
			airing.save();
			program.tmsId = p.tmsId;
			program.rootId = p.rootId;
			program.seriesId = p.seriesId;
			program.subType = p.subType;
			program.title = p.title.replace("'", "''");
			program.episodeTitle = p.episodeTitle;
			program.releaseYear = p.releaseYear;
			program.releaseDate = p.releaseDate;
			program.origAirDate = p.origAirDate;
			program.titleLang = p.titleLang;
			program.descriptionLang = p.descriptionLang;
			program.entityType = p.entityType;
			program.genres = stringArrayToString(p.genres);
			program.longDescription = p.longDescription;
			program.shortDescription = p.shortDescription;
			program.episodeNum = p.episodeNum;
			program.seasonNum = p.seasonNum;
			program.audience = p.audience;
			program.holiday = p.holiday;
			program.animation = p.animation;
			program.topCast = stringArrayToString(p.topCast);
			program.totalSeasons = p.totalSeasons;
			program.totalEpisodes = p.totalEpisodes;
			program.runTime = p.runTime;
			program.directors = stringArrayToString(p.directors);
			program.officialUrl = p.officialUrl;
			program.eventTitle = p.eventTitle;
			program.organizationId = p.organizationId;
			program.sportsId = p.sportsId;
			program.gameDate = p.gameDate;
			program.gameTime = p.gameTime;
			program.gameTimeZone = p.gameTimeZone;
			program.save();
			// Child rows are saved after program.save() because each uses program.getId().
			saveRating(program, p.ratings, true);
			savePreferredImages(program, p.preferredImage, true);
			saveRecommendation(program, p.recommendations, true);
			saveCast(program, p.cast, true);
			saveCrew(program, p.crew, true);
			saveAward(program, p.awards, true);
			saveKeyword(program, p.keywords, true);
			saveEpisodeImage(program, p.episodeImage, true);
			saveQualityRating(program, p.qualityRating, true);
			saveVenue(program, p.venue, true);
			saveSeason(program, p.season, true);
			saveTeams(program, p.teams, true);
			ActiveAndroid.setTransactionSuccessful();

		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Each guide keyword entry becomes one row with six ";"-joined columns. A null or empty list
	 * in an entry leaves that column null rather than an empty string.
	 */
	public void saveKeyword(Program program, ArrayList<GNKeyword> keywords,
			boolean isTransaction) {
		if (program == null)
			return;
		if (keywords == null || keywords.isEmpty())
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			for (GNKeyword gnKeyword : keywords) {
				Keyword keyword = new Keyword();
				keyword.programId = program.getId();
				keyword.moods = stringArrayToString(gnKeyword.moods);
				keyword.timePeriods = stringArrayToString(gnKeyword.timePeriods);
				keyword.themes = stringArrayToString(gnKeyword.themes);
				keyword.characters = stringArrayToString(gnKeyword.characters);
				keyword.settings = stringArrayToString(gnKeyword.settings);
				keyword.subjects = stringArrayToString(gnKeyword.subjects);
				keyword.save();
			}
			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * One Team row per entry, keeping the home flag and brand id as given.
	 */
	public void saveTeams(Program program, ArrayList<GNTeam> teams,
			boolean isTransaction) {
		if (program == null)
			return;
		if (teams == null || teams.isEmpty())
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			for (GNTeam gnTeam : teams) {
				Team team = new Team();
				team.programId = program.getId();
				team.name = gnTeam.name;
				team.isHome = gnTeam.isHome;
				team.teamBrandId = gnTeam.teamBrandId;
				team.save();
			}
			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * One Award row per entry, copying every award field unchanged.
	 */
	public void saveAward(Program program, ArrayList<GNAward> awards,
			boolean isTransaction) {
		if (program == null)
			return;
		if (awards == null || awards.isEmpty())
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			for (GNAward gnAward : awards) {
				Award award = new Award();
				award.programId = program.getId();
				award.awardId = gnAward.awardId;
				award.name = gnAward.name;
				award.rootId = gnAward.rootId;
				award.awardCatId = gnAward.awardCatId;
				award.category = gnAward.category;
				award.year = gnAward.year;
				award.personId = gnAward.personId;
				award.recipient = gnAward.recipient;
				award.won = gnAward.won;
				award.save();
			}
			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Cast and crew use the same field mapping and differ only in the table written, so they are
	 * deleted separately from CreditCast and CreditCrew.
	 */
	public void saveCast(Program program, ArrayList<GNCredit> casts,
			boolean isTransaction) {
		if (program == null)
			return;
		if (casts == null || casts.isEmpty())
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			for (GNCredit gnCredit : casts) {
				CreditCast credit = new CreditCast();
				credit.programId = program.getId();
				credit.personId = gnCredit.personId;
				credit.nameId = gnCredit.nameId;
				credit.name = gnCredit.name;
				credit.rootId = gnCredit.rootId;
				credit.title = gnCredit.title;
				credit.year = gnCredit.year;
				credit.role = gnCredit.role;
				credit.billingOrder = gnCredit.billingOrder;
				credit.characterName = gnCredit.characterName;
				credit.type = gnCredit.type;
				credit.save();
			}
			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	public void saveCrew(Program program, ArrayList<GNCredit> crews,
			boolean isTransaction) {
		if (program == null)
			return;
		if (crews == null || crews.isEmpty())
			return;

		if (isTransaction) {
			ActiveAndroid.beginTransaction();
		}
		try {
			for (GNCredit gnCredit : crews) {
				CreditCrew credit = new CreditCrew();
				credit.programId = program.getId();
				credit.personId = gnCredit.personId;
				credit.nameId = gnCredit.nameId;
				credit.name = gnCredit.name;
				credit.rootId = gnCredit.rootId;
				credit.title = gnCredit.title;
				credit.year = gnCredit.year;
				credit.role = gnCredit.role;
				credit.billingOrder = gnCredit.billingOrder;
				credit.characterName = gnCredit.characterName;
				credit.type = gnCredit.type;
				credit.save();
			}
			if (isTransaction) {
				ActiveAndroid.setTransactionSuccessful();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (isTransaction) {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Joins values with a ";" after each one, e.g. ["Drama","Comedy"] becomes "Drama;Comedy;". A
	 * null or empty list returns null, not "".
	 */
	private String stringArrayToString(ArrayList<String> array) {
		String retValue = null;
		if (array != null && !array.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (String value : array) {
				sb.append(value);
				sb.append(";");
			}
			retValue = sb.toString();
		}
		return retValue;
	}

	/**
	 * Reverses stringArrayToString. "Drama;Comedy;" gives [Drama, Comedy] because empty pieces are
	 * skipped; "Drama" without a separator gives [Drama]; ";a" gives [a]. Null, empty text or a
	 * string of separators only, such as ";", returns null because split yields no pieces.
	 */
	private ArrayList<String> stringToStringArray(String value) {
		ArrayList<String> retValue = null;

		if (TextUtils.isEmpty(value)) {
			return retValue;
		}

		if (!value.contains(";")) {
			if (retValue == null) {
				retValue = new ArrayList<String>();
			}
			retValue.add(value);
		} else {
			String[] temp = value.split(";");
			for (String s : temp) {
				if (retValue == null) {
					retValue = new ArrayList<String>();
				}
				if (!TextUtils.isEmpty(s)) {
					retValue.add(s);
				}
			}
		}

		return retValue;
	}

	/**
	 * Returns one airing that is on air now, meaning startTime at or before now and endTime after
	 * now, optionally limited to the given tab. With no orderBy, SQLite decides which matching row
	 * comes first.
	 */
	public Airing getBannerForTemp(String genre) {
		long current = DateUtils.utc();
		if (!TextUtils.isEmpty(genre)) {
			return new Select().from(Airing.class)
					.where("startTime <= " + current + " AND endTime > "
							+ current + " AND tab = ?", genre).executeSingle();

		} else {
			return new Select().from(Airing.class)
					.where("startTime <= " + current + " AND endTime > "
							+ current).executeSingle();
		}
	}
	
	/**
	 * Title search. It loads up to 50 programs whose title contains the text and that have not
	 * ended, or the first 50 programs when no title is given. For each one it keeps the airing
	 * whose endTime falls before the cutoff and whose tab matches, when a tab is given. An
	 * SQLiteException during the program query leaves the list empty, so the result is empty.
	 */
	public List<Airing> getAirings(String where, String title) {
		List<Program> programs = new ArrayList<Program>();
		Calendar today= Calendar.getInstance();
		today.setTimeInMillis(DateUtils.utc());
		// Calendar is lenient, so adding one to the day rolls over months: a current time of 10:00
		// on the 31st of January gives a cutoff of 10:00 on the 1st of February.
		today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH)+1);
		try {
			if (!TextUtils.isEmpty(title)) {
				// The search text has its quotes doubled to match the stored titles: "Kid's"
				// becomes the pattern "%Kid''s%", which matches the stored "Kid''s Hour".
				programs = new Select().from(Program.class)
						.where("title LIKE ? AND endTime > " +  DateUtils.utc(), "%" + title.replace("'", "''") + "%")
						.limit(50).execute();
			} else {
				programs = new Select().from(Program.class).limit(50).execute();
			}
		} catch (SQLiteException e) {
		}

		List<Airing> retValue = new ArrayList<Airing>();
		if (!programs.isEmpty()) {
			for (Program program : programs) {
				Airing airing = null;
				if (!TextUtils.isEmpty(where)) {
					airing = new Select().from(Airing.class)
							.where("ID = " + program.airingId + " AND tab = ?"
							+ " AND endTime < " + today.getTimeInMillis(), where)
							.orderBy("startTime ASC").executeSingle();
				} else {
					airing = new Select().from(Airing.class)
							.where("ID = " + program.airingId+ " AND endTime < " + today.getTimeInMillis())
							.orderBy("startTime ASC").executeSingle();
				}
				if (airing != null) {
					retValue.add(airing);
				}
			}
		}

		return retValue;
	}

	/**
	 * True when any Schedule row with this uniqueID has type "1", which this file uses for
	 * recordings.
	 */
	public boolean isRecording(String uniqueID) {
		boolean retValue = false;
		int count = new Select().from(Schedule.class)
				.where("uniqueID = ? AND type = '1'", String.valueOf(uniqueID)).count();
		if (count > 0) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Removes a recording: its airing, the airing's ratings, the program stored for that airing
	 * with all the program's child rows, and finally the RecordingFile row. The program is still
	 * found after the airing is gone because the lookup uses the stored airingId column.
	 */
	public void deleteRecording(RecordingFile rf) {
		new Delete().from(Airing.class).where("ID = " + rf.airingId).execute();
		new Delete().from(Rating.class).where("airingId = " + rf.airingId).execute();
		Program program = new Select().from(Program.class).where("airingId = " + rf.airingId).executeSingle();
		if (program != null) {
			new Delete().from(Rating.class).where("programId = ?", program.getId()).execute();
			new Delete().from(PreferredImage.class).where("programId = " + program.getId()).execute();
			new Delete().from(Recommendation.class).where("programId = " + program.getId()).execute();
			new Delete().from(CreditCrew.class).where("programId = " + program.getId()).execute();
			new Delete().from(CreditCast.class).where("programId = " + program.getId()).execute();
			new Delete().from(Award.class).where("programId = " + program.getId()).execute();
			new Delete().from(Keyword.class).where("programId = " + program.getId()).execute();
			new Delete().from(EpisodeImage.class).where("programId = " + program.getId()).execute();
			new Delete().from(QualityRating.class).where("programId = " + program.getId()).execute();
			new Delete().from(Venue.class).where("programId = " + program.getId()).execute();
			new Delete().from(Season.class).where("programId = " + program.getId()).execute();
			new Delete().from(Team.class).where("programId = " + program.getId()).execute();
			program.delete();
		}
		rf.delete();			
	}

	/**
	 * True when any Schedule row with this uniqueID has type "2", the reservation type.
	 */
	public boolean isReservation(String uniqueID) {
		boolean retValue = false;
		int count = new Select().from(Schedule.class)
				.where("uniqueID = ? AND type = '2'", String.valueOf(uniqueID)).count();
		if (count > 0) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Matches both times within an inclusive window of 5000 ms. Example: start 1,000,000 and end
	 * 4,600,000 match rows with startTime from 995,000 to 1,005,000 and endTime from 4,595,000 to
	 * 4,605,000, type "1" and this service.
	 */
	public boolean isRecording(String serviceUID, long startTime, long endTime) {
		StringBuffer query = new StringBuffer();
		query.append("(startTime BETWEEN " + (startTime - 5000) + " AND "
				+ (startTime + 5000) + ")");
		query.append(" AND ");
		query.append("(endTime BETWEEN " + (endTime - 5000) + " AND "
				+ (endTime + 5000) + ")");
		query.append(" AND type = '1'");
		query.append(" AND serviceUID = ?");

		int count = new Select().from(Schedule.class)
				.where(query.toString(), String.valueOf(serviceUID))
				.count();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same ±5000 ms matching as the recording check, but for type "2" rows.
	 */
	public boolean isReservation(String serviceUID, long startTime, long endTime) {
		StringBuffer query = new StringBuffer();
		query.append("(startTime BETWEEN " + (startTime - 5000) + " AND "
				+ (startTime + 5000) + ")");
		query.append(" AND ");
		query.append("(endTime BETWEEN " + (endTime - 5000) + " AND "
				+ (endTime + 5000) + ")");
		query.append(" AND type = '2'");
		query.append(" AND serviceUID = ?");

		int count = new Select().from(Schedule.class)
				.where(query.toString(), String.valueOf(serviceUID))
				.count();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first recording row within the ±5000 ms window, or null when none matches.
	 */
	public Schedule getRecording(String serviceUID, long startTime, long endTime) {
		StringBuffer query = new StringBuffer();
		query.append("(startTime BETWEEN " + (startTime - 5000) + " AND "
				+ (startTime + 5000) + ")");
		query.append(" AND ");
		query.append("(endTime BETWEEN " + (endTime - 5000) + " AND "
				+ (endTime + 5000) + ")");
		query.append(" AND type = '1'");
		query.append(" AND serviceUID = ?");

		return new Select().from(Schedule.class)
				.where(query.toString(), String.valueOf(serviceUID))
				.executeSingle();
	}

	/**
	 * Returns the first reservation row within the ±5000 ms window, or null when none matches.
	 */
	public Schedule getReservation(String serviceUID, long startTime,
			long endTime) {
		StringBuffer query = new StringBuffer();
		query.append("(startTime BETWEEN " + (startTime - 5000) + " AND "
				+ (startTime + 5000) + ")");
		query.append(" AND ");
		query.append("(endTime BETWEEN " + (endTime - 5000) + " AND "
				+ (endTime + 5000) + ")");
		query.append(" AND type = '2'");
		query.append(" AND serviceUID = ?");

		return new Select().from(Schedule.class)
				.where(query.toString(), String.valueOf(serviceUID))
				.executeSingle();
	}

	/**
	 * Rows are selected by uniqueID alone, so every Schedule row with that id is removed whatever
	 * its type or times.
	 */
	public void deleteSchedule(String uniqueID, String serviceUID,
			String type, long startTime, long endTime) {
		new Delete().from(Schedule.class).where("uniqueID = ?", String.valueOf(uniqueID))
				.execute();
	}

	/**
	 * Upsert keyed by uniqueID. Empty strings and -1 times leave the stored values unchanged, so a
	 * caller can change a single field: saveSchedule("abc", null, "2", -1, -1) on an existing row
	 * changes only its type to reservation. An empty uniqueID writes nothing.
	 */
	public void saveSchedule(String uniqueID, String serviceUID, String type,
			long startTime, long endTime) {
		if (TextUtils.isEmpty(uniqueID))
			return;
		ActiveAndroid.beginTransaction();
		try {
			Schedule find = null;
			find = new Select().from(Schedule.class)
					.where("uniqueID = ?", uniqueID).executeSingle();
			if (find == null) {
				find = new Schedule();
			}
			find.uniqueID = uniqueID;
			if (!TextUtils.isEmpty(serviceUID))
				find.serviceUID = serviceUID;
			if (!TextUtils.isEmpty(type))
				find.type = type;
			if (startTime != -1)
				find.startTime = startTime;
			if (endTime != -1)
				find.endTime = endTime;
			find.save();
			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Returns airings with fav = 1, optionally limited to a tab. They are ordered by the number
	 * SQLite reads from the start of the ";"-joined channels text, so "7;" sorts before "12;", and
	 * then by start time.
	 */
	public List<Airing> getFav(String genre) {
		Calendar today= Calendar.getInstance();
		today.setTimeInMillis(DateUtils.utc());
		today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH)+1);
		if (TextUtils.isEmpty(genre)) {
			return new Select().from(Airing.class).where("fav = 1")
					.orderBy("CAST(channels AS LONG), startTime ASC").execute();
		} else {
			return new Select().from(Airing.class)
					.where("tab = ? AND fav = 1", genre)
					.orderBy("CAST(channels AS LONG), startTime ASC").execute();
		}
	}

	/**
	 * Logs the channels, title and duration of each airing in the given tab that ends between now
	 * and the same time tomorrow, at error level under the tag Airing_Debug. It reads the database
	 * but never writes to it.
	 */
	public void eileenDebug(Context context, String genre) {
		Calendar today= Calendar.getInstance();
		today.setTimeInMillis(DateUtils.utc());
		today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH)+1);
		long current = DateUtils.utc();
		List<Airing> airings = new ArrayList<Airing>();

		airings = new Select()
		.from(Airing.class)
		.where("tab = ? AND (endTime < " +  today.getTimeInMillis() + " AND endTime > " + DateUtils.utc() + ")", String.valueOf(genre))
		.orderBy("CAST(channels AS LONG), startTime ASC").execute();
		Log.e("Airing_Debug", "gracenote update");
		for (Airing airing : airings) {
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(DateUtils.toLocal(airing.startTime));
			Log.e("Airing_Debug", "\t\tchannels =>"+airing.channels);
			Log.e("Airing_Debug", "\t\ttitle =>"+airing.title);
			Log.e("Airing_Debug", "\t\tduration =>"+airing.duration);
		}
	}
	/**
	 * Fills the four caller-supplied lists from stored airings and clears them first. A list
	 * passed as null is replaced only locally, so its results never reach the caller. Recordings
	 * and airings that have ended are skipped. The remaining airings go to now if on air, to soon
	 * if they start within the soon window, to tonight if they start in the evening window, and
	 * otherwise to more.
	 */
	public void recreateAiring(Context context, List<Airing> now,
			List<Airing> soon, List<Airing> tonight, List<Airing> more, String genre) {
		long current = DateUtils.utc();
		if (now == null) {
			now = new ArrayList<Airing>();
		}
		if (soon == null) {
			soon = new ArrayList<Airing>();
		}
		if (tonight == null) {
			tonight= new ArrayList<Airing>();
		}
		if (more == null) {
			more = new ArrayList<Airing>();
		}
		now.clear();
		soon.clear();
		tonight.clear();
		more.clear();
		//Default 3:00
		long ava_soon = MyPref.getInstance(context).getLong("ava_soon", 10800000L);
		// The soon window is a fixed span from now: with the default 10,800,000 ms and a current
		// time T, any airing starting at or before T plus 3 hours goes to soon.
		ava_soon += current;
		int ava_tonight = MyPref.getInstance(context).getInt("ava_tonight", 22);
		// Today's date at ava_tonight o'clock in local time; with the default of 22, that is
		// 22:00:00.000 today.
		Calendar toto = Calendar.getInstance();
		toto.setTimeInMillis(DateUtils.local());
		toto.set(Calendar.HOUR_OF_DAY, ava_tonight);
		toto.set(Calendar.MINUTE, 0);
		toto.set(Calendar.SECOND, 0);
		toto.set(Calendar.MILLISECOND, 0);
		List<Airing> all = new ArrayList<Airing>();
		
		// Empty genre loads every airing that has not ended, "6" loads HD-qualified airings on
		// popular channels only, and any other value is matched against the tab column.
		if (TextUtils.isEmpty(genre)) {
			all = new Select().from(Airing.class)
					.where("endTime > "+DateUtils.utc())
					.orderBy("CAST(channels AS LONG), startTime ASC").execute();
		} else if (genre.equals(String.valueOf(6))) {
			List<Channel> channels = new Select().from(Channel.class).execute();
			if (channels == null || channels.isEmpty() ) {
				// Returns with the lists already cleared when no channels are stored.
				return;
			}
			for (Channel ch : channels) {
				if (isPopularChannel(ch)) {
					List<Airing> foundAiring = new Select().from(Airing.class)
							.where("channelId = " + ch.getId() + " AND (endTime > " +  DateUtils.utc() + ") AND qualifiers LIKE '%HD%'")
							.orderBy("CAST(channels AS LONG), startTime ASC").execute();
					if (foundAiring!= null && !foundAiring.isEmpty()) {
						all.addAll(foundAiring);
					}
				}
			}// just hd
		} else {
			all = new Select()
			.from(Airing.class)
			.where("tab = ? AND (endTime > " +  DateUtils.utc() + ")", genre)
			.orderBy("CAST(channels AS LONG), startTime ASC").execute();
		}
		// 02:00 tomorrow by the device clock; together with toto it bounds the main tonight
		// window.
		Calendar am2= Calendar.getInstance();
		am2.set(Calendar.DAY_OF_MONTH, am2.get(Calendar.DAY_OF_MONTH)+1);
		am2.set(Calendar.HOUR_OF_DAY, 2);
		am2.set(Calendar.MINUTE, 0);
		if (all != null && !all.isEmpty()) {
			for (Airing airing : all) {
				Calendar start = Calendar.getInstance();
				// The start is converted with DateUtils.toLocal for the tonight checks, while the
				// now and soon checks compare the stored times with current directly.
				start.setTimeInMillis(DateUtils.toLocal(airing.startTime));
				if (!airing.isRecording 
						&& (current <= airing.endTime)) {
					if (current >= airing.startTime 
							&& current < airing.endTime) {
						now.add(airing);
					} else {
						// Soon is tested before tonight, so at 20:00 with the defaults an airing
						// starting at 22:30 lands in soon, and tonight only receives airings
						// starting after 23:00.
						if (ava_soon >= airing.startTime) {
							soon.add(airing);
						} else {
							// With ava_tonight 22, this covers starts from 22:00 today up to, but
							// not including, 02:00 tomorrow.
							if (toto.getTimeInMillis() <= start.getTimeInMillis() 
									&& start.getTimeInMillis() < am2.getTimeInMillis()) {
								tonight.add(airing);
							} else if (isNextDay(start) && (ava_tonight <= start.get(Calendar.HOUR_OF_DAY))) {
								tonight.add(airing);
							} else {
								more.add(airing);
							}
						}
					}
				}
			}			
		}
	}
	/**
	 * Compares only day-of-month numbers with the device's current date. It is true when the
	 * airing's day is today's plus one, or when the airing's day is 1 and today's day is larger.
	 * Example: today 15 with airing 16 is true, 15 with 17 is false, and 30 with 1 is true.
	 */
	private boolean isNextDay(Calendar airing) {
		boolean result = false;
		Calendar current = Calendar.getInstance();
		int cu = current.get(Calendar.DAY_OF_MONTH);
		int ne = airing.get(Calendar.DAY_OF_MONTH);
		if (cu != ne) {
			if (cu + 1 == ne) {
				result = true;
			} else if (cu > ne) {
				if (ne == 1) {
					result = true;
				}
			}
		}
		return result;
	}
	/**
	 * True when the affiliate call sign contains any entry of Configs.POPULAR_CHANNELS_NAME as a
	 * substring. An empty or null call sign is always false.
	 */
	private boolean isPopularChannel(Channel ch) {
		boolean result = false;
		if (!TextUtils.isEmpty(ch.affiliateCallSign)) {
			for (String comp : Configs.POPULAR_CHANNELS_NAME ) {
				if (ch.affiliateCallSign.contains(comp)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * True when any genre equals "News", ignoring case; a genre such as "Newsmagazine" does not
	 * match because the whole string must be equal.
	 */
	public boolean isNewsAiring(GNProgram program) {
		boolean result = false;
		List<String> genres = program.genres;
		if (genres != null && !genres.isEmpty()) {
			for (String genre : genres) {
				if (!TextUtils.isEmpty(genre)) {
					if (genre.equalsIgnoreCase("News")) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * A program counts as family when its audience is "children", ignoring case. Otherwise the
	 * airing's ratings are checked, not the program's own ratings.
	 */
	public boolean isFamilyProgram(GNAiring airing, GNProgram program) {
		boolean retValue = false;

		String audience = program.audience;
		if (!TextUtils.isEmpty(audience)) {
			if (audience.equalsIgnoreCase("children")) {
				retValue = true;
			}
		}

		if (!retValue) {
			retValue = hasFamilyRating(airing.ratings);
		}

		return retValue;
	}

	/**
	 * Needs a rating whose body is "USA Parental Rating" and whose code is TVY or TVY7, ignoring
	 * case; entries with an empty body or code are skipped, and a null list returns false.
	 */
	private boolean hasFamilyRating(List<GNRating> ratings) {
		boolean result = false;

		if (ratings != null) {
			for (GNRating rating : ratings) {
				String body = rating.body;
				String code = rating.code;

				if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(code)) {
					if (body.equalsIgnoreCase("USA Parental Rating")) {
						if (code.equalsIgnoreCase("TVY")
								|| code.equalsIgnoreCase("TVY7")) {
							result = true;
							break;
						}
					}
				}
			}
		}

		return result;
	}
}
