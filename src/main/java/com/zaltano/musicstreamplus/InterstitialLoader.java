/*
 * Runs an interstitial ad waterfall. configure reads a list of network names and a matching list
 * of ids from JSON, and startLoading tries the entry at index. Whenever a network reports a load
 * error, loadNext moves on to the next entry. Each network branch forwards load and show events to
 * one InterstitialCallback and shows the ad as soon as it loads if show (or pendingShow) is set.
 * The "cross" entry uses the nested CrossPromo, which builds a dialog from localized JSON fields
 * and downloads its image in the background before it reports loaded or failed. index only ever
 * grows, so a loader walks its list once; without configure, startLoading just reports onAdFailed.
 */
package com.zaltano.musicstreamplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class InterstitialLoader {
	private final Activity activity;
	/**
	 * Position of the network being tried in both interstitials and interstitialIds. Only loadNext
	 * advances it and nothing resets it. destroyAd also reads it to decide how to cast currentAd.
	 */
	private int index = 0;
	private String[] interstitials = null;
	private String[] interstitialIds = null;
	/**
	 * SDK object last created by loadNetworkAd, kept for destroyAd. It is set to null for appbrain
	 * and unknown names, and left unchanged by the cross branch.
	 */
	private Object currentAd = null;
	private CrossPromo crossPromo = null;
	/**
	 * loadNetworkAd copies this into its local show when the call starts, so listeners of an ad
	 * already loading keep the value they started with.
	 */
	private boolean autoShow = true;
	/**
	 * Checked alongside show in most load callbacks and cleared once an ad is shown.
	 */
	private boolean pendingShow = false;
	private InterstitialCallback listener = null;

	/**
	 * House promotion drawn from a JSON config. configure parses the fields, initViews creates the
	 * views and starts the image download, and show puts them in an AlertDialog. Its listener gets
	 * onAdLoaded once the image arrives, or onAdFailed when there is no image URL or the download
	 * fails.
	 */
	private class CrossPromo {
		private String description = "";
		private String title = "";
		private String imageUrl = null;
		private String linkUrl = null;
		/**
		 * Image size as a percentage of the shorter screen side. A negative value (the -1 default)
		 * means wrap content, and 0 leaves the image out of the dialog.
		 */
		private int sizePercent = -1;
		private TextView descriptionView = null;
		private TextView titleView = null;
		private PromoImageView imageView = null;
		private AlertDialog dialog = null;
		private boolean imageLoaded = false;
		private JSONObject config = null;
		/**
		 * Compared with Random.nextInt(100), so 30 shows the promo on about 30 of 100 tries and 0
		 * never does, unless cross is the last network.
		 */
		private int probability = 0;
		InterstitialCallback listener = null;
		private final Activity activity;

		public CrossPromo(Activity activity) {
			this.activity = activity;
		}

		private void openUrl(String link) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				activity.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// Fall back to the web version of a Play Store link
				if (link.startsWith("market://details?id=")) {
					link = link.replace("market://details?id=",
							"http://play.google.com/store/apps/details?id=");
				}
				try {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(link));
					activity.startActivity(i);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private class PromoImageView extends ImageView {

			public PromoImageView(Context context) {
				super(context);
			}

			/**
			 * The download runs off the UI thread, and its result comes back in onPostExecute.
			 */
			public void loadImage(String url) {
				new ImageLoadTask().execute(url);
			}

			private class ImageLoadTask extends AsyncTask<String, Void, Drawable> {

				/**
				 * try-with-resources closes the connection stream even if decoding throws; a
				 * stream that can't be decoded gives null, which counts as a failure.
				 */
				private Drawable downloadDrawable(String url) throws IOException {
					try (InputStream in = new URL(url).openStream()) {
						return Drawable.createFromStream(in, "");
					}
				}

				@Override
				protected Drawable doInBackground(String... params) {
					// Any network or decode error leaves null, which onPostExecute reports as
					// onAdFailed.
					Drawable result = null;
					try {
						result = downloadDrawable(params[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

				/**
				 * Runs on the UI thread, so the drawable can be set here. The loaded flag is set
				 * before onAdLoaded, so a listener that checks isImageLoaded or calls show already
				 * sees true.
				 */
				protected void onPostExecute(Drawable result) {
					if (result != null) {
						setImageDrawable(result);
						setImageLoaded(true);
						if (listener != null) {
							listener.onAdLoaded();
						}
					} else {
						if (listener != null) {
							listener.onAdFailed();
						}
					}
				}
			}

		}

		private synchronized void setImageLoaded(boolean imageLoaded) {
			this.imageLoaded = imageLoaded;
		}

		/**
		 * Looks up a child object by full locale (such as en_US), then by language (en), then by
		 * "default". Returns null if none exist, including when container is null.
		 */
		private JSONObject pickLocalized(JSONObject container) {
			JSONObject result = null;
			try {
				result = container.getJSONObject(Locale.getDefault().toString());
			} catch (Exception e) {
				e.printStackTrace();
				try {
					result = container.getJSONObject(Locale.getDefault()
							.getLanguage());
				} catch (Exception e2) {
					e2.printStackTrace();
					try {
						result = container.getJSONObject("default");
					} catch (Exception e3) {
						e3.printStackTrace();
					}
				}
			}
			return result;
		}

		/**
		 * Reads prob and size from config.interstitial, and the text fields from its localized
		 * child. Each read fails on its own: a missing prob leaves probability at 0 and a missing
		 * size leaves -1. The four strings share one try, so a missing title leaves all four at
		 * their defaults, while a missing link keeps title and text but not image.
		 */
		private void parseConfig() {
			JSONObject root = null;
			JSONObject el = null;
			try {
				root = config.getJSONObject("interstitial");
				el = pickLocalized(root);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				probability = root.getInt("prob");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				sizePercent = root.getInt("size");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (el != null) {
				try {
					title = el.getString("title");
					description = el.getString("text");
					linkUrl = el.getString("link");
					imageUrl = el.getString("image");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Recreates all three views and clears imageLoaded on each call, so any earlier image is
		 * dropped. Without an image URL the listener gets onAdFailed at once; otherwise the result
		 * comes later from the download.
		 */
		private void initViews() {
			setImageLoaded(false);
			titleView = new TextView(activity);
			titleView.setGravity(Gravity.CENTER);
			// The overload that takes a Context is used below API 23 (M), where the
			// single-argument version is not available.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			} else {
				titleView.setTextAppearance(android.R.style.TextAppearance_Large);
			}
			descriptionView = new TextView(activity);
			descriptionView.setGravity(Gravity.CENTER);
			imageView = new PromoImageView(activity);
			if (imageUrl != null && !imageUrl.isEmpty()) {
				imageView.loadImage(imageUrl);
			} else if (listener != null) {
				listener.onAdFailed();
			}
		}

		/**
		 * Parses the config right away; views are built only later, by initViews.
		 */
		public CrossPromo configure(JSONObject config) {
			this.config = config;
			parseConfig();
			return this;
		}

		protected void setListener(InterstitialCallback listener) {
			this.listener = listener;
		}

		protected boolean isImageLoaded() {
			return imageLoaded;
		}

		public int getProbability() {
			return probability;
		}

		/**
		 * Expects initViews to have run, because titleView and descriptionView are used without
		 * null checks.
		 */
		protected void show() {
			// Detaches the views from an earlier dialog's layout first, because adding a view that
			// already has a parent throws IllegalStateException.
			for (View view : new View[]{imageView, titleView, descriptionView}) {
				if (view != null && view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
			}
			LinearLayout alertLayout = new LinearLayout(activity);
			alertLayout.setOrientation(LinearLayout.VERTICAL);
			alertLayout.setGravity(Gravity.CENTER);
			if (imageView != null && sizePercent != 0) {
				// 320 px is kept if the display size can't be read.
				int size = 320;
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						Point deviceSize = new Point();
						activity.getWindowManager().getDefaultDisplay().getSize(deviceSize);
						size = Math.min(deviceSize.x, deviceSize.y);
					} else {
						size = Math.min(activity.getWindowManager()
								.getDefaultDisplay().getWidth(),
								activity.getWindowManager().getDefaultDisplay()
										.getHeight());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Example: a 1080x1920 display gives 1080, and sizePercent 50 turns that into 540
				// px.
				if (sizePercent > 0) {
					size = (int) (size * (sizePercent / 100.0f));
				}
				// In portrait the image spans the width and size sets its height; in landscape
				// size sets the width and the height fills the layout.
				LinearLayout.LayoutParams params = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						(sizePercent > 0) ? size : LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(
						(sizePercent > 0) ? size : LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT);
				imageView.setLayoutParams(params);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only acts when a link is configured; a tap without one leaves the dialog
						// open.
						if (linkUrl != null && !linkUrl.isEmpty()) {
							openUrl(linkUrl);
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					}
				});
				alertLayout.addView(imageView);
			}
			if (title != null && !title.isEmpty()) {
				titleView.setText(title);
				alertLayout.addView(titleView);
			}
			if (description != null && !description.isEmpty()) {
				descriptionView.setText(description);
				alertLayout.addView(descriptionView);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			builder.setView(alertLayout);
			// Not cancelable, so only OK, Cancel or a tap on an image with a link closes it.
			builder.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (linkUrl != null && !linkUrl.isEmpty()) {
								openUrl(linkUrl);
							}
							dialog.cancel();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			dialog.show();
			// onAdShown is reported right after dialog.show(), not from a later view event.
			if (listener != null) {
				listener.onAdShown();
			}
		}
	}

	/**
	 * Used both by outside callers and by CrossPromo, which reports back through it into
	 * loadNetworkAd's handlers.
	 */
	public interface InterstitialCallback {
		public void onAdLoaded();

		public void onAdFailed();

		public void onAdShown();
	}

	/**
	 * Creates and loads one ad for the given network name and id. Every SDK error callback calls
	 * loadNext, and a name the switch doesn't know also goes straight to loadNext.
	 */
	private void loadNetworkAd(String network, String id) {
		// Listeners fire later and read this copy, not the field.
		boolean show = autoShow;
		switch (network) {
			case "mopub": {
				final MoPubInterstitial mpInterstitial = new MoPubInterstitial(activity, id);
				mpInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
					@Override
					public void onInterstitialLoaded(MoPubInterstitial interstitial) {
						if (listener != null) {
							listener.onAdLoaded();
						}
						// Shows only after isReady confirms the ad and a show was requested.
						if (interstitial.isReady() && (show || pendingShow)) {
							interstitial.show();
							pendingShow = false;
						}
					}

					@Override
					public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
						loadNext();
					}

					@Override
					public void onInterstitialShown(MoPubInterstitial interstitial) {
						if (listener != null) {
							listener.onAdShown();
						}
					}

					@Override
					public void onInterstitialClicked(MoPubInterstitial interstitial) {

					}

					@Override
					public void onInterstitialDismissed(MoPubInterstitial interstitial) {

					}
				});
				mpInterstitial.load();
				currentAd = mpInterstitial;
			}
			break;

			case "facebook": {
				final com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(activity, id);
				interstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
					@Override
					public void onInterstitialDisplayed(Ad ad) {
						if (listener != null) {
							listener.onAdShown();
						}
					}

					@Override
					public void onInterstitialDismissed(Ad ad) {

					}

					@Override
					public void onError(Ad ad, AdError adError) {
						loadNext();
					}

					@Override
					public void onAdLoaded(Ad ad) {
						com.facebook.ads.InterstitialAd thisAd = (com.facebook.ads.InterstitialAd) ad;
						if (listener != null) {
							listener.onAdLoaded();
						}
						if (thisAd.isAdLoaded() && (show || pendingShow)) {
							thisAd.show();
							pendingShow = false;
						}
					}

					@Override
					public void onAdClicked(Ad ad) {

					}

					@Override
					public void onLoggingImpression(Ad ad) {

					}
				});
				interstitialAd.loadAd();
				currentAd = interstitialAd;
			}
			break;

			case "appnext": {
				final Interstitial interstitial = new Interstitial(activity, id);
				interstitial.setOnAdErrorCallback(new OnAdError() {
					@Override
					public void adError(String s) {
						loadNext();
					}
				});
				interstitial.setOnAdLoadedCallback(new OnAdLoaded() {
					@Override
					public void adLoaded() {
						if (listener != null) {
							listener.onAdLoaded();
						}
						if (interstitial.isAdLoaded() && (show || pendingShow)) {
							interstitial.showAd();
							pendingShow = false;
						}
					}
				});
				interstitial.setOnAdOpenedCallback(new OnAdOpened() {
					@Override
					public void adOpened() {
						if (listener != null) {
							listener.onAdShown();
						}
					}
				});
				interstitial.loadAd();
				currentAd = interstitial;
			}
			break;

			case "amazon": {
				try {
					// Here the id is used as the app key and registered before the ad is created.
					// A registration error is only logged, and loading goes on.
					AdRegistration.enableLogging(false);
					AdRegistration.enableTesting(false);
					AdRegistration.setAppKey(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final com.amazon.device.ads.InterstitialAd ad = new com.amazon.device.ads.InterstitialAd(activity);
				ad.setListener(new DefaultAdListener() {
					@Override
					public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties) {
						com.amazon.device.ads.InterstitialAd thisAd = (com.amazon.device.ads.InterstitialAd) ad;
						if (listener != null) {
							listener.onAdLoaded();
						}
						// onAdShown is reported straight after showAd, not from an SDK callback.
						if (show || pendingShow) {
							thisAd.showAd();
							pendingShow = false;
							if (listener != null) {
								listener.onAdShown();
							}
						}
					}

					@Override
					public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, com.amazon.device.ads.AdError error) {
						loadNext();
					}
				});
				ad.loadAd();
				currentAd = ad;
			}
			break;

			case "admob": {
				final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(activity);
				interstitial.setAdUnitId(id);
				interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
					@Override
					public void onAdLoaded() {
						if (listener != null) {
							listener.onAdLoaded();
						}
						if (show) {
							interstitial.show();
						}
					}

					@Override
					public void onAdFailedToLoad(int i) {
						loadNext();
					}

					@Override
					public void onAdOpened() {
						if (listener != null) {
							listener.onAdShown();
						}
					}
				});
				interstitial.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
				currentAd = interstitial;
			}
			break;

			// Shows the interstitial right away with no load callback, so loaded and shown are
			// reported at once. Nothing is kept for destroyAd, and this branch never reaches
			// loadNext.
			case "appbrain": {
				try {
					AppBrain.init(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				InterstitialBuilder.create().show(activity);
				if (listener != null) {
					listener.onAdLoaded();
				}
				if (listener != null) {
					listener.onAdShown();
				}
				currentAd = null;
			}
			break;

			// The probability roll only applies when more networks follow; as the last entry the
			// promo is always tried. Example: with prob 30, a roll of 45 skips to the next network
			// and a roll of 12 loads the promo. The id for this entry is not read.
			case "cross": {
				if (crossPromo != null) {
					// Unless it is the last network left, the cross promo is only shown with its probability
					if (index < interstitials.length - 1) {
						if (new Random().nextInt(100) < crossPromo.getProbability()) {
							crossPromo.setListener(new InterstitialCallback() {

								@Override
								public void onAdShown() {
									if (listener != null) {
										listener.onAdShown();
									}
								}

								@Override
								public void onAdLoaded() {
									if (listener != null) {
										listener.onAdLoaded();
									}
									if (show || pendingShow) {
										crossPromo.show();
										pendingShow = false;
									}
								}

								@Override
								public void onAdFailed() {
									loadNext();
								}
							});
							// initViews reports back through the listener set just above, so the
							// listener has to be in place first.
							crossPromo.initViews();
						} else {
							loadNext();
						}
					} else {
						crossPromo.setListener(new InterstitialCallback() {

							@Override
							public void onAdShown() {
								if (listener != null) {
									listener.onAdShown();
								}
							}

							@Override
							public void onAdLoaded() {
								if (listener != null) {
									listener.onAdLoaded();
								}
								if (show || pendingShow) {
									crossPromo.show();
									pendingShow = false;
								}
							}

							@Override
							public void onAdFailed() {
								loadNext();
							}
						});
						crossPromo.initViews();
					}
				} else {
					// No cross object was parsed, so this entry is skipped.
					loadNext();
				}
			}
			break;

			default: {
				currentAd = null;
				loadNext();
			}
			break;
		}
	}

	/**
	 * Moves to the next network and retries with the current autoShow. onAdFailed fires only when
	 * index steps exactly onto the length, so a later extra call stays silent. Example: with three
	 * networks, failures at 0, 1 and 2 bring index to 3 and report one failure.
	 */
	private void loadNext() {
		++index;
		if (index < interstitials.length) {
			startLoading(autoShow);
		} else {
			if (index == interstitials.length) {
				if (listener != null) {
					listener.onAdFailed();
				}
			}
		}
	}

	public InterstitialLoader(Activity activity) {
		this.activity = activity;
	}

	public void setListener(InterstitialCallback listener) {
		this.listener = listener;
	}

	/**
	 * Both lists are split by the "split" string, a space by default, and String.split treats it
	 * as a regular expression. Example: "mopub facebook" and "id1 id2" pair by position. A missing
	 * list becomes null, which startLoading reports as onAdFailed. A missing cross object leaves
	 * crossPromo as it was.
	 */
	public InterstitialLoader configure(JSONObject config) {
		String delimeter = " ";
		try {
			delimeter = config.getString("split");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			interstitials = config.getString("interstitials").split(delimeter);
		} catch (Exception e) {
			e.printStackTrace();
			interstitials = null;
		}
		try {
			interstitialIds = config.getString("interstitialIds").split(delimeter);
		} catch (Exception e) {
			e.printStackTrace();
			interstitialIds = null;
		}
		try {
			JSONObject pr = config.getJSONObject("cross");
			crossPromo = new CrossPromo(activity);
			crossPromo.configure(pr);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Shows the first ad that loads.
	 */
	public void startLoading() {
		startLoading(true);
	}

	/**
	 * Requires both lists to exist with equal lengths; otherwise the listener gets onAdFailed.
	 * Loading resumes at the current index, so once the list is used up, later calls only report
	 * failure.
	 */
	public void startLoading(boolean show) {
		autoShow = show;
		if (interstitials != null && interstitialIds != null && interstitials.length == interstitialIds.length) {
			if (index < interstitials.length) {
				loadNetworkAd(interstitials[index], interstitialIds[index]);
			} else {
				if (listener != null) {
					listener.onAdFailed();
				}
			}
		} else {
			if (listener != null) {
				listener.onAdFailed();
			}
		}
	}

	/**
	 * Only mopub and facebook objects are destroyed. Because the cast depends on
	 * interstitials[index], this must run while index still points at the network that created
	 * currentAd; any exception is caught and logged.
	 */
	public void destroyAd() {
		if (currentAd != null) {
			try {
				switch (interstitials[index]) {
					case "mopub": {
						MoPubInterstitial ad = (MoPubInterstitial) currentAd;
						ad.destroy();
					}
					break;

					case "facebook": {
						com.facebook.ads.InterstitialAd ad = (com.facebook.ads.InterstitialAd) currentAd;
						ad.destroy();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the cross promo outside the waterfall. It shows at once if the image is already
	 * loaded; otherwise it starts a new download, and a failure goes straight to the listener
	 * instead of to loadNext. Does nothing if configure found no cross object.
	 */
	public void showCross() {
		if (crossPromo != null) {
			if (crossPromo.isImageLoaded()) {
				crossPromo.show();
			} else {
				crossPromo.setListener(new InterstitialCallback() {

					@Override
					public void onAdShown() {
						if (listener != null) {
							listener.onAdShown();
						}
					}

					@Override
					public void onAdLoaded() {
						if (listener != null) {
							listener.onAdLoaded();
						}
						if (crossPromo.isImageLoaded()) {
							crossPromo.show();
						}
					}

					@Override
					public void onAdFailed() {
						if (listener != null) {
							listener.onAdFailed();
						}
					}
				});
				crossPromo.initViews();
			}
		}
	}
}
