/*
 * Shows the saved favorites as a scrolling list of title rows. It then fetches a JSON array from
 * the config_url resource with RemoteJsonTask and, once the fetch ends, hands the array's first
 * object to an InterstitialLoader that starts loading. The loader is kept in a field so onDestroy
 * can release its ad, and it stays null when no usable config arrives.
 */
package com.zaltano.musicstreamplus;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private static String videoExtra = null;
	private InterstitialLoader interstitialLoader = null;

	public static class Video {
		public final String videoId;
		public final String title;
		public final String description;
		public final String duration;
		public final String thumburl;
		public final String extra;

		public Video(String videoId, String title, String description, String duration, String thumburl, String extra) {
			this.videoId = videoId;
			this.title = title;
			this.description = description;
			this.duration = duration;
			this.thumburl = thumburl;
			this.extra = extra;
		}

		/**
		 * Maps five fields to column names for FavoritesDb; extra is not written.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("videoId", videoId);
			values.put("title", title);
			values.put("description", description);
			values.put("duration", duration);
			values.put("thumburl", thumburl);
			return values;
		}
	}

	public static String getVideoExtra() {
		return videoExtra;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout favoritesList = new LinearLayout(this);
		favoritesList.setOrientation(LinearLayout.VERTICAL);
		for (Video video : new FavoritesDb(this).getFavorites()) {
			TextView row = new TextView(this);
			row.setText(video.title);
			favoritesList.addView(row);
		}
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(favoritesList);
		setContentView(scrollView);

		final RemoteJsonTask configTask = new RemoteJsonTask();
		try {
			// Passing false lets onCreate return before the fetch ends; onFetchDone runs later on
			// the main thread, as RemoteJsonTaskTest checks.
			configTask.fetchAndWait(new URL(getString(R.string.config_url)), new RemoteJsonTask.FetchCallback() {
				@Override
				public void onFetchDone() {
					JSONArray result = configTask.getJsonResult();
					// The result is null when the body was no JSON array or the fetch failed, and
					// optJSONObject(0) is null when the first element is missing or no object,
					// e.g. for [2]; either way no loader is made.
					JSONObject config = (result != null) ? result.optJSONObject(0) : null;
					if (config != null) {
						interstitialLoader = new InterstitialLoader(MainActivity.this).configure(config);
						interstitialLoader.startLoading();
					}
				}
			}, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (interstitialLoader != null) {
			interstitialLoader.destroyAd();
		}
		super.onDestroy();
	}
}
