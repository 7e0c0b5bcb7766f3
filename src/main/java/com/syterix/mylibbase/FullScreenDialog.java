package com.syterix.mylibbase;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * A Dialog whose window fills the screen, with no title and a transparent background (the
 * content view draws its own). setFullScreen also hides the status bar and uses the cut-out area.
 */
public class FullScreenDialog extends Dialog {

	public FullScreenDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		Window window = getWindow();
		if (window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
	}

	public void setFullScreen(boolean fullScreen) {
		Window window = getWindow();
		if (window == null) {
			return;
		}
		WindowManager.LayoutParams attributes = window.getAttributes();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			attributes.layoutInDisplayCutoutMode = fullScreen
					? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
					: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
		}
		if (fullScreen) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		window.setAttributes(attributes);
	}
}
