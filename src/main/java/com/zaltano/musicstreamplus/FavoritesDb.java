package com.zaltano.musicstreamplus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDb extends SQLiteOpenHelper {
	public FavoritesDb(Context context) {
		super(context, "videos_db", null, 2);
	}

	public int deleteFavorite(String videoId) {
		return getWritableDatabase().delete("favorites", "videoId = ?",
				new String[]{videoId});
	}

	public long insertFavorite(MainActivity.Video video) {
		return getWritableDatabase().insertOrThrow("favorites", null,
				video.toContentValues());
	}

	public List<MainActivity.Video> getFavorites() {
		// read data
		Cursor c = getReadableDatabase().query(
				"favorites", // The table to
				// query
				null, // The array of
				// columns to return
				// (pass null to get
				// all)
				null, // The columns for the
				// WHERE clause
				null, // The values for the
				// WHERE clause
				null, // don't group the rows
				null, // don't filter by row
				// groups
				null // The sort order
		);
		List<MainActivity.Video> videos = new ArrayList<MainActivity.Video>();
		while (c.moveToNext()) {
			videos.add(new MainActivity.Video(c.getString(c.getColumnIndex("videoId")), c
					.getString(c.getColumnIndex("title")), c.getString(c
					.getColumnIndex("description")), c.getString(c
					.getColumnIndex("duration")), c.getString(c
					.getColumnIndex("thumburl")), MainActivity.getVideoExtra()));
		}
		c.close();
		return videos;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE favorites (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "videoId TEXT NOT NULL," + "title TEXT NOT NULL,"
				+ "description TEXT," + "duration TEXT," + "thumburl TEXT,"
				+ "UNIQUE (videoId))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
