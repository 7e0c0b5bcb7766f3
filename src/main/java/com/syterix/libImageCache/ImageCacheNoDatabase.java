/*
 * Loads images through Glide, either into an ImageView or only into the cache, and reports the
 * outcome to a caller's handler as message what 0 (success) or 1 (failure). The constructor must
 * run first: it stores the static context that every Glide.with call uses and, on the first call
 * only, configures the two shared option sets. displayImage moves each request to a pool thread,
 * which sends URLs starting with "http" to netDisplay and others to a plain local load; the into
 * or preload call is then posted to the main looper. Listeners fall back once to a second URL, and
 * getBitmapFromURL and getFileFromURL return a drawn Bitmap or a saved JPEG path in the message.
 */
package com.syterix.libImageCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.syterix.mylibbase.handler.WeakHandler;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缓存
 */
public class ImageCacheNoDatabase {

	static private Logger Log = Logger
			.getLogger(ImageCacheNoDatabase.class);
	/**
	 * The pool size is four threads per core, so a four-core device gets sixteen threads.
	 */
	final private static int cpuCount = Runtime.getRuntime()
			.availableProcessors();
	public final static ExecutorService fixedThreadPool = Executors
			.newFixedThreadPool(cpuCount * 4, new MyDefaultThreadFactory(
					"ImageCacheNoDatabase"));
	/**
	 * Shared by every static method; the latest constructor call replaces it, and while it is null
	 * displayImage and the fetch methods do nothing and send no message.
	 */
	private static Context mContext = null;
	/**
	 * Makes sure the shared option objects below are configured only once, however many instances
	 * are created.
	 */
	private static boolean haveNewInstance = false;
	private final static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Applied as is by netDisplay when a request has no placeholder, error image or
	 * transformation; noCacheOptions skips both memory and disk caches, cacheOptions uses both.
	 */
	private static final RequestOptions noCacheOptions = new RequestOptions();
	private static final RequestOptions cacheOptions = new RequestOptions();

	/**
	 * 初始化,必须使用；首次创建时设置共用的缓存选项
	 */
	public ImageCacheNoDatabase(Context context) {
		mContext = context;
		if (!haveNewInstance) {
			haveNewInstance = true;
			noCacheOptions.skipMemoryCache(true);
			noCacheOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
			cacheOptions.skipMemoryCache(false);
			cacheOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
		}
	}

	/**
	 * Runs on a pool thread or inside a listener callback. The thumbnail request is built only
	 * when there is a view to show it in, and its caching follows canLoadFromSDCard just like the
	 * main request.
	 */
	private static void netDisplay(String imageUrl, String thumbnailUrl,
			ImageCache.DisplayParameter param) {
		RequestBuilder<Drawable> thumbnailRequest = null;
		if (param.getImageView() != null && !TextUtils.isEmpty(thumbnailUrl)) {
			thumbnailRequest = Glide.with(mContext)
					.load(new MyGlideUrl(thumbnailUrl));
			if (param.canLoadFromSDCard == false) {
				thumbnailRequest.apply(noCacheOptions);
			} else {
				thumbnailRequest.apply(cacheOptions);
			}
		}
		RequestBuilder<Drawable> request = Glide.with(mContext).load(new MyGlideUrl(imageUrl));
		// Per-request settings go into a fresh RequestOptions, so the shared instances stay
		// unchanged; the cache settings are repeated here because this object replaces the shared
		// ones.
		if (param.loaderResId > 0 || param.errorResId > 0
				|| param.bitmapTransformation != null) {
			RequestOptions options = new RequestOptions();
			if (param.loaderResId > 0) {
				options.placeholder(param.loaderResId);
			}
			if (param.errorResId > 0) {
				options.error(param.errorResId);
			}
			if (param.bitmapTransformation != null) {
				options.transform(param.bitmapTransformation);
			}
			if (param.canLoadFromSDCard) {
				options.skipMemoryCache(false);
				options.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
			} else {
				options.skipMemoryCache(true);
				options.diskCacheStrategy(DiskCacheStrategy.NONE);
			}
			request.apply(options);
		} else {
			if (param.canLoadFromSDCard == false) {
				request.apply(noCacheOptions);
			} else {
				request.apply(cacheOptions);
			}
		}
		if (thumbnailRequest != null) {
			request.thumbnail(thumbnailRequest);
		}
		// The listener sends the handler message and drives the fallback to the second URL or the
		// retry without a thumbnail.
		request.listener(new netFileListener(param));
		// With no ImageView, preload() only fetches the image, into the cache when caching is on.
		// The listener still reports the result to the handler.
		if(param.getImageView()==null){
			_IntoImageView intoImageView = new _IntoImageView();
			intoImageView.drawableTypeRequest = request;
			// Glide requires into() and preload() to start on the main thread, so the built
			// request is posted to the main looper instead of being started from this worker
			// thread.
			mainHandler.post(new MyRunnable(intoImageView) {
				@Override
				public void run() {
					_IntoImageView intoImageView = (_IntoImageView)this.obj;
					intoImageView.drawableTypeRequest.preload();
				}
			});
		}else {
			_IntoImageView intoImageView = new _IntoImageView();
			intoImageView.drawableTypeRequest = request;
			// Only a weak reference is carried; if the view has been collected before the post
			// runs, the load never starts and the listener sends no message.
			intoImageView.imageView = param.wImageView;
			mainHandler.post(new MyRunnable(intoImageView) {
				@Override
				public void run() {
					_IntoImageView intoImageView = (_IntoImageView)this.obj;
					if(intoImageView.imageView!=null){
						ImageView imageView = intoImageView.imageView.get();
						if(imageView!=null)
							intoImageView.drawableTypeRequest.into(imageView);
					}
				}
			});
		}
	}

	/**
	 * loaderResId 在没有取得图片之前显示的图片id
	 */
	public static void displayImage(String imageUrl, String thumbnailUrl,
			String secondImageUrl, String secondThumbnailUrl, ImageView imageView,
			int loaderResId, Handler handler, boolean canLoadFromSDCard) {
		// Packs the arguments into a parameter object; errorResId and bitmapTransformation stay at
		// their defaults.
		ImageCache.DisplayParameter param = new ImageCache.DisplayParameter();
		param.imageUrl = imageUrl;
		param.thumbnailUrl = thumbnailUrl;
		param.secondImageUrl = secondImageUrl;
		param.secondThumbnailUrl = secondThumbnailUrl;
		param.setImageView(imageView);
		param.loaderResId = loaderResId;
		param.setHandler(handler);
		param.canLoadFromSDCard = canLoadFromSDCard;
		displayImage(param);
	}

	/**
	 * 传入的第一个图片在显示失败的时候才会去使用第二个图片。
	 */
	public static void displayImage(final ImageCache.DisplayParameter param) {
		// Set only on the first call, so a fallback through displayImage with the same param keeps
		// the original start time and the logged duration covers every attempt.
		if (param.timestamp == 0) {
			param.timestamp = System.currentTimeMillis();
		}
		if (mContext != null){
			fixedThreadPool.execute(new MyRunnable(param) {
				@Override
				public void run() {
					ImageCache.DisplayParameter param = (ImageCache.DisplayParameter)this.obj;
					// An empty imageUrl does nothing and sends no message.
					if (!TextUtils.isEmpty(param.imageUrl)) {
						// The lowercase prefix test also matches "https" and upper-case schemes.
						if (param.imageUrl.toLowerCase(Locale.getDefault())
								.startsWith("http")) {
							netDisplay(param.imageUrl, param.thumbnailUrl, param);
						} else if (param.getImageView() != null){
							// A non-http string goes to Glide as given and gets no cache options
							// here, so Glide's defaults apply.
							RequestBuilder<Drawable> request = Glide.with(mContext).load(param.imageUrl);
							if(param.loaderResId > 0 || param.errorResId > 0
									|| param.bitmapTransformation != null){
								RequestOptions options = new RequestOptions();
									if(param.loaderResId > 0){
										options.placeholder(param.loaderResId);
									}
									if(param.errorResId > 0){
										options.error(param.errorResId);
									}
									if(param.bitmapTransformation != null){
										options.transform(param.bitmapTransformation);
									}
									request.apply(options);
							}
							request.listener(new localeFileListener(param));
							_IntoImageView intoImageView = new _IntoImageView();
							intoImageView.drawableTypeRequest = request;
							intoImageView.imageView = param.wImageView;
							if(param.getImageView()!=null){
								mainHandler.post(new MyRunnable(intoImageView) {
									@Override
									public void run() {
										_IntoImageView intoImageView = (_IntoImageView)this.obj;
										if(intoImageView.imageView!=null){
											ImageView imageView = intoImageView.imageView.get();
											if(imageView!=null)
												intoImageView.drawableTypeRequest.into(imageView);
										}
									}
								});
							}
						} else{
							// A local image with no view to show it in is reported as a failure at
							// once.
							param.wHandler.sendEmptyMessage(1);
						}
					}
				}
			});
		}
	}
	
	/**
	 * With no view, an http URL is only preloaded into the caches; a non-http URL gets an
	 * immediate failure message.
	 */
	public static void loadImageToSDCard(String imageUrl,Handler handler ){
		ImageCache.DisplayParameter param = new ImageCache.DisplayParameter();
		param.imageUrl = imageUrl;
		param.setHandler(handler);
		param.canLoadFromSDCard = true;
		displayImage(param);
	}

	/**
	 * No view is involved: into with SIZE_ORIGINAL asks for the full-size image, and the result
	 * arrives only through netBitmapListener, which draws the Drawable into a Bitmap. DATA keeps
	 * the downloaded source data in the disk cache.
	 */
	public static void getBitmapFromURL(String url, Handler handler){
		if(!TextUtils.isEmpty(url) && mContext != null){
			RequestManager requestManager = Glide.with(mContext);
			requestManager.asBitmap();
			if (url.toLowerCase().startsWith("http")) {
				RequestBuilder<Drawable> drawableTypeRequest = requestManager.load(new MyGlideUrl(url));
				RequestOptions options = new RequestOptions();
				options.diskCacheStrategy(DiskCacheStrategy.DATA);
				drawableTypeRequest.apply(options);
				drawableTypeRequest.listener(new netBitmapListener(url, null, handler));
				drawableTypeRequest.into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
			} else {
				RequestBuilder<Drawable> drawableTypeRequest = requestManager.load(url);
				drawableTypeRequest.listener(new netBitmapListener(url, null, handler));
				drawableTypeRequest.into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
			}
		}
	}
	/**
	 * Nothing happens and no message is sent unless the URL is http and a save path is given; the
	 * listener writes the image to that path as JPEG.
	 */
	public static void getFileFromURL(String url, String saveFilePath, Handler handler){
		if(!TextUtils.isEmpty(url) && mContext != null && url.toLowerCase().startsWith("http") && !TextUtils.isEmpty(saveFilePath)){
			RequestManager requestManager = Glide.with(mContext);
			requestManager.asBitmap();
			RequestBuilder<Drawable> drawableTypeRequest = requestManager.load(new MyGlideUrl(url));
			RequestOptions options = new RequestOptions();
			options.diskCacheStrategy(DiskCacheStrategy.DATA);
			drawableTypeRequest.apply(options);
			drawableTypeRequest.listener(new netBitmapListener(url, saveFilePath, handler));
			drawableTypeRequest.into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
		}
	}

	/**
	 * Makes the disk cache key change once per PeriodOfValidity, so cached entries stop matching
	 * after that window.
	 */
	private static class MyGlideUrl extends GlideUrl{
		String mUrl = null;
		public  MyGlideUrl (String url){
			super(url);
			mUrl = url;
		}
		@Override
		public String getCacheKey() {
			if(!TextUtils.isEmpty(mUrl)){
				String tmp = mUrl;
				// For URLs containing this path, the query string is cut off before the key is
				// built, so requests that differ only in their query share one entry.
				if(tmp.contains("/aqua/rest/cdmi")&& tmp.contains("?")){
					tmp = tmp.substring(0,tmp.indexOf("?"));
				}
				long time = System.currentTimeMillis();
				if(tmp.contains("?"))
					tmp = tmp+"&";
				else
					tmp = tmp + "?";
				// (time - time % P) / P is the count of whole periods since the epoch; with a
				// period of 1000 ms, time 12345 gives cachekey=12 until time reaches 13000.
				tmp = tmp + "cachekey="+((time - time % ImageCacheDefaultValue.PeriodOfValidity))/ImageCacheDefaultValue.PeriodOfValidity;
				return tmp;
			}
			return null;
		}
	}
	/**
	 * Tells a failed main image from a failed thumbnail by comparing the failed model's URL with
	 * param.imageUrl.
	 */
	private static class netFileListener implements RequestListener<Drawable> {
		ImageCache.DisplayParameter param = null;

		netFileListener(ImageCache.DisplayParameter param) {
			this.param = param;
		}

		public boolean onLoadFailed(GlideException e, Object model,
				Target<Drawable> target, boolean isFirstResource) {
			Log.info("onLoadFailed:isFirstResource=" + isFirstResource + ";model="+model);
			GlideUrl url = null;
			if (model instanceof GlideUrl) {
				url = (GlideUrl) model;
			}
			ConfigureLog4J.printStackTrace(e, Log);
			param.getImageView();
			if(url != null && !TextUtils.isEmpty(url.toStringUrl())){
				String tmp = url.toStringUrl();
				Log.info("onLoadFailed:param.imageUrl=" + param.imageUrl+";tmp="+tmp);
				if(tmp.contentEquals(param.imageUrl)){
					if (!TextUtils.isEmpty(param.secondImageUrl)) {
						Log.info("onLoadFailed:param.secondImageUrl=" + param.secondImageUrl);
						// Moves the second URLs into place and clears them, so the fallback
						// happens at most once and a later failure reports what 1.
						param.imageUrl = param.secondImageUrl;
						param.thumbnailUrl =param.secondThumbnailUrl;
						param.secondImageUrl = null;
						param.secondThumbnailUrl = null;
						displayImage(param);
					} else {
						Message message = new Message();
						// The handler gets the weak view reference as obj, so it can tell which
						// view the result belongs to.
						message.obj = param.wImageView;
						message.what = 1;
						param.wHandler.sendMessage(message);
						Log.info("=====ImageCache netFile start=====\nurl:"
								+ param.imageUrl + "\nload failed\ndepend time:"
								+ (System.currentTimeMillis() - param.timestamp)
								+ "ms\n=======ImageCache netFile end======");
					}
				}else {
					// the thumbnail failed: retry without it
					Log.info("onLoadFailed:param.thumbnailUrl=" + param.thumbnailUrl);
					// The thumbnail failed: the main image is requested again without a thumbnail.
					param.thumbnailUrl = null;
					netDisplay(param.imageUrl, null, param);
				}
			}
			// Returning false lets Glide go on with its normal failure handling, such as showing
			// the error image.
			return false;
		}

		@Override
		public boolean onResourceReady(Drawable resource, Object model,
									   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			Log.info("onResourceReady:isFirstResource=" + isFirstResource + ";model="+model);
			Log.info("=====ImageCache netFile "
					+ (dataSource != null ? dataSource.name() : "") + " start=====\nurl:"
					+ param.imageUrl + "\ndepend time:"
					+ (System.currentTimeMillis() - param.timestamp)
					+ "ms\n=====ImageCache netFile "
					+ (dataSource != null ? dataSource.name() : "") + " end======");
			Message message = new Message();
			message.obj = param.wImageView;
			message.what = 0;
			param.wHandler.sendMessage(message);
			// Returning false lets Glide put the drawable into the target as usual.
			return false;
		}
	}
	/**
	 * Handles the local-path load; unlike netFileListener, it falls back to the second URL only
	 * while the view still exists.
	 */
	private static class localeFileListener implements RequestListener<Drawable> {
		ImageCache.DisplayParameter param = null;

		localeFileListener(ImageCache.DisplayParameter param) {
			this.param = param;
		}

		public boolean onLoadFailed(GlideException e, Object model,
				Target<Drawable> target, boolean isFirstResource) {
			GlideUrl url = null;
			if (model instanceof GlideUrl) {
				url = (GlideUrl) model;
			}
			Log.info("onLoadFailed:isFirstResource=" + isFirstResource + ";model="+url);
			ConfigureLog4J.printStackTrace(e, Log);
			ImageView imageView = param.getImageView();
			if (!TextUtils.isEmpty(param.secondImageUrl) && imageView != null) {
				param.imageUrl = param.secondImageUrl;
				param.thumbnailUrl =param.secondThumbnailUrl;
				param.secondImageUrl = null;
				param.secondThumbnailUrl = null;
				displayImage(param);
			} else {
				Message message = new Message();
				message.obj = param.wImageView;
				message.what = 1;
				param.wHandler.sendMessage(message);
				Log.info("=====ImageCache localeFile start=====\nurl:"
						+ param.imageUrl + "\nload failed\ndepend time:"
						+ (System.currentTimeMillis() - param.timestamp)
						+ "ms\n=======ImageCache localeFile end======");
			}
			return false;
		}

		@Override
		public boolean onResourceReady(Drawable resource, Object model,
					   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			Log.info("=====ImageCache localeFile start=====\nurl:"
					+ param.imageUrl + "\ndepend time:"
					+ (System.currentTimeMillis() - param.timestamp)
					+ "ms\n=======ImageCache localeFile end======");
			Message message = new Message();
			message.obj = param.wImageView;
			message.what = 0;
			param.wHandler.sendMessage(message);
			return false;
		}
	}

	/**
	 * Keeps its own handler reference, and every message carries the requested URL in its data
	 * under the key "url".
	 */
	private static class netBitmapListener implements RequestListener<Drawable> {
		String url = null;
		WeakHandler wHandler = new WeakHandler();
		String saveFilePath = null;

		netBitmapListener(String url,String saveFilePath,Handler handler) {
			this.url = url;
			this.saveFilePath =saveFilePath;
			this.wHandler.setHandler(handler);
		}

		public boolean onLoadFailed(GlideException e, Object model,
				Target<Drawable> target, boolean isFirstResource) {
			String url = null;
			if (model instanceof String) {
				url = (String) model;
			}
			Log.info("onLoadFailed:isFirstResource=" + isFirstResource + ";model="+url);
			ConfigureLog4J.printStackTrace(e, Log);
			Message message = new Message();
			message.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("url", this.url);
			message.setData(bundle);
			wHandler.sendMessage(message);
			Log.info("=====ImageCache netBitmap start=====\nurl:" + this.url
					+ "\nload failed\n=======ImageCache netBitmap end======");
			return false;
		}

		public boolean onResourceReady(Drawable resource, Object model,
									   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			{
				String url = null;
				if (model instanceof String) {
					url = (String) model;
				}
				Log.info("onResourceReady:isFirstResource=" + isFirstResource + ";;model="+url);
				Log.info("=====ImageCache netBitmap "
						+ (dataSource != null ? dataSource.name() : "") + " start=====\nurl:" + url
						+ "\n=====ImageCache netBitmap "
						+ (dataSource != null ? dataSource.name() : "") + " end======");
				Message message = new Message();
				message.what = 0;
				Bundle bundle = new Bundle();
				bundle.putString("url", this.url);
				message.setData(bundle);
				// If the drawable is missing or has no positive intrinsic size, the message is
				// still sent as success (what 0) but with a null obj.
				if (resource != null && resource.getIntrinsicHeight()>0
						&&resource.getIntrinsicWidth()>0) {
					// Each pixel of ARGB_4444 takes two bytes, half as much as ARGB_8888.
					Bitmap bitmap = Bitmap.createBitmap(resource.getIntrinsicWidth(),
							resource.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
					Canvas canvas = new Canvas(bitmap);
					resource.setBounds(0, 0, resource.getIntrinsicWidth(),
							resource.getIntrinsicHeight());
					resource.draw(canvas);
					if(!TextUtils.isEmpty(saveFilePath)){
						File saveFile = new File(saveFilePath);
						FileOutputStream fos = null;
						try {
							try {
								fos = new FileOutputStream(saveFile);
								// JPEG at quality 70; the bitmap is recycled only after a
								// successful write.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
								fos.flush();
								bitmap.recycle();
							} catch (FileNotFoundException e) {
								ConfigureLog4J.printStackTrace(e, Log);
								message.what = 1;
							} catch (IOException ex) {
								ConfigureLog4J.printStackTrace(ex, Log);
								message.what = 1;
							}
						} finally {
							if(fos != null)
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
						}
						// obj carries the save path even when what was changed to 1 by a write
						// failure.
						message.obj = saveFilePath;
					}else{
						// Without a save path, the handler receives the Bitmap itself.
						message.obj = bitmap;
					}
				}
				wHandler.sendMessage(message);
			}
			return false;
		}
	}
	/**
	 * Carries a built request and a weak view reference through MyRunnable.obj into the runnable
	 * posted to the main thread.
	 */
	private static class _IntoImageView{
		WeakReference<ImageView> imageView;
		RequestBuilder<Drawable> drawableTypeRequest;
	};
}
