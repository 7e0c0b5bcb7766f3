/*
 * Shows a WebView's loading progress on an optional ProgressBar and shows a page's full-screen
 * custom view by laying it over the whole activity window, in landscape and without the status
 * bar, and later takes it down again. showCustomView and hideCustomView share customView,
 * fullscreenContainer, customViewCallback and windowOrientation, and a non-null customView means
 * the overlay is up. The overlay is taken down from WebView's onHideCustomView, from the back key
 * inside the overlay, or from a system UI visibility listener that is attached during progress
 * updates. Without an Activity, progress still works but full-screen views are never shown.
 */
package com.syterix.mylibbase.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syterix.mylibprintlog.Logger;

public class MyWebChromeClient extends WebChromeClient {
	private static Logger Log = Logger.getLogger(MyWebChromeClient.class);

	private ProgressBar mProgressBar = null;
	private Activity activity = null;

	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private View customView;

	private FrameLayout fullscreenContainer;

	private WebChromeClient.CustomViewCallback customViewCallback;

	/**
	 * -1 means no orientation is saved: showCustomView stores the requested orientation here and
	 * hideCustomView resets it after restoring it.
	 */
	private int windowOrientation = -1;

	//管理全屏的容器
	private class FullscreenHolder extends FrameLayout {

		public FullscreenHolder(Context ctx) {
			super(ctx);
			setBackgroundColor((ctx.getResources().getColor(android.R.color.black)));
		}

		/**
		 * Returning true consumes every touch, so views under the black overlay receive none while
		 * the custom view is shown.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
			// Back is consumed even when no custom view is showing, so it never reaches the
			// activity through this holder.
			case KeyEvent.KEYCODE_BACK:
				if (customView != null) {
					hideCustomView();
				}
				return true;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	/**
	 * progressBar may be null; then onProgressChanged only logs, attaches the visibility listener
	 * and calls super.
	 */
	public MyWebChromeClient(Activity activity, ProgressBar progressBar) {
		Log.info("MyWebChromeClient");
		this.mProgressBar = progressBar;
		this.activity = activity;
	}

	public MyWebChromeClient(Activity activity) {
		this(activity, null);
	}

	private CallBackListener callBackListener = null;

	public interface CallBackListener {
		public void progressBarHide();
	}

	public void setCallBackListener(CallBackListener callBackListener) {
		this.callBackListener = callBackListener;
	};

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		Log.info("new Progress = " + newProgress);

		// A new listener is set on every progress update, and each call replaces the WebView's
		// previous one, so only one is ever active.
		view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// leave full screen video when the system UI changes to one of these states
				if ((visibility == 8 || visibility == View.SYSTEM_UI_FLAG_FULLSCREEN) && customView != null) {
					hideCustomView();
				}

			}
		});

		if (mProgressBar != null) {
			// 100 hides the bar and notifies the listener; any other value shows the bar again if
			// it is gone, e.g. a new load reporting 40 after a finished one makes it visible at
			// 40.
			if (newProgress == 100) {
				mProgressBar.setVisibility(View.GONE);
				if (callBackListener != null) {
					callBackListener.progressBarHide();
				}
			} else {
				if (mProgressBar.getVisibility() == View.GONE) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				mProgressBar.setProgress(newProgress);
			}
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		showCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		hideCustomView();
	}

	/** 设置屏幕全屏 **/
	private void setStatusBarVisibility(boolean visible) {
		if (activity != null) {
			// setFlags changes only the bits in the mask, so only FLAG_FULLSCREEN is touched: it
			// is set when visible is false and cleared when true.
			int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
			activity.getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/** 视频全屏方法 **/
	private void showCustomView(View view, CustomViewCallback callback) {
		// if a view already exists then immediately terminate the new one
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}

		// With no activity the view is neither added nor recorded and the callback is not kept, so
		// hideCustomView later returns early.
		if (activity != null) {
			//设置横屏
			windowOrientation = activity.getRequestedOrientation();
			if (windowOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && windowOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
			fullscreenContainer = new FullscreenHolder(activity);
			fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
			// The holder covers the whole decor view, so it lies over all of the activity's
			// content.
			decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
			customView = view;
			setStatusBarVisibility(false);
			customViewCallback = callback;
		}

	}

	/** 隐藏视频全屏 **/
	private void hideCustomView() {
		if (customView == null) {
			return;
		}
		if (activity != null) {
			//恢复原来的屏幕方向
			if (windowOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && windowOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				activity.setRequestedOrientation(windowOrientation);
			}
			setStatusBarVisibility(true);
			FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
			decor.removeView(fullscreenContainer);
			fullscreenContainer = null;
			windowOrientation = -1;
			customView = null;
			// The WebView is told the view is hidden only after the holder has been removed and
			// the state reset.
			customViewCallback.onCustomViewHidden();
		}
	}
}
