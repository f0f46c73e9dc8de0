/*
 * Runs MainActivity end to end after saving two favorites before each test. One test starts
 * Python's http.server in stubs/server on the port of config_url and waits until it accepts
 * connections. It then launches the activity and checks both the favorites list and the promo
 * dialog built from the served config. The other test checks that the favorites still show with no
 * server.
 */
package com.zaltano.musicstreamplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as its host does; with the server of stubs/server/ up it prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The database starts empty for each test, or the second insert of v1 would throw.
	 */
	@Before
	public void saveTwoFavorites() {
		FavoritesDb db = new FavoritesDb(RuntimeEnvironment.getApplication());
		db.insertFavorite(new MainActivity.Video("v1", "Morning Jazz", "", "3:10", "", null));
		db.insertFavorite(new MainActivity.Video("v2", "Evening Rock", "", "4:20", "", null));
	}

	private static List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) {
				texts.add(((TextView) group.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * MainActivity's content is a ScrollView whose only child is the LinearLayout of title rows.
	 */
	private static List<String> favoritesOnScreen(MainActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return texts((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
	}

	@Test
	public void startsWithTheFavoritesAndTheInterstitialsOfTheServedConfig() throws Exception {
		// The server listens on the very port the app fetches from.
		int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.config_url)).getPort();
		Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1")
				.directory(new File("stubs/server")).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// Polls with a plain socket connect until the server listens, for at most ten seconds.
			LoopbackServer.idleMainLooperUntil(() -> {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			// The dialog appears once the config has been fetched and the loader has shown its
			// promo.
			LoopbackServer.idleMainLooperUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ViewGroup promo = (ViewGroup) shadowOf(dialog).getView();
			Drawable image = ((ImageView) promo.getChildAt(0)).getDrawable();
			System.out.println("Favorites: " + favoritesOnScreen(controller.get()));
			System.out.println("Interstitial dialog: " + texts(promo) + ", image "
					+ image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());

			assertEquals("[Morning Jazz, Evening Rock]", favoritesOnScreen(controller.get()).toString());
			// texts skips the image view, leaving the promo's title and text.
			assertEquals("[Radio Player, Stations from everywhere]", texts(promo).toString());
			// Runs onDestroy, which destroys the loader's ad.
			controller.destroy();
		} finally {
			// Placed in finally so the Python process stops even when an assertion fails.
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void opensWithTheFavoritesWhenTheConfigServerIsDown() {
		// The list is built before the fetch starts, so it shows without any config.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("[Morning Jazz, Evening Rock]", favoritesOnScreen(activity).toString());
	}
}
