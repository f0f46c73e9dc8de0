/*
 * Exercises FavoritesDb on Robolectric's application context. Two inserts read back in insertion
 * order with all five fields, and a delete by videoId removes one. A second insert of an already
 * saved id must throw and leave the row count unchanged.
 */
package com.zaltano.musicstreamplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesDbTest {
	@Test
	public void savesListsAndDeletesFavorites() {
		// Each test sees an empty database, as the exact counts assume.
		FavoritesDb db = new FavoritesDb(RuntimeEnvironment.getApplication());
		db.insertFavorite(new MainActivity.Video("v1", "First", "One", "3:10", "http://localhost/1.png", null));
		db.insertFavorite(new MainActivity.Video("v2", "Second", "Two", "4:20", "http://localhost/2.png", null));

		List<MainActivity.Video> videos = db.getFavorites();
		assertEquals(2, videos.size());
		MainActivity.Video first = videos.get(0);
		assertEquals("v1 First One 3:10 http://localhost/1.png", first.videoId + " " + first.title + " "
				+ first.description + " " + first.duration + " " + first.thumburl);
		assertEquals("Second", videos.get(1).title);

		// deleteFavorite returns the number of rows removed, here 1 for one matching id.
		assertEquals(1, db.deleteFavorite("v1"));
		videos = db.getFavorites();
		assertEquals(1, videos.size());
		assertEquals("v2", videos.get(0).videoId);
	}

	@Test
	public void refusesAVideoIdThatIsSavedAlready() {
		FavoritesDb db = new FavoritesDb(RuntimeEnvironment.getApplication());
		db.insertFavorite(new MainActivity.Video("v1", "First", null, null, null, null));
		try {
			db.insertFavorite(new MainActivity.Video("v1", "Again", null, null, null, null));
			fail("a second video with the same id was saved");
		} catch (SQLiteConstraintException e) {
			// The refused insert added nothing, so one row remains.
			assertEquals(1, db.getFavorites().size());
		}
	}
}
