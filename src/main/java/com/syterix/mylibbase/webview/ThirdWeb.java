/*
 * Keeps at most one WebView overlay on screen. openWebPage closes the current page, builds a MyWeb
 * that creates and loads its WebView on the main thread, and returns its sequence number or -1.
 * closeWebPage closes the current page when the number matches or is -1. Both work on the shared
 * mMyWeb holder under its lock. Each MyWeb reports page-finished and error events to its Callback
 * with its sequence number through a main-thread Handler.
 */
package com.syterix.mylibbase.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.syterix.mylibbase.MyObject;
import com.syterix.mylibbase.audio.Callback;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

public class ThirdWeb{
	private static Logger Log = Logger.getLogger(ThirdWeb.class);
	
	/**
	 * Holds the page that is open now; every access synchronizes on this object.
	 */
	private final static MyObject<MyWeb> mMyWeb = new MyObject<ThirdWeb.MyWeb>();
	
	/**
	 * Returns a sequence number of 0 or more, or -1 when parentView is null or url is empty; the
	 * old page is closed even if the new one fails.
	 */
	public static int openWebPage(int top, int left, int width, int height, int initScale, String url, Callback callback, ViewGroup parentView) {
		int seq = -1;
		synchronized (mMyWeb) {
			MyWeb old = mMyWeb.get();
			if (old != null) {
				old.close();
			}
			MyWeb myWeb = new MyWeb(top, left, width, height, initScale, url,callback, parentView);
			seq = myWeb.seq;
			// A failed page is not kept, so a later closeWebPage(-1) finds nothing to close.
			if (seq >= 0) {
				mMyWeb.set(myWeb);
			} else {
				mMyWeb.set(null);
			}
		}
		Log.info("openWebPage()top=%d,left=%d,width=%d,height=%d,scaleInPercent=%durl=%s,ret=%d", top, left, width, height,initScale, url,seq);
		return seq;
	}
	
	public static boolean closeWebPage(int seq) {
		// With no page open the result stays true.
		boolean ret = true;
		synchronized (mMyWeb) {
			MyWeb myWeb = mMyWeb.get();
			if (myWeb != null) {
				// -1 closes whatever page is open; a different number leaves the page open and
				// returns false.
				if (seq == -1 || seq == myWeb.seq) {
					ret = myWeb.close();
					mMyWeb.set(null);
				} else {
					ret = false;
				}
			}
		}
		Log.info("closeWebPage()seq=%d,ret=%b", seq, ret);
		return ret;
	}
	
	public static class MyWeb{
		/**
		 * Shared by all instances and incremented once for each page that is created, so the first
		 * page gets 0 and the next gets 1; openWebPage builds pages inside its lock.
		 */
		private static int quanSeq = 0;
		int top;
		int left;
		WebView webView;
		int seq = -1;
		int width;
		int height;
		ViewGroup parentView;
		String url;
		Callback callback;
		/**
		 * Runs on the main thread, and msg.what is passed on as the event code together with this
		 * page's seq.
		 */
		private final Handler callbackHandler = new Handler(Looper.getMainLooper(),
				new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						Log.info("MyWeb() callbackHandler() %d", msg.what);
						if (callback != null) {
							callback.onCallback(seq, msg.what);
						}
						return false;
					}
				});
		
		Context context;
		MyWeb(int top, int left, int width, int height, int scaleInPercent,String url, Callback callback, ViewGroup parentView) {
			this.top = top;
			this.left = left;
			this.width = width;
			this.height = height;
			this.parentView = parentView;
			this.url = url;
			this.callback = callback;
			// With a null parent or empty url nothing is scheduled and seq stays -1.
			if (parentView != null && !TextUtils.isEmpty(url)) {
				context = this.parentView.getContext();
				// The WebView is built on the main thread whatever thread calls this; the scale
				// travels in MyRunnable's obj field and is read back inside run.
				new Handler(Looper.getMainLooper()).post(new MyRunnable(scaleInPercent) {
					@Override
					public void run() {
						try {
							int scale = (int)obj;
							Log.info("scaleInPercent="+scale);
							webView = new WebView(context);
							FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(MyWeb.this.width, MyWeb.this.height);
							layoutParam.topMargin = MyWeb.this.top;
							layoutParam.leftMargin = MyWeb.this.left;
							MyWeb.this.parentView.addView(webView, layoutParam);
							webView.setBackgroundColor(0);
							// 0 keeps the WebView's default scale; any other value, e.g. 150, is
							// passed as the initial scale in percent.
							if (scale != 0) {
								webView.setInitialScale(scale);
							}
							WebSettings webSettings = webView.getSettings();
							// With LOAD_NO_CACHE the page is loaded from the network, never from
							// the cache.
							webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
							webSettings.setDomStorageEnabled(true);
							webSettings.setJavaScriptEnabled(true);
							webSettings.setDefaultTextEncodingName("utf-8");
							webView.setWebViewClient(new MyWebViewClient());
							// Not focusable, so the overlay does not take focus or key input from
							// the host views.
							webView.setFocusable(false);
							webView.clearFocus();
							webView.loadUrl(MyWeb.this.url);
						} catch (Exception e) {
                            ConfigureLog4J.printStackTrace(e, Log);
                            seq = -1;
                        }
					}
				});
				// seq is assigned right after posting, so the caller gets its number before the
				// WebView exists.
				seq = MyWeb.quanSeq++;
				Log.info("MyWeb() url=%s",this.url);
			}
		}
		
		public class MyWebViewClient extends WebViewClient {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.info("MyWebViewClient onPageFinished url = " + url);
				super.onPageFinished(view, url);
				callbackHandler.sendEmptyMessage(Callback.COMPLETED);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.info("MyWebViewClient onPageStarted url = " + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.info("onReceivedError errorCode="+errorCode);
				// This older overload reports every load error it receives as ERROR.
				callbackHandler.sendEmptyMessage(Callback.ERROR);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				Log.info("onReceivedError error="+error.toString());
				super.onReceivedError(view, request, error);
				// Main-frame errors already reach the callback through the overload above.
				if (!request.isForMainFrame()) {
					callbackHandler.sendEmptyMessage(Callback.ERROR);
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				Log.info("onReceivedHttpError error="+errorResponse.toString());
				super.onReceivedHttpError(view, request, errorResponse);
				// Each HTTP error response reported here, sub-resources included, is sent as
				// ERROR.
				callbackHandler.sendEmptyMessage(Callback.ERROR);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.info("onReceivedSslError error="+error.toString());
				// cancel stops the load on any certificate error, and no ERROR event is sent for
				// it.
				handler.cancel();
			}
		}
		
		/**
		 * Returns true once teardown is queued on the main thread. Returns false when there is no
		 * parent.
		 */
		protected boolean close() {
			// Teardown runs later on the main thread; the null check covers a creation that threw
			// before webView was set and a second close of the same page.
			boolean ret = false;
			if (parentView != null) {
				new Handler(Looper.getMainLooper()).post(new MyRunnable() {
					@Override
					public void run() {
						if (webView == null) {
							return;
						}
						// The view is detached from its parent before destroy, as WebView
						// requires.
						parentView.removeView(webView);
						webView.stopLoading();
						webView.getSettings().setJavaScriptEnabled(false);
		                webView.clearCache(true);
		                webView.clearHistory();
		                webView.clearView();
		                webView.removeAllViews();
		                webView.destroy();
		                webView = null;
					}
				});
				ret = true;
			}
			Log.info("MyWeb() stop()=%b", ret);
			return ret;
		}
	}
	
}
