/*
 * Button-based update prompt. Its two image buttons forward taps to the CallbackListener, and show
 * makes the view visible with the offered version number. Both texts are drawn with fake bold.
 */
package com.syterix.guangmingyingyuan.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.updateversion.InstallApk;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;

public class UpdateVersionConfirmNomal extends FrameLayout {
	private static final Logger Log = Logger.getLogger(UpdateVersionConfirmNomal.class);
	TextView newestVersion_tv;
	CallbackListener callbackListener;
	public UpdateVersionConfirmNomal(Context context) {
		this(context,null);
	}

	public UpdateVersionConfirmNomal(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	/**
	 * Inflates the layout into this frame and wires the no-update and update buttons. Taps before
	 * a listener is set are ignored.
	 */
	public UpdateVersionConfirmNomal(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		View view = LayoutInflater.from(context).inflate(R.layout.view_update_version_confirm_nomal,this);
		ViewUtils.autoFit(view);
		TextView tipTv = view.findViewById(R.id.vuvcn_tip_tv);
		setBoldText(tipTv);
		newestVersion_tv = view.findViewById(R.id.vuvcn_newestVersion_tv);
		setBoldText(newestVersion_tv);
		view.findViewById(R.id.vuvcn_noUpdateBt_iv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callbackListener != null) {
					callbackListener.onNoUpdateVersion();
				}
			}
		});
		view.findViewById(R.id.vuvcn_updateBt_iv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callbackListener != null) {
					callbackListener.onUpdateVersion();
				}
			}
		});
	}

	/**
	 * Bolds the text by setting it on the view's own TextPaint, so no bold typeface is needed.
	 */
	private void setBoldText(TextView textView) {
		TextPaint tp = textView.getPaint();
		tp.setFakeBoldText(true);
	}

	/**
	 * Requires a non-null InstallApk, since its versionCode is read at once.
	 */
	public void show(InstallApk installApk){
		Log.info("show");
		setVisibility(VISIBLE);
		// Shows the versionCode offered by the update config, the only version it names.
		newestVersion_tv.setText(String.valueOf(installApk.versionCode));
	}

	public void hide(){
		setVisibility(GONE);
	}

	public void setCallbackListener(CallbackListener callbackListener){
		this.callbackListener = callbackListener;
	}

	public interface CallbackListener{
		void onUpdateVersion();
		void onNoUpdateVersion();
	}
}
