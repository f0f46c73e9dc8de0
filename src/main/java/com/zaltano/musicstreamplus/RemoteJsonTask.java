/*
 * Downloads a JSON array from a URL on an AsyncTask and lets the caller either block until it is
 * parsed or be called back on the UI thread. fetchAndWait starts the task. doInBackground reads
 * the body, parses it into jsonResult, and sets fetchDone under lock with notifyAll, which wakes a
 * waiting caller; onPostExecute then runs the callback. Static helpers pick a string from a JSON
 * object by country code, locale or language, falling back to a "default" key.
 */
package com.zaltano.musicstreamplus;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteJsonTask extends AsyncTask {
	private JSONArray jsonResult = null;
	private FetchCallback callback = null;
	private final Object lock = new Object();
	/**
	 * Guarded by lock and set once the fetch ends, whether or not it succeeded, so a waiter is
	 * woken even after a failed download.
	 */
	private boolean fetchDone = false;

	public interface FetchCallback {
		public void onFetchDone();
	}

	private RemoteJsonTask setCallback(
			FetchCallback callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * Tries the last known GPS location, then the network location, reverse-geocoded to a country.
	 * Next it tries the SIM country and, except on CDMA phones, the network country. Returns a
	 * lower-case two-letter code or null, and swallows exceptions such as a missing location
	 * permission so each step falls through to the next.
	 */
	public static String getCountryCode(Context context) {
		try {
			LocationManager manager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			if (manager != null) {
				Location location = manager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = manager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (location != null) {
					Geocoder geoCoder = new Geocoder(context, Locale
							.getDefault());
					try {
						List<Address> addresses = geoCoder.getFromLocation(location
								.getLatitude(), location.getLongitude(), 1);
						if (addresses != null && !addresses.isEmpty()) {
							return addresses.get(0).getCountryCode()
									.toLowerCase(Locale.US);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String countryId = telephonyManager.getSimCountryIso();
			if (countryId != null && countryId.length() == 2)
				return countryId.toLowerCase(Locale.US);
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				return null;
			} else {
				countryId = telephonyManager.getNetworkCountryIso();
				if (countryId != null && countryId.length() == 2) {
					return countryId.toLowerCase(Locale.US);
				}
			}

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Lines are joined without separators, so the text has no line breaks. Returns null on any
	 * error.
	 */
	private String readUrl(URL url) {
		String content = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					url.openStream()))) {
			StringBuffer strBuffer = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			content = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return content;
	}

	/**
	 * Falls back from the full locale (en_US) to the language (en) to "default", and returns an
	 * empty string if none is present.
	 */
	public static String getLocalizedString(JSONObject json) {
		String result = "";
		try {
			result = json.getString(Locale.getDefault().toString());
		} catch (Exception e) {
			try {
				result = json.getString(Locale.getDefault().getLanguage());
			} catch (Exception e2) {
				try {
					result = json.getString("default");
				} catch (Exception e3) {
				}
			}
		}
		return result;
	}

	/**
	 * A null country code makes the first lookup throw, so "default" is used.
	 */
	public static String getLocalizedStringForCountry(JSONObject json,
													  Context context) {
		String result = "";
		try {
			result = json.getString(getCountryCode(context));
		} catch (Exception e) {
			try {
				result = json.getString("default");
			} catch (Exception e2) {
			}
		}
		return result;
	}

	private synchronized void setJsonResult(JSONArray jsonResult) {
		this.jsonResult = jsonResult;
	}

	private FetchCallback getCallback() {
		return callback;
	}

	/**
	 * Tries the most specific key first. Example: country us with locale en_US tries us_en_US,
	 * then us_en, then us, then the locale-only lookup. With a null country the keys become
	 * null_en_US and so on.
	 */
	public static String getLocalizedCountryString(JSONObject json,
												   Context context) {
		String result = "";
		String countryCode = getCountryCode(context);
		try {
			result = json.getString(countryCode + "_"
					+ Locale.getDefault().toString());
		} catch (Exception e) {
			try {
				result = json.getString(countryCode + "_"
						+ Locale.getDefault().getLanguage());
			} catch (Exception e2) {
				try {
					result = json.getString(countryCode);
				} catch (Exception e3) {
					try {
						result = getLocalizedString(json);
					} catch (Exception e4) {
						try {
							result = json.getString("default");
						} catch (Exception e5) {
						}
					}
				}
			}
		}
		return result;
	}

	private Object getLock() {
		return lock;
	}

	/**
	 * A null or non-array body leaves jsonResult null. In either case fetchDone is set and waiters
	 * are woken, and the raw text is returned for onPostExecute.
	 */
	protected String fetchJson(URL... urls) {
		String result = readUrl(urls[0]);
		try {
			setJsonResult(new JSONArray(result));
		} catch (Exception e) {
			e.printStackTrace();
			setJsonResult(null);
		}
		try {
			synchronized (getLock()) {
				fetchDone = true;
				getLock().notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public JSONArray getJsonResult() {
		return jsonResult;
	}

	/**
	 * Called from onPostExecute, so the callback runs on the UI thread.
	 */
	protected void notifyResult(String result) {
		super.onPostExecute(result);
		if (getCallback() != null) {
			getCallback().onFetchDone();
		}
	}

	/**
	 * An AsyncTask can be executed only once, so each fetch needs a new instance. With wait set to
	 * true, the calling thread blocks until doInBackground finishes. The callback still runs
	 * later, through onPostExecute.
	 */
	public void fetchAndWait(URL url, FetchCallback callback, boolean wait) {
		setCallback(callback);
		execute(new URL[]{url});
		if (wait) {
			try {
				synchronized (getLock()) {
					// The loop checks fetchDone again, which covers spurious wakeups and a fetch
					// that finished before wait was reached.
					while (!fetchDone) {
						getLock().wait();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected Object doInBackground(Object[] params) {
		// params is the URL array passed to execute by fetchAndWait.
		return fetchJson((URL[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyResult((String) result);
	}
}
