/*
 * Shows network or local images in ImageViews through Glide, or only preloads them when no view is
 * given, and reports each outcome to a caller's Handler. Every call is packed into a
 * DisplayParameter. A zero validity period hands the parameter to ImageCacheNoDatabase; otherwise
 * one worker thread resolves http URLs through DatabaseHelper and builds the Glide request, which
 * is then posted to the main thread for into() or preload(). The two listeners retry once with the
 * second URL pair on failure and send message 0 for success or 1 for failure. The constructor has
 * to run first, because it stores the Context the static calls need and configures the shared
 * no-cache options.
 */
package com.syterix.libImageCache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.syterix.mylibbase.file.StoragePathHelper;
import com.syterix.mylibbase.handler.WeakHandler;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {

	private static Logger Log = Logger.getLogger(ImageCache.class);

	/**
	 * Shared by all static methods and overwritten by every constructor call; while it is null,
	 * the validity-period and resource-id display paths return without doing anything.
	 */
	private static Context mContext = null;
	/**
	 * Ensures the option setup, helper construction and folder cleanup below run only for the
	 * first instance.
	 */
	private static boolean haveNewInstance = false;
	public static final String THIRD_LIB = "Glide";

	/**
	 * A single worker, so validity-period requests are resolved and built one at a time, in call
	 * order, off the main thread.
	 */
	private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(new MyDefaultThreadFactory("ImageCache"));
	private static final ExecutorService getBitmapThread = Executors.newSingleThreadExecutor(new MyDefaultThreadFactory("ImageCache:getBitmapThread"));

	/**
	 * Skips both the memory and disk caches, but only after the first constructor has configured
	 * it; before that it applies no settings.
	 */
	private static final RequestOptions noCacheOptions = new RequestOptions();

	/**
	 * Glide's into() and preload() calls are posted here so they run on the main thread.
	 */
	private final static Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageCache(Context context) {
		super();
		mContext = context;
		if (haveNewInstance == false) {
			haveNewInstance = true;
			noCacheOptions.skipMemoryCache(true);
			noCacheOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
			// The instances are discarded; they are built only for what their constructors do.
			new ImageCacheNoDatabase(mContext);
			new DatabaseHelper(context);

			// Remove the old picture folder in the background
			new Thread(new MyRunnable(context) {

				@Override
				public void run() {
					// obj holds the context that was handed to MyRunnable.
					Context context = (Context) obj;
					String picFolderPath = StoragePathHelper.getRootFilePath() + File.separator + context.getPackageName() + File.separator +
							"picture" +
							File.separator;
					File picFolder = new File(picFolderPath);
					if (picFolder.exists()) {
						File[] files = picFolder.listFiles();
						// listFiles returns null when the path is not a directory or cannot be
						// read, so the loop is skipped in that case.
						for (int i = 0; files != null && i < files.length; i++) {
							files[i].delete();
						}
						// Only direct children are deleted above, so this folder delete succeeds
						// only when nothing else remains inside.
						picFolder.delete();
						Log.debug("picFolder delete!!!");
					}
				}
			}).start();
		}
	}

	/**
	 * Receives the result of a network load, then either retries with the fallback URLs or reports
	 * to the caller's handler.
	 */
	private static class netFileListener implements RequestListener<Drawable> {
		DisplayParameter param;

		netFileListener(DisplayParameter param) {
			super();
			this.param = param;
		}

		@Override
		public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
			Log.info("onException:isFirstResource=" + isFirstResource + ";model=" + model);
			String url = null;
			// When the model is not a String, url stays null and the whole block below is skipped:
			// no retry happens and no message is sent.
			if (model instanceof String) url = (String) model;
			ConfigureLog4J.printStackTrace(e, Log);
			ImageView imageView = param.getImageView();
			if (!TextUtils.isEmpty(url)) {
				// A match means the main image failed; any other URL means the thumbnail request
				// failed.
				if (url.contentEquals(param.imageUrl)) {
					if (!TextUtils.isEmpty(param.secondImageUrl)) {
						// The second pair replaces the first and is then cleared, so a second
						// failure lands in the else branch instead of retrying forever.
						param.imageUrl = param.secondImageUrl;
						param.thumbnailUrl = param.secondThumbnailUrl;
						param.secondImageUrl = null;
						param.secondThumbnailUrl = null;
						displayImage(param);
					} else {
						// what 1 reports failure, and obj carries the weak reference to the view.
						Message message = new Message();
						message.obj = param.wImageView;
						message.what = 1;
						param.wHandler.sendMessage(message);
						Log.info("=====ImageCache netFile start=====" + "\nurl:" + param.imageUrl + "\nload failed" + "\ndepend time:" + (System.currentTimeMillis() - param.timestamp) + "ms" +
								"\n=======ImageCache netFile end======");
					}
				} else {
					// The thumbnail failed: reload the main image without it
					downloadURL imageURL = DatabaseHelper.updateUrl(param.imageUrl, param.periodOfValidity);
					// Passing null as the thumbnail reloads only the main image, using a fresh
					// downloadURL from DatabaseHelper.updateUrl.
					param.thumbnailUrl = null;
					netDisplay(imageURL, null, param);
				}
			}
			// Returning false lets Glide go on with its normal failure handling on the target,
			// such as showing the error drawable.
			return false;
		}

		@Override
		public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			Log.info("onResourceReady:isFirstResource=" + isFirstResource + ";isFromMemoryCache=;model=" + model);
			Log.info("=====ImageCache netFile " + (dataSource != null ? dataSource.name() : "") + " start=====" + "\nurl:" + param.imageUrl +
					"\ndepend time:" + (System.currentTimeMillis() - param.timestamp) + "ms" +
					"\n=======ImageCache netFile " + (dataSource != null ? dataSource.name() : "") + " end======");
			// what 0 reports success to the caller's handler.
			Message message = new Message();
			message.obj = param.wImageView;
			message.what = 0;
			param.wHandler.sendMessage(message);
			return false;
		}
	}

	/**
	 * Result listener for non-http sources; unlike the network listener, it has no separate
	 * thumbnail case.
	 */
	private static class localeFileListener implements RequestListener<Drawable> {
		DisplayParameter param;

		localeFileListener(DisplayParameter param) {
			super();
			this.param = param;
		}

		@Override
		public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
			String url = null;
			if (model instanceof String) url = (String) model;
			Log.info("onException:isFirstResource=" + isFirstResource + ";model=" + url);
			ConfigureLog4J.printStackTrace(e, Log);
			ImageView imageView = param.getImageView();
			// A retry happens only while the view is still alive; otherwise, or when there is no
			// fallback, failure is reported.
			if (!TextUtils.isEmpty(param.secondImageUrl) && imageView != null) {
				param.imageUrl = param.secondImageUrl;
				param.thumbnailUrl = param.secondThumbnailUrl;
				param.secondImageUrl = null;
				param.secondThumbnailUrl = null;
				displayImage(param);
			} else {
				Message message = new Message();
				message.obj = param.wImageView;
				message.what = 1;
				param.wHandler.sendMessage(message);
				Log.info("=====ImageCache localeFile start=====" + "\nurl:" + param.imageUrl + "\nload failed" + "\ndepend time:" + (System.currentTimeMillis() - param.timestamp) + "ms" +
						"\n=======ImageCache localeFile end======");
			}
			return false;
		}

		@Override
		public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			Log.info("=====ImageCache localeFile start=====" + "\nurl:" + param.imageUrl +
					"\ndepend time:" + (System.currentTimeMillis() - param.timestamp) + "ms" +
					"\n=======ImageCache localeFile end======");
			Message message = new Message();
			message.obj = param.wImageView;
			message.what = 0;
			param.wHandler.sendMessage(message);
			return false;
		}
	}

	/**
	 * Bundles a request with a weak view reference so that a posted runnable can receive both
	 * through MyRunnable's obj.
	 */
	private static class _IntoImageView {
		RequestBuilder<Drawable> drawableTypeRequest;
		WeakReference<ImageView> imageView;
	}

	/**
	 * Holds one request's settings along with its mutable retry state; the listeners rewrite the
	 * URL fields when they fall back.
	 */
	public static class DisplayParameter {
		public String imageUrl = null;
		public String thumbnailUrl = null;
		public String secondImageUrl = null;
		public String secondThumbnailUrl = null;
		/**
		 * Held weakly so that pending loads do not keep a view alive; once it has been collected,
		 * into() is skipped.
		 */
		protected WeakReference<ImageView> wImageView = null;
		/**
		 * Zero means no error image; only values above 0 are applied, and the same holds for
		 * loaderResId.
		 */
		public int errorResId = 0;
		public int loaderResId = 0;
		protected WeakHandler wHandler = new WeakHandler();
		/**
		 * When false, requests skip both the memory and disk caches.
		 */
		public boolean canLoadFromSDCard = false;
		/**
		 * Zero sends the request to ImageCacheNoDatabase; any other value goes through
		 * DatabaseHelper.
		 */
		public long periodOfValidity = 0;
		/**
		 * Set only while it is still 0, so it keeps its value across fallback retries and the
		 * logged time covers the whole chain.
		 */
		public long timestamp = 0;
		public BitmapTransformation bitmapTransformation = null;
		public String saveFilePath = null;

		public ImageView getImageView() {
			if (wImageView != null) return wImageView.get();
			else return null;
		}

		public void setImageView(ImageView imageView) {
			if (imageView != null) wImageView = new WeakReference<>(imageView);
			else wImageView = null;
		}

		public Handler getHandler() {
			return wHandler.getHander();
		}

		public void setHandler(Handler handler) {
			wHandler.setHandler(handler);
		}
	}

	public static void getBitmapFromURL(String imageURL, Handler handler) {
		ImageCacheNoDatabase.getBitmapFromURL(imageURL, handler);
	}

	/**
	 * The two strings are passed on in the reverse order of this method's parameters.
	 */
	public static void getFileFromURL(String filePath, String imageURL, Handler handler) {
		ImageCacheNoDatabase.getFileFromURL(imageURL, filePath, handler);
	}

	/**
	 * A GlideUrl whose cache key changes at each boundary of the validity period.
	 */
	private static class MyGlideUrl extends GlideUrl {
		String mUrl;
		long periodOfValidity;
		public MyGlideUrl(String url, long periodOfValidity) {
			super(url);
			this.mUrl = url;
			this.periodOfValidity = periodOfValidity;
		}

		// Cache key changes once per validity period
		@Override
		public String getCacheKey() {
			String url = null;
			if (!TextUtils.isEmpty(mUrl)) {
				url = mUrl;
				// For URLs containing this path, the query string is dropped, so URLs that differ
				// only in their query share one key.
				if (mUrl.contains("/aqua/rest/cdmi") && mUrl.contains("?")) {
					url = mUrl.substring(0, mUrl.indexOf("?"));
				}
				long currentTime = System.currentTimeMillis();
				// Appends the index of the current period, for example a period of 86,400,000 at
				// time 172,800,500 gives (172,800,500 − 500) / 86,400,000 = 2, so the key is
				// "url&2" until the next boundary.
				url = url + "&" + ((currentTime - (currentTime % periodOfValidity)) / periodOfValidity);
			}
			// For an empty mUrl this returns null.
			return url;
		}
	}

	/**
	 * A URL to load, paired with the signature that Glide uses to key its cache; DatabaseHelper
	 * produces these.
	 */
	static class downloadURL {
		String url;
		ObjectKey sign;
	}

	/**
	 * This runs on the singleThreadExecutor worker, and the actual into() call is posted to the main
	 * thread, where Glide requires it.
	 */
	private static void netDisplay(downloadURL imageURL, downloadURL thumbnailURL, DisplayParameter param) {
		RequestManager glideRequests = Glide.with(mContext);
		RequestBuilder<Drawable> request = null;
		RequestBuilder<Drawable> thumbnailRequest = null;
		// A thumbnail is built only when a view exists and a thumbnail was resolved; preloads
		// never get one.
		if (param.getImageView() != null && thumbnailURL != null) {
			thumbnailRequest = Glide.with(mContext).load(thumbnailURL.url);
			// With caching off, both caches are skipped; with caching on, a signature and
			// automatic disk caching apply only when DatabaseHelper supplied a key.
			if (!param.canLoadFromSDCard) {
				thumbnailRequest.apply(noCacheOptions);
			} else {
				if (thumbnailURL.sign != null) {
					RequestOptions optionsTmep = new RequestOptions();
					optionsTmep.signature(thumbnailURL.sign);
					optionsTmep.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
					thumbnailRequest.apply(optionsTmep);
				}
			}
		}
		RequestOptions options;
		request = glideRequests.load(imageURL.url);
		// A dedicated options object is built only when a placeholder, error image or transform is
		// needed, and the signature and no-cache flags are set on it; otherwise only the shared
		// noCacheOptions is applied, and only when caching is off.
		if (param.loaderResId > 0 || param.errorResId > 0 || param.bitmapTransformation != null) {
			options = new RequestOptions();
			options.signature(imageURL.sign);
			if (param.loaderResId > 0) options.placeholder(param.loaderResId);
			if (param.errorResId > 0) options.error(param.errorResId);
			if (param.bitmapTransformation != null) options.transform(param.bitmapTransformation);
			if (!param.canLoadFromSDCard) {
				options.skipMemoryCache(true);
				options.diskCacheStrategy(DiskCacheStrategy.NONE);
			}
			request.apply(options);
		} else {
			if (!param.canLoadFromSDCard) {
				request.apply(noCacheOptions);
			}
		}
		if (thumbnailRequest != null) request.thumbnail(thumbnailRequest);
		if (param.imageUrl.toLowerCase(Locale.getDefault()).endsWith(".gif")) {
			glideRequests.asGif();
		} else {
			glideRequests.asBitmap();
		}
		// The listener receives the outcome and drives the fallback and the handler messages.
		request = request.listener(new netFileListener(param));

		// With no view, the image is preloaded at its original size into Glide's caches, and the
		// listener still reports the outcome.
		if (param.getImageView() == null) {
			final _IntoImageView _intoImageView = new _IntoImageView();
			_intoImageView.drawableTypeRequest = request;
			mainHandler.post(new MyRunnable(_intoImageView) {
				@Override
				public void run() {
					_IntoImageView _intoImageView = (_IntoImageView) this.obj;
					_intoImageView.drawableTypeRequest.preload(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
				}
			});
		} else {
			final _IntoImageView _intoImageView = new _IntoImageView();
			_intoImageView.drawableTypeRequest = request;
			_intoImageView.imageView = param.wImageView;
			mainHandler.post(new MyRunnable(_intoImageView) {
				@Override
				public void run() {
					_IntoImageView _intoImageView = (_IntoImageView) obj;
					// The view is checked again on the main thread because it may have been
					// collected between posting and running.
					if (_intoImageView.imageView != null) {
						ImageView imageView = _intoImageView.imageView.get();
						if (imageView != null) _intoImageView.drawableTypeRequest.into(imageView);
					}
				}
			});
		}
	}

	/**
	 * Packs the arguments into a DisplayParameter; the validity period decides which loader
	 * handles it.
	 */
	public static void displayImage(String imageUrl, String thumbnailUrl, String secondimageUrl, String secondThumbnailUrl, ImageView imageView, int loaderResId, Handler handler, boolean canLoadFromSDCard, long periodOfValidity) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.thumbnailUrl = thumbnailUrl;
		param.secondImageUrl = secondimageUrl;
		param.secondThumbnailUrl = secondThumbnailUrl;
		param.setImageView(imageView);
		param.loaderResId = loaderResId;
		param.setHandler(handler);
		param.canLoadFromSDCard = canLoadFromSDCard;
		param.periodOfValidity = periodOfValidity;
		ImageCache.displayImage(param);
	}

	public static void displayImage(final DisplayParameter param) {
		// A zero period goes straight to ImageCacheNoDatabase on the calling thread and leaves
		// timestamp unset here.
		if (param.periodOfValidity == 0) {
			ImageCacheNoDatabase.displayImage(param);
		} else {
			if (param.timestamp == 0) param.timestamp = System.currentTimeMillis();
			// Without a Context nothing is queued, and the handler receives no message.
			if (mContext != null) {
				singleThreadExecutor.execute(new MyRunnable(param) {

					@Override
					public void run() {
						DisplayParameter p = (DisplayParameter) obj;
						// An empty imageUrl ends the task silently, and the handler receives no
						// message.
						if (!TextUtils.isEmpty(p.imageUrl)) {
							// The case-insensitive "http" prefix also matches https URLs.
							if (p.imageUrl.toLowerCase(Locale.getDefault()).startsWith("http")) {
								downloadURL imageURL = DatabaseHelper.getUrl(p.imageUrl, p.canLoadFromSDCard, p.periodOfValidity);
								downloadURL thumbnailURL = null;
								// A thumbnail that is not http is used as a plain path with no
								// signature.
								if (p.getImageView() != null && !TextUtils.isEmpty(p.thumbnailUrl)) {
									thumbnailURL = new downloadURL();
									thumbnailURL.url = p.thumbnailUrl;
									if (p.thumbnailUrl.toLowerCase().startsWith("http"))
										thumbnailURL = DatabaseHelper.getUrl(p.thumbnailUrl, p.canLoadFromSDCard, p.periodOfValidity);
								}
								netDisplay(imageURL, thumbnailURL, p);
							} else if (p.getImageView() != null) {
								RequestManager glideRequests = Glide.with(mContext);
								RequestBuilder<Drawable> request = glideRequests.load(p.imageUrl);
								RequestOptions options = new RequestOptions();
								if (p.loaderResId > 0) options.placeholder(p.loaderResId);
								if (p.errorResId > 0) options.error(p.errorResId);
								if (p.imageUrl.toLowerCase(Locale.getDefault()).endsWith(".gif")) {
									glideRequests.asGif();
								}
								options.dontAnimate();
								if (p.bitmapTransformation != null) {
									options.transform(p.bitmapTransformation);
								}
								request.apply(options);
								request = request.listener(new localeFileListener(p));
								final _IntoImageView _intoImageView = new _IntoImageView();
								_intoImageView.drawableTypeRequest = request;
								_intoImageView.imageView = p.wImageView;
								ImageView imageView = p.getImageView();
								if (imageView != null) {
									// Posting through the view's own post() runs into() on the UI
									// thread.
									imageView.post(new MyRunnable(_intoImageView) {
										@Override
										public void run() {
											_IntoImageView _intoImageView = (_IntoImageView) obj;
											if (_intoImageView.imageView != null) {
												ImageView imageView = _intoImageView.imageView.get();
												if (imageView != null)
													_intoImageView.drawableTypeRequest.into(imageView);
											}
										}
									});
								}
							} else {
								// A local source with no view to load into is reported as failure
								// 1, with no view in the message.
								p.wHandler.sendEmptyMessage(1);
							}
						}
					}
				});
			}
		}
	}

	public static void displayImage(String imageUrl, String secondimageUrl, ImageView imageView, int loaderResId, Handler handler, boolean canLoadFromSDCard, long periodOfValidity) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.secondImageUrl = secondimageUrl;
		param.setImageView(imageView);
		param.loaderResId = loaderResId;
		param.setHandler(handler);
		param.canLoadFromSDCard = canLoadFromSDCard;
		param.periodOfValidity = periodOfValidity;
		ImageCache.displayImage(param);
	}

	/**
	 * Runs synchronously on the calling thread, where Glide's into() needs the main thread; a null
	 * view, an id of 0 or less, or a missing Context is ignored.
	 */
	public static void displayImage(int resourceId, int width, int height, ImageView imageView, boolean isGif) {
		if (imageView != null && resourceId > 0 && mContext != null) {
			try {
				RequestManager glideRequests = Glide.with(mContext);
				RequestBuilder<Drawable> request = glideRequests.load(resourceId);
				RequestOptions options = new RequestOptions();
				if (isGif) {
					glideRequests.asGif();
					options.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
				} else {
					glideRequests.asBitmap();
				}
				// Resizing applies only when both dimensions are positive.
				if (width > 0 && height > 0) options.override(width, height);
				request.apply(options);
				request.into(imageView);
			} catch (Exception e) {
				// Failures are logged and not rethrown.
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}

	/**
	 * The overloads without a validity period set canLoadFromSDCard to true and go straight to
	 * ImageCacheNoDatabase.
	 */
	public static void displayImage(String imageUrl, ImageView imageView, int loaderResId, Handler handler) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.setImageView(imageView);
		param.loaderResId = loaderResId;
		param.setHandler(handler);
		param.canLoadFromSDCard = true;
		ImageCacheNoDatabase.displayImage(param);
	}

	public static void displayImageHaveThumbnail(String imageUrl, String thumbnailUrl, ImageView imageView, int loaderResId) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.thumbnailUrl = thumbnailUrl;
		param.setImageView(imageView);
		param.loaderResId = loaderResId;
		param.canLoadFromSDCard = true;
		ImageCacheNoDatabase.displayImage(param);
	}

	public static void displayImage(String imageUrl, String secondimageUrl, ImageView imageView, int loaderResId, Handler handler) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.secondImageUrl = secondimageUrl;
		param.setImageView(imageView);
		param.loaderResId = loaderResId;
		param.setHandler(handler);
		param.canLoadFromSDCard = true;
		ImageCacheNoDatabase.displayImage(param);
	}

	public static void displayImage(String imageUrl, ImageView imageView, int loaderResId) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.setImageView(imageView);
		param.loaderResId = loaderResId;
		// The placeholder resource doubles as the error image.
		param.errorResId = loaderResId;
		param.canLoadFromSDCard = true;
		ImageCacheNoDatabase.displayImage(param);
	}

	public static void displayImage(String imageUrl, String secondimageUrl, ImageView imageView, int loaderResId) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.secondImageUrl = secondimageUrl;
		param.setImageView(imageView);
		param.loaderResId = loaderResId;
		param.canLoadFromSDCard = true;
		ImageCacheNoDatabase.displayImage(param);
	}

	public static void displayImage(String imageUrl, ImageView imageView) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.setImageView(imageView);
		param.canLoadFromSDCard = true;
		ImageCacheNoDatabase.displayImage(param);
	}

	public static void displayImage(String imageUrl, String secondimageUrl, ImageView imageView) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.secondImageUrl = secondimageUrl;
		param.setImageView(imageView);
		param.canLoadFromSDCard = true;
		ImageCacheNoDatabase.displayImage(param);
	}

	public static void loadImageToSDCard(String imageUrl, Handler handler) {
		ImageCacheNoDatabase.loadImageToSDCard(imageUrl, handler);
	}

	/**
	 * With no view set, an http URL takes the preload path, and a local path is reported as
	 * failure 1.
	 */
	public static void loadImageToSDCard(String imageUrl, Handler handler, boolean canLoadFromSDCard, long periodOfValidity) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.setHandler(handler);
		param.canLoadFromSDCard = canLoadFromSDCard;
		param.periodOfValidity = periodOfValidity;
		ImageCache.displayImage(param);
	}

	public static void loadImageToSDCard(String imageUrl, boolean canLoadFromSDCard, long periodOfValidity) {
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.canLoadFromSDCard = canLoadFromSDCard;
		param.periodOfValidity = periodOfValidity;
		ImageCache.displayImage(param);
	}

	/**
	 * Logs the call before taking the same route as the other validity-period overloads.
	 */
	public static void displayImage(String imageUrl, ImageView imageView, int loaderResId, Handler handler, boolean canLoadFromSDCard, long periodOfValidity) {
		Log.info("displayImage()imageUrl=" + imageUrl + ";imageView=" + imageView + ";handler=" + handler);
		DisplayParameter param = new DisplayParameter();
		param.imageUrl = imageUrl;
		param.setImageView(imageView);
		param.loaderResId = loaderResId;
		param.setHandler(handler);
		param.canLoadFromSDCard = canLoadFromSDCard;
		param.periodOfValidity = periodOfValidity;
		ImageCache.displayImage(param);
	}

}
