/*
 * Stores RSS channels and their entries in a SQLite database and serves them through content URIs,
 * treating inserts as upserts that find duplicate channels by title and link and duplicate entries
 * by guid, or else by title, thumbnail and an optional date. A static UriMatcher turns each URI
 * into a match code, and every query, type, file and write method switches on that code.
 * Projection maps limit which columns list queries may name. Writes are the InTransaction
 * overrides of SQLiteContentProvider and notify observers through notifyChange. The nested helper
 * creates and migrates the schema and sets the cache directory that both classes share through a
 * static field; when it is built, it trims any channel holding more than 200 entries down to its
 * newest 100.
 */
package com.mivorio.dev137436.app252888;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
	// directory holding cached thumbnails
	static private File cacheDir;

	/**
	 * Match codes must equal those registered in the static block, where "channels" is 1, the
	 * literal case used below.
	 */
	static final int CHANNEL_ID = 0x00000002;

	/**
	 * Matches entrieslist/#, which lists one channel's entries; only query and getType have a case
	 * for it.
	 */
	static final int ENTRY_BY_CHANNEL_ID = 0x00000005;

	static final int ENTRY_ID = 0x00000004;

	static final int ENTRY_LIST = 0x00000003;

	/**
	 * Raising this runs DatabaseHelper.onUpgrade, which migrates versions 1 to 3 by adding
	 * columns.
	 */
	static final int DATABASE_VERSION = 4;

	// projection maps
	private static HashMap<String, String> channelProjectionMap;

	/**
	 * Identity maps from column names, used only for the channel list, entry list and per-channel
	 * entry URIs.
	 */
	private static HashMap<String, String> entryProjectionMap;

	// uri matcher
	private static final UriMatcher uriMatcher;

	/**
	 * Locates the channel in the database.
	 * 
	 * @param db
	 *            database to search
	 * @param title
	 *            channel title
	 * @param link
	 *            channel link, if any
	 * @return channel id, or null if not found.
	 */
	private static Long findChannelId(
			SQLiteDatabase db,
			String title,
			String link) {

		Cursor c = null;
		try {
			// Binds both title and link; the insert path always fills link, defaulting it to "",
			// before calling this.
			c = db.rawQuery(
					"SELECT * FROM rssfeed_channel WHERE title=? AND link=?",
					new String[] {
							title,
							link });

			Long result = null;
			if (c.moveToFirst()) {
				// Column 0 is _id, the first column in the table definition.
				result = c.getLong(0);
			}
			return result;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns the channel's first entry with this guid, and with this title when one is given, as
	 * a map from column name to string; returns null when the guid is null or empty or when no row
	 * matches.
	 */
	private static Map<String, String> findEntryByGuid(
			SQLiteDatabase db,
			long channelId,
			String guid,
			String title) {

		// Insert defaults a missing guid to "", so searching on an empty guid would match every
		// entry stored without one; returning null sends the caller to the title and thumbnail
		// search instead.
		if (guid == null || guid.length() <= 0) {
			return null;
		}

		Cursor c = null;
		try {
			final List<String> args = new ArrayList<String>();
			args.add(guid);
			args.add(Long.toString(channelId));

			String sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
			// The insert path always passes a non-null title, so an entry that keeps its guid but
			// changes its title is not found here.
			if (title != null) {
				args.add(title);
				sql += " AND title=?";
			}
			c = db.rawQuery(
					sql,
					args.toArray(new String[args.size()]));

			Long result = null;
			Map<String, String> values = null;
			if (c.moveToFirst()) {
				result = c.getLong(0);
				values = new HashMap<String, String>();
				values.put("_id", Long.toString(result));
				values.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));
				// Starts at 1 because column 0 is already stored under _id; every value is read
				// with getString, so the map holds only strings or nulls.
				for (int i = 1; i < c.getColumnCount(); ++i) {
					values.put(c.getColumnName(i), c.getString(i));
				}
			}
			return values;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Fallback duplicate search by title, channel and thumbnail; the pubdate clause is added only
	 * when pubDate is non-null.
	 */
	private static Map<String, String> findEntryByTitleThumb(
			SQLiteDatabase db,
			long channelId,
			String title,
			String pubDate,
			String thumb) {

		Cursor c = null;
		try {
			final List<String> args = new ArrayList<String>();
			args.add(title);
			args.add(Long.toString(channelId));
			args.add(thumb);

			String query = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
			if (pubDate != null) {
				args.add(pubDate);
				query += " AND pubdate=?";
			}
			c = db.rawQuery(
					query,
					args.toArray(new String[args.size()]));

			Long result = null;
			Map<String, String> values = null;
			if (c.moveToFirst()) {
				result = c.getLong(0);
				values = new HashMap<String, String>();
				values.put("_id", Long.toString(result));
				values.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));
				for (int i = 1; i < c.getColumnCount(); ++i) {
					values.put(c.getColumnName(i), c.getString(i));
				}
			}
			return values;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns true if any listed key differs between the stored strings and the new values. Values
	 * are compared with equals, so a new value that is not a String never matches the stored
	 * string. For example, a stored "a" against a new "a" is equal, while a stored null against a
	 * new "" differs.
	 */
	private static boolean hasChanged(
			Map<String, String> oldValues,
			ContentValues newValues,
			List<String> keys) {

		boolean changed = false;
		for (final String key : keys) {
			Object oldVal = oldValues.get(key);
			Object newVal = newValues.get(key);
			boolean differs;
			if (oldVal != null && newVal != null) {
				differs = !oldVal.equals(newVal);
			} else {
				differs = oldVal != newVal; // if both null, treat them as equal
			}

			if (differs)
				changed = true;
		}

		return changed;
	}

	@Override
	public final int deleteInTransaction(Uri url, String where, String[] whereArgs) {
		SQLiteDatabase db = sqliteHelper.getWritableDatabase();
		int count;
		String table;
		switch (uriMatcher.match(url)) {
		// For item URIs, the id in path segment 1 is ANDed in front of the caller's where clause,
		// which is wrapped in parentheses. For example, channels/12 with "title='x' OR link='y'"
		// becomes "_id=12 AND (title='x' OR link='y')", so the OR stays confined to row 12.
		case CHANNEL_ID:
			where = "_id=" + url.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			//$FALL-THROUGH$
		case 1:
			table = "rssfeed_channel";
			break;

		case ENTRY_ID:
			where = "_id=" + url.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			//$FALL-THROUGH$
		case ENTRY_LIST:
			table = "rssfeed_entry";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}
		count = db.delete(table, where, whereArgs);

		// Observers of the URI are notified even when no row was deleted.
		notifyChange(url);
		return count;
	}

	@Override
	public final SQLiteOpenHelper getDatabaseHelper(Context context) {
		// Lazily creates a single helper per provider instance; constructing it also sets the
		// static cacheDir and trims old entries.
		if (null == dbHelper) {
			dbHelper = new DatabaseHelper(context);
		}

		return dbHelper;
	}

	@Override
	public final Uri insertInTransaction(
			Uri url,
			ContentValues initialValues) {
		// has_date is a control flag, not a column, and it counts as true when absent; it is
		// stripped from the copy below before any insert or update.
		final Boolean hasDateObj = initialValues != null ? initialValues.getAsBoolean("has_date") : null;
		boolean hasDate = false;
		if (null != hasDateObj)
			hasDate = hasDateObj.booleanValue();
		else
			hasDate = true;

		ContentValues values;
		if (initialValues != null) {
			// The copy lets defaults and the _data path be added without touching the caller's
			// ContentValues.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		if (values.containsKey("has_date"))
			values.remove("has_date");

		final int match = uriMatcher.match(url);
		final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
		Long rowId = null;
		switch (match) {
		case 1: {
			// make sure title has a value
			if (values.containsKey("title") == false) {
				// Resources.getSystem supplies the framework's own untitled string.
				Resources r = Resources.getSystem();
				values.put("title", r.getString(android.R.string.untitled));
			}

			// The defaults keep findChannelId from binding a null link.
			if (!values.containsKey("link"))
				values.put("link", "");
			if (!values.containsKey("last_update"))
				values.put("last_update", "");

			// check whether this is a duplicate
			rowId = findChannelId(
					db,
					(String) values.get("title"),
					(String) values.get("link"));
			// Only a channel not already stored is inserted; an existing one returns its URI
			// without a notification, because nothing changed.
			if (rowId == null) {
				long rowID = db.insert("rssfeed_channel", "title", values);
				// If the insert succeeded the row ID exists.
				if (rowID >= 0) {
					url = ContentUris.withAppendedId(
							RSSFeedContract.ChannelUris.CONTENT_URI,
							rowID);
					assert url != null;
					notifyChange(url);
					return url;
				}

				throw new IllegalStateException("could not insert content values: "
						+ values);
			}

			// channel already stored
			return ContentUris.withAppendedId(RSSFeedContract.ChannelUris.CONTENT_URI, rowId);
		}

		case ENTRY_LIST: {
			// make sure title has a value
			if (values.containsKey("title") == false) {
				Resources r = Resources.getSystem();
				values.put("title", r.getString(android.R.string.untitled));
			}

			if (!values.containsKey("channel_id"))
				values.put("channel_id", 0L);
			if (!values.containsKey("description"))
				values.put("description", "");
			if (!values.containsKey("summary"))
				values.put("summary", "");
			if (!values.containsKey("content"))
				values.put("content", "");
			if (!values.containsKey("link"))
				values.put("link", "");
			if (!values.containsKey("pubdate"))
				values.put("pubdate", DateParser.getCurrentDateString());
			if (!values.containsKey("updated"))
				values.put("updated", "");
			if (!values.containsKey("thumb"))
				values.put("thumb", "");
			if (!values.containsKey("has_been_read"))
				values.put("has_been_read", false);
			// True only when the caller gave a non-empty updated stamp; the default "" set just
			// above makes this false.
			final boolean updated = !values.get("updated").equals("");
			if (!values.containsKey("media_link"))
				values.put("media_link", "");
			if (!values.containsKey("guid"))
				values.put("guid", "");
			// An empty last_update is treated as missing and replaced with the current date
			// string.
			if (!values.containsKey("last_update")
					|| values.get("last_update").equals("")) {
				values.put("last_update", DateParser.getCurrentDateString());
			}

			final Long channelId = (Long) values.get("channel_id");

			final String title = (String) values.get("title");
			final String guid = (String) values.get("guid");
			final String thumb = (String) values.get("thumb");

			// A guid match is tried first, and the title and thumbnail search runs only when it
			// finds nothing.
			Map<String, String> existingValues =
					findEntryByGuid(
							db,
							channelId.longValue(),
							guid,
							title);

			if (existingValues == null) {
				// check whether this is a duplicate; without a date, match
				// on title and thumb only
				String pubDate = null;
				// With has_date false, pubDate stays null and the pubdate clause is dropped, so an
				// entry with the same title and thumbnail but a new date still counts as a
				// duplicate.
				if (hasDate) {
					pubDate = (String) values.get("pubdate");
				}
				existingValues =
						findEntryByTitleThumb(
								db,
								channelId.longValue(),
								title,
								pubDate,
								thumb);
			}

			Long entryId = null;
			if (existingValues == null) {
				// if we can't match it in the DB, try to insert it
				try {
					long rowID = db.insert("rssfeed_entry", "title", values);
					// If the insert succeeded the row ID exists.
					if (rowID >= 0) {
						final Uri entryUrl = ContentUris.withAppendedId(
								RSSFeedContract.EntryUris.CONTENT_URI,
								rowID);
						assert entryUrl != null;

						// The thumbnail path needs the new row id, so it is written in a second
						// update after the insert. For example, row 42 gets cacheDir/thumb_42.bmp.
						// openFile later serves this _data path for entries/42.
						if (thumb != null && !thumb.equals("") && cacheDir != null) {
							if (cacheDir.exists() == false)
								cacheDir.mkdirs();

							values.put(
									"_data",
									new File(
											cacheDir,
											"thumb_" + rowID + ".bmp").getPath());
						} else {
							values.put("_data", "");
						}

						db.update(
								"rssfeed_entry",
								values,
								"_id=?",
								new String[] { String.valueOf(rowID) });

						notifyChange(entryUrl);
						return entryUrl;
					}

					throw new IllegalStateException("could not insert content values: "
							+ values);
				} catch (Exception e) {
					e.getMessage();
					return null;
				}
			} else {
				// if we were able to find a match above then we have to decide
				// whether this entry needs updating
				// parce out the data and return it to the caller even if we don't
				// do an update
				final String incomingId = existingValues.get("_id");
				entryId = incomingId != null ? Long.parseLong(incomingId) : null;
				// When the caller supplied an updated stamp, the stored row is overwritten
				// unconditionally, but observers are notified only if the stamp differs. For
				// example, a stored "v1" against an incoming "v1" writes the row with no
				// notification.
				if (updated && entryId != null) {
					final String currStamp = existingValues.get("updated");
					final String newStamp = (String) values.get("updated");

					final Uri entryUrl = ContentUris.withAppendedId(
							RSSFeedContract.EntryUris.CONTENT_URI,
							entryId);

					db.update(
							"rssfeed_entry",
							values,
							"_id=?",
							new String[] { String.valueOf(entryId) });
					assert entryUrl != null;
					if (currStamp == null || !currStamp.equals(newStamp))
						notifyChange(entryUrl);
					return entryUrl;
				} else {
					final boolean changed =
							hasChanged(
									existingValues,
									values,
									Arrays.asList("title", "pubdate", "updated", "thumb", "media_link"));

					// The second group is checked only when the first shows no change; either
					// result triggers the write below.
					final boolean anyChanged = changed
							|| hasChanged(
									existingValues,
									values,
									Arrays.asList(
											"description",
											"summary",
											"content",
											"link",
											"author",
											"last_update"));

					if (anyChanged) {
						final Uri entryUrl = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, entryId);

						db.update(
								"rssfeed_entry",
								values,
								"_id=?",
								new String[] { String.valueOf(entryId) });
						assert entryUrl != null;
						// only changes to the first group of fields notify observers
						if (changed)
							notifyChange(entryUrl);
						return entryUrl;
					}
				}
			}

			// return URL but no need to notify
			// content observers
			return ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, entryId);
		}

		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}
	}

	@Override
	public String getType(Uri url) {
		// MIME types follow the platform's cursor.dir form for collections and cursor.item form
		// for single rows.
		switch (uriMatcher.match(url)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
		case CHANNEL_ID:
			return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
		case ENTRY_BY_CHANNEL_ID:
			return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
		case ENTRY_LIST:
			return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
		case ENTRY_ID:
			return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri url, String mode)
			throws FileNotFoundException {
		switch (uriMatcher.match(url)) {
		case ENTRY_ID:
			try {
				// openFileHelper opens the path in the row's _data column, which insert sets to
				// the thumbnail file or to "".
				return openFileHelper(url, mode);
			} catch (FileNotFoundException fnfe) {
				throw new FileNotFoundException();
			}

		default:
			throw new IllegalArgumentException("openFile only supported for entry id");
		}
	}

	@Override
	public Cursor query(
			Uri url,
			String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {
		// Only the list URIs set a projection map; item URIs query the table with no column
		// restriction.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String defaultOrdering = null;
		switch (uriMatcher.match(url)) {
		case 1: {
			qb.setTables("rssfeed_channel");
			qb.setProjectionMap(channelProjectionMap);
			break;
		}

		case CHANNEL_ID: {
			qb.setTables("rssfeed_channel");
			// The row id from the path is added to the builder's where clause, alongside the
			// caller's selection.
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		}

		case ENTRY_LIST: {
			qb.setTables("rssfeed_entry");
			qb.setProjectionMap(entryProjectionMap);
			// Entry lists default to newest first by pubdate, which is stored as TEXT and so sorts
			// as text.
			defaultOrdering = "pubdate DESC";
			break;
		}

		case ENTRY_ID: {
			qb.setTables("rssfeed_entry");
			qb.appendWhere("_id=" + url.getPathSegments().get(1));
			break;
		}

		case ENTRY_BY_CHANNEL_ID: {
			qb.setTables("rssfeed_entry");
			qb.appendWhere("channel_id=" + url.getPathSegments().get(1));
			qb.setProjectionMap(entryProjectionMap);
			defaultOrdering = "pubdate DESC";
			break;
		}

		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}

		// if no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = defaultOrdering;
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = sqliteHelper.getReadableDatabase();
		// groupBy and having are always null here.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), url);
		return c;
	}

	/**
	 * Same where composition as deleteInTransaction; observers are notified even when no row matched.
	 */
	@Override
	public final int updateInTransaction(
			Uri url,
			ContentValues values,
			String where,
			String[] whereArgs) {
		final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
		String table;
		switch (uriMatcher.match(url)) {
		case CHANNEL_ID:
			where = "_id=" + url.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			//$FALL-THROUGH$

		case 1:
			table = "rssfeed_channel";
			break;

		case ENTRY_ID:
			where = "_id=" + url.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			//$FALL-THROUGH$

		case ENTRY_LIST:
			table = "rssfeed_entry";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}

		// Values go to the table unchanged, with no defaults and no has_date stripping, unlike
		// insert.
		int count = db.update(table, values, where, whereArgs);

		notifyChange(url);
		return count;
	}

	static {
		// NO_MATCH makes any unregistered path match -1, which every switch sends to its default
		// branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(
				"com.mivorio.dev137436.app252888.provider.RSSFeed",
				"channels",
				1);
		uriMatcher.addURI(
				"com.mivorio.dev137436.app252888.provider.RSSFeed",
				"channels/#",
				CHANNEL_ID);
		uriMatcher.addURI(
				"com.mivorio.dev137436.app252888.provider.RSSFeed",
				"channels/#/icon",
				7);
		uriMatcher.addURI(
				"com.mivorio.dev137436.app252888.provider.RSSFeed",
				"entries",
				ENTRY_LIST);
		uriMatcher.addURI(
				"com.mivorio.dev137436.app252888.provider.RSSFeed",
				"entries/#",
				ENTRY_ID);
		// The separate entrieslist prefix keeps path segment 1 as a channel id, while entries/#
		// carries an entry id.
		uriMatcher.addURI(
				"com.mivorio.dev137436.app252888.provider.RSSFeed",
				"entrieslist/#",
				ENTRY_BY_CHANNEL_ID);

		channelProjectionMap = new HashMap();
		channelProjectionMap.put("_id", "_id");
		channelProjectionMap.put("title", "title");
		channelProjectionMap.put("last_update", "last_update");
		channelProjectionMap.put("link", "link");
		entryProjectionMap = new HashMap();
		entryProjectionMap.put("_id", "_id");
		entryProjectionMap.put("channel_id", "channel_id");
		entryProjectionMap.put("title", "title");
		entryProjectionMap.put("description", "description");
		entryProjectionMap.put("summary", "summary");
		entryProjectionMap.put("content", "content");
		entryProjectionMap.put("guid", "guid");
		entryProjectionMap.put("link", "link");
		entryProjectionMap.put("pubdate", "pubdate");
		entryProjectionMap.put("updated", "updated");
		entryProjectionMap.put("author", "author");
		entryProjectionMap.put("thumb", "thumb");
		entryProjectionMap.put("has_been_read", "has_been_read");
		entryProjectionMap.put("last_update", "last_update");
		entryProjectionMap.put("media_link", "media_link");
		entryProjectionMap.put("_data", "_data");
	}

	// database declaration
	private DatabaseHelper dbHelper;

	/**
	 * Opens rssfeed.db, creates or migrates its two tables, and cleans up stored entries and
	 * thumbnail files.
	 */
	static final class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Deletes every file directly inside cacheDir; used only when onUpgrade drops and
		 * recreates the tables.
		 */
		static private void deleteCachedFiles() {
			if (cacheDir.isDirectory()) {
				String[] items = cacheDir.list();
				for (int i = 0; i < items.length; ++i) {
					final File file = new File(cacheDir, items[i]);
					file.delete();
				}
			}
		}

		/**
		 * For each channel with more than 200 entries, deletes all but the 100 newest by pubdate,
		 * removing each deleted row's _data file first. For example, 250 entries drop to 100,
		 * while 180 are left alone.
		 */
		private void trimOldEntries() {
			final SQLiteDatabase db = getWritableDatabase();

			Cursor c = null;
			Cursor deleteCursor = null;
			try {
				c = db.rawQuery(
						"SELECT * FROM rssfeed_channel",
						null);
				if (c == null || c.moveToFirst() == false)
					return;

				do {
					long id = c.getLong(0);

					// A new statement is compiled for each channel and closed right after its
					// count is read.
					final SQLiteStatement getCountStmt =
							db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id="
									+ String.valueOf(id));

					final long count = getCountStmt.simpleQueryForLong();
					getCountStmt.close();
					if (count > 200) {
						// Closes the previous channel's cursor before the variable is reused.
						if (deleteCursor != null) {
							deleteCursor.close();
							deleteCursor = null;
						}

						// In SQLite, LIMIT -1 means no limit, so OFFSET 100 selects every row
						// after the 100 newest.
						deleteCursor = db.rawQuery(
								"SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="
										+ String.valueOf(id)
										+ " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)",
								null);
						if (deleteCursor.moveToFirst()) {
							do {
								int index =
										deleteCursor.getColumnIndex("_data");
								// getColumnIndex returns -1 if the column is absent from the
								// result, so no file is looked up.
								if (index != -1) {
									String path = deleteCursor.getString(index);
									final File file = new File(path);
									if (file.exists()) {
										file.delete();
									}
								}
							} while (deleteCursor.moveToNext());
						}

						// delete everything except the first 100
						db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="
								+ String.valueOf(id)
								+ " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
					}
				} while (c.moveToNext());
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}

				if (deleteCursor != null) {
					deleteCursor.close();
					deleteCursor = null;
				}
			}
		}

		DatabaseHelper(Context context) {
			super(context, "rssfeed.db", null, DATABASE_VERSION);

			// Static, so each helper instance overwrites the value the provider reads.
			cacheDir = context.getExternalCacheDir();

			// getWritableDatabase opens, creating or upgrading, the database here, so trimming
			// runs each time a helper is built.
			trimOldEntries();
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			// create the tables
			db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");

			db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");
		}

		@Override
		public final void onUpgrade(
				SQLiteDatabase db,
				int oldVersion,
				int newVersion) {
			assert newVersion == DATABASE_VERSION;
			// Only an in-range upgrade to the current version migrates in place; anything else
			// drops both tables.
			if (newVersion == DATABASE_VERSION && oldVersion > 0
					&& oldVersion <= DATABASE_VERSION) {
				// Each case falls through into the next, so the steps run from oldVersion onward;
				// for example, version 2 adds guid and then last_update.
				switch (oldVersion) {
				// skip the break statements so that we do back to back version
				// upgrades
				case 1:
					try {
						// A failure such as the column already existing is ignored, so the
						// remaining steps still run.
						db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
					} catch (SQLException se) {
					}
					//$FALL-THROUGH$
				case 2:
					try {
						db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
					} catch (SQLException se) {
					}
					//$FALL-THROUGH$
				case 3:
					try {
						db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
					} catch (SQLException se) {
					}
					//$FALL-THROUGH$
				case 4:
					return;

				default:
					return;
				}
			} else {
				// Both tables and all cached thumbnails are removed before onCreate rebuilds the
				// schema, so every stored channel and entry is lost.
				db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
				db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
				deleteCachedFiles();
				onCreate(db);
			}
		}
	}

}
