/*
 * Drives InterstitialLoader with configs built by config(), recording its listener calls as
 * loaded, failed and shown in heard. Each test idles the main looper until the outcome arrives,
 * since loads and image fetches post back to it, while a LoopbackServer serves the promo image.
 * The tests cover the network waterfall, preloading, destroyAd, and the cross promo dialog's
 * locale choice, buttons, probability and image failure.
 */
package com.zaltano.musicstreamplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.InterstitialAd;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialLoaderTest {
	/**
	 * One set-up activity serves all loaders of a test; dialogs show on it, and started intents
	 * are read from its shadow.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Holds events in arrival order and is cleared before each scenario, because one test may run
	 * several.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final LoopbackServer server;
	private final String image;
	/**
	 * Saved so tearDown can restore the default that the locale test changes.
	 */
	private final Locale locale = Locale.getDefault();

	public InterstitialLoaderTest() throws Exception {
		server = new LoopbackServer();
		// Serves the promo bytes on a free port; image is the full URL including that port.
		image = server.serve("/promo.png", Files.readAllBytes(Paths.get("stubs/server/promo.png")));
	}

	@After
	public void tearDown() {
		server.stop();
		Locale.setDefault(locale);
	}

	/**
	 * The split "," makes interstitials and interstitialIds comma lists paired by position, so
	 * "unknown,mopub" with "x,id" gives mopub the id "id". Each locale entry's title and text end
	 * in its key, which shows which entry was picked.
	 */
	private JSONObject config(String interstitials, String ids, int probability, String imageUrl) throws JSONException {
		JSONObject promo = new JSONObject().put("prob", probability).put("size", 50);
		for (String key : new String[]{"fr_CA", "fr", "default"}) {
			promo.put(key, new JSONObject().put("title", "Title " + key).put("text", "Text " + key)
					.put("link", "market://details?id=com.example.radio").put("image", imageUrl));
		}
		return new JSONObject().put("split", ",").put("interstitials", interstitials)
				.put("interstitialIds", ids).put("cross", new JSONObject().put("interstitial", promo));
	}

	private InterstitialLoader loader(JSONObject config) {
		InterstitialLoader loader = new InterstitialLoader(activity).configure(config);
		loader.setListener(new InterstitialLoader.InterstitialCallback() {
			@Override
			public void onAdLoaded() {
				heard.add("loaded");
			}

			@Override
			public void onAdFailed() {
				heard.add("failed");
			}

			@Override
			public void onAdShown() {
				heard.add("shown");
			}
		});
		return loader;
	}

	/**
	 * Runs a full load and show at probability 100, returning the heard field itself once a show
	 * or failure is heard or ten seconds pass.
	 */
	private List<String> waterfall(String interstitials, String ids) throws Exception {
		heard.clear();
		loader(config(interstitials, ids, 100, image)).startLoading();
		LoopbackServer.idleMainLooperUntil(() -> heard.contains("shown") || heard.contains("failed"));
		return heard;
	}

	/**
	 * Tests reset ShadowAlertDialog between uses so that an older dialog is not returned here.
	 */
	private AlertDialog waitForDialog() throws Exception {
		LoopbackServer.idleMainLooperUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void waterfallFallsThroughToTheFirstNetworkThatLoadsAndShowsIt() throws Exception {
		// Each network follows a name with no network given "x", and gets the non-empty "id",
		// which the Facebook and Appnext interstitials need to load.
		for (String network : new String[]{"mopub", "facebook", "appnext", "amazon", "admob", "appbrain"}) {
			assertEquals(network, Arrays.asList("loaded", "shown"), waterfall("unknown," + network, "x,id"));
		}
	}

	@Test
	public void reportsFailureWhenEveryNetworkFailsOrTheListsDoNotMatch() throws Exception {
		// Six names and six ids, all ids but the last empty, with the sixth name naming no
		// network.
		assertEquals(Arrays.asList("failed"), waterfall("mopub,facebook,appnext,amazon,admob,unknown", ",,,,,x"));
		assertEquals(Arrays.asList("failed"), waterfall("mopub,facebook", "a"));

		heard.clear();
		// With an empty config the failure is heard before any looper idling.
		loader(new JSONObject()).startLoading();
		assertEquals(Arrays.asList("failed"), heard);
	}

	@Test
	public void destroyAdDestroysALoadedMoPubOrFacebookAd() throws Exception {
		// The loaded network's SDK object sits in the private currentAd field, read here by
		// reflection.
		Field currentAd = InterstitialLoader.class.getDeclaredField("currentAd");
		currentAd.setAccessible(true);
		InterstitialLoader loader = loader(config("mopub", "id", 0, image));
		// Loads without showing at probability 0, and one idle runs the posted load callback.
		loader.startLoading(false);
		shadowOf(Looper.getMainLooper()).idle();
		MoPubInterstitial moPub = (MoPubInterstitial) currentAd.get(loader);
		assertTrue(moPub.isReady());
		loader.destroyAd();
		assertFalse(moPub.isReady());

		loader = loader(config("facebook", "id", 0, image));
		loader.startLoading(false);
		shadowOf(Looper.getMainLooper()).idle();
		InterstitialAd facebook = (InterstitialAd) currentAd.get(loader);
		assertTrue(facebook.isAdLoaded());
		loader.destroyAd();
		assertFalse(facebook.isAdLoaded());
	}

	@Test
	public void preloadingShowsNoAdWhenTheFirstNetworkFails() throws Exception {
		heard.clear();
		// Mopub gets an empty id and facebook gets "id", so loading falls through to facebook; the
		// extra idle lets any show surface before only loaded is asserted.
		loader(config("mopub,facebook", ",id", 0, image)).startLoading(false);
		LoopbackServer.idleMainLooperUntil(() -> heard.contains("loaded"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("loaded"), heard);
	}

	@Test
	public void showCrossShowsTheLoadedPromoAgain() throws Exception {
		// The second showCross shows again, and its dialog holds three views: image, title and
		// text.
		InterstitialLoader loader = loader(config("cross", "c", 0, image));
		loader.showCross();
		waitForDialog().dismiss();
		ShadowAlertDialog.reset();
		loader.showCross();
		assertEquals(3, ((LinearLayout) shadowOf(waitForDialog()).getView()).getChildCount());
	}

	@Test
	public void showCrossShowsThePromoPickedForTheLocale() throws Exception {
		// Each pair is a default locale and the key expected: fr_CA matches exactly, fr_FR falls
		// back to fr, and en_US falls back to default.
		String[][] picks = {{"fr_CA", "fr_CA"}, {"fr_FR", "fr"}, {"en_US", "default"}};
		for (String[] pick : picks) {
			String[] parts = pick[0].split("_");
			Locale.setDefault(new Locale(parts[0], parts[1]));
			heard.clear();
			loader(config("cross", "c", 0, image)).showCross();
			AlertDialog dialog = waitForDialog();
			LinearLayout content = (LinearLayout) shadowOf(dialog).getView();
			ImageView imageView = (ImageView) content.getChildAt(0);
			assertNotNull(imageView.getDrawable());
			assertEquals(160, imageView.getLayoutParams().height);
			assertEquals("Title " + pick[1], ((TextView) content.getChildAt(1)).getText().toString());
			assertEquals("Text " + pick[1], ((TextView) content.getChildAt(2)).getText().toString());
			assertEquals(Arrays.asList("loaded", "shown"), heard);
			dialog.dismiss();
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void okOpensTheLinkOrFallsBackToTheWebStoreAndCancelCloses() throws Exception {
		// The promo link uses market:, which nothing resolves here, and checkActivities(true)
		// makes starting such an intent throw, so OK must fall back to this web address that the
		// registered browser resolves.
		String webLink = "http://play.google.com/store/apps/details?id=com.example.radio";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = shadowOf(activity.getPackageManager())
				.addActivityIfNotPresent(new android.content.ComponentName("com.example.browser", "Browser"));
		shadowOf(activity.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)), browser);
		shadowOf(activity.getApplication()).checkActivities(true);

		loader(config("cross", "c", 0, image)).showCross();
		AlertDialog dialog = waitForDialog();
		// Cancel closes the dialog and starts nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ShadowAlertDialog.reset();
		loader(config("cross", "c", 0, image)).showCross();
		dialog = waitForDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(Uri.parse(webLink), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void crossInTheWaterfallShowsByItsProbabilityUnlessItIsLast() throws Exception {
		heard.clear();
		// At probability 0 a cross entry that is not last is passed over and unknown fails, before
		// any idling.
		loader(config("cross,unknown", "c,x", 0, image)).startLoading();
		assertEquals(Arrays.asList("failed"), heard);

		heard.clear();
		// As the last entry, cross shows even at probability 0.
		loader(config("cross", "c", 0, image)).startLoading();
		assertNotNull(waitForDialog());
		assertEquals(Arrays.asList("loaded", "shown"), heard);

		ShadowAlertDialog.reset();
		heard.clear();
		// At probability 100 cross shows though an entry follows it.
		loader(config("cross,unknown", "c,x", 100, image)).startLoading();
		assertNotNull(waitForDialog());
		assertEquals(Arrays.asList("loaded", "shown"), heard);
	}

	@Test
	public void aPromoImageThatCannotBeLoadedFails() throws Exception {
		// No path serves missing.png, so the server answers 404 and the promo fails.
		String missing = image.replace("promo.png", "missing.png");
		heard.clear();
		loader(config("cross", "c", 0, missing)).showCross();
		LoopbackServer.idleMainLooperUntil(() -> !heard.isEmpty());
		assertEquals(Arrays.asList("failed"), heard);

		// With the served image, cross ahead of appbrain loads and shows; only the first two
		// events are compared.
		assertEquals(Arrays.asList("loaded", "shown"), waterfall("cross,appbrain", "c,a").subList(0, 2));
	}
}
