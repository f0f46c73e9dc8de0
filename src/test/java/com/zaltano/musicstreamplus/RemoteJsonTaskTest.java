/*
 * Tests RemoteJsonTask against a LoopbackServer and Robolectric shadows: a JSON array fetch with
 * its callback on the main thread, and null results for a non-array body and a 404. It also covers
 * blocking fetchAndWait when the fetch ends first, and the lookup order of the locale and country
 * helpers, with the country taken from the SIM, the network or the last location.
 */
package com.zaltano.musicstreamplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RemoteJsonTaskTest {
	private final LoopbackServer server;
	/**
	 * Restored in tearDown, since two tests change the default locale.
	 */
	private final Locale locale = Locale.getDefault();

	public RemoteJsonTaskTest() throws Exception {
		server = new LoopbackServer();
	}

	@After
	public void tearDown() {
		server.stop();
		Locale.setDefault(locale);
	}

	/** Fetches and returns once the callback has run, on the main thread. */
	private RemoteJsonTask fetch(String url) throws Exception {
		// Counts only calls made on the main thread, so a call from the background thread leaves
		// it at 0 and fails the check below.
		AtomicInteger calledOnMainThread = new AtomicInteger();
		RemoteJsonTask task = new RemoteJsonTask();
		// With false, fetchAndWait returns at once, and the loop below runs the looper so the
		// posted callback can run.
		task.fetchAndWait(new URL(url), () -> {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				calledOnMainThread.incrementAndGet();
			}
		}, false);
		LoopbackServer.idleMainLooperUntil(() -> calledOnMainThread.get() > 0);
		assertEquals(1, calledOnMainThread.get());
		return task;
	}

	@Test
	public void fetchesAJsonArrayAndCallsBackOnTheMainThread() throws Exception {
		// The body [{"split":" "},2] parses to two elements, the first an object whose split is a
		// single space.
		RemoteJsonTask task = fetch(server.serve("/config.json", "[{\"split\":\" \"},2]".getBytes()));
		assertEquals(2, task.getJsonResult().length());
		assertEquals(" ", task.getJsonResult().getJSONObject(0).getString("split"));
	}

	@Test
	public void aBodyThatIsNoJsonArrayLeavesNoResultAndStillCallsBack() throws Exception {
		// An object body and a 404 both leave the result null, yet the callback still runs, as
		// fetch asserts.
		String url = server.serve("/object.json", "{\"a\":1}".getBytes());
		assertNull(fetch(url).getJsonResult());
		assertNull(fetch(url.replace("object", "missing")).getJsonResult());
	}

	@Test
	public void fetchAndWaitReturnsWhenTheFetchEndedBeforeItWaits() throws Exception {
		// Runs the background work inline, so the fetch has ended before fetchAndWait with true
		// starts waiting; if the wait missed that end, caller would stay blocked and the join
		// would time out.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RemoteJsonTask task = new RemoteJsonTask();
		URL url = new URL(server.serve("/config.json", "[1]".getBytes()));
		Thread caller = new Thread(() -> task.fetchAndWait(url, null, true));
		// A daemon thread left stuck waiting does not keep the test JVM alive.
		caller.setDaemon(true);
		caller.start();
		caller.join(5000);
		assertFalse(caller.isAlive());
		assertEquals(1, task.getJsonResult().length());
	}

	@Test
	public void picksByFullLocaleThenLanguageThenDefault() throws Exception {
		// Keys are tried in the order fr_CA, fr, default, and with none left the result is the
		// empty string.
		Locale.setDefault(Locale.CANADA_FRENCH);
		JSONObject json = new JSONObject("{\"fr_CA\":\"québécois\",\"fr\":\"français\",\"default\":\"english\"}");
		assertEquals("québécois", RemoteJsonTask.getLocalizedString(json));
		json.remove("fr_CA");
		assertEquals("français", RemoteJsonTask.getLocalizedString(json));
		json.remove("fr");
		assertEquals("english", RemoteJsonTask.getLocalizedString(json));
		json.remove("default");
		assertEquals("", RemoteJsonTask.getLocalizedString(json));
	}

	@Test
	@Config(shadows = ShadowFrenchGeocoder.class)
	public void findsTheCountryFromTheSimTheNetworkOrTheLastLocation() {
		Application context = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("DE");
		// The SIM country comes first and is lowercased, so DE gives de.
		assertEquals("de", RemoteJsonTask.getCountryCode(context));

		// With no SIM country the network country is used for a GSM phone, AT giving at, but not
		// for CDMA, which without location permission yet gives null.
		shadowOf(telephony).setSimCountryIso("");
		shadowOf(telephony).setNetworkCountryIso("AT");
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals("at", RemoteJsonTask.getCountryCode(context));
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertNull(RemoteJsonTask.getCountryCode(context));

		// With both location permissions and a last network location, the country comes from the
		// Geocoder, here FR whatever the coordinates, giving fr.
		shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(48.85);
		location.setLongitude(2.35);
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		assertEquals("fr", RemoteJsonTask.getCountryCode(context));
	}

	/** Robolectric's own Geocoder shadow is set per instance, and the app makes its own. */
	@Implements(Geocoder.class)
	public static class ShadowFrenchGeocoder {
		/**
		 * Answers every lookup with one French address, ignoring its arguments.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.FRANCE);
			address.setCountryCode("FR");
			return Collections.singletonList(address);
		}
	}

	@Test
	public void picksByCountryAndLocaleThenCountryThenDefault() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// With country ch and locale de_CH, the keys tried are ch_de_CH, ch_de, ch, then default.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ch");
		Locale.setDefault(new Locale("de", "CH"));
		JSONObject json = new JSONObject(
				"{\"ch_de_CH\":\"Grüezi\",\"ch_de\":\"Hallo\",\"ch\":\"Salü\",\"default\":\"Hello\"}");
		assertEquals("Grüezi", RemoteJsonTask.getLocalizedCountryString(json, context));
		json.remove("ch_de_CH");
		assertEquals("Hallo", RemoteJsonTask.getLocalizedCountryString(json, context));
		json.remove("ch_de");
		assertEquals("Salü", RemoteJsonTask.getLocalizedCountryString(json, context));
		json.remove("ch");
		assertEquals("Hello", RemoteJsonTask.getLocalizedCountryString(json, context));
	}
}
