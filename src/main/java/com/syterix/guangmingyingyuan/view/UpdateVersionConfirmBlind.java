/*
 * Swipe-driven update prompt for screen reader use. show rebuilds ten dots, announces a prompt
 * once the dots row is laid out and starts a random level animation. A horizontal fling on the
 * root goes through the GestureDetector: right calls onUpdateVersion and left calls
 * onNoUpdateVersion. The animation stops on hide and on detach, and restarts on attach if the view
 * is visible and already has dots.
 */
package com.syterix.guangmingyingyuan.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syterix.guangmingyingyuan.R;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;

import java.util.Random;

public class UpdateVersionConfirmBlind extends RelativeLayout implements View.OnTouchListener {
	private static final Logger Log = Logger.getLogger(UpdateVersionConfirmBlind.class);
	LinearLayout dots_ll;
	RelativeLayout root_rl;
	CallbackListener callbackListener;
	GestureDetector gestureDetector;
	Handler animHandler;
	Runnable animRunnable;
	boolean isAniming;
	public UpdateVersionConfirmBlind(Context context) {
		this(context,null);
	}

	public UpdateVersionConfirmBlind(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public UpdateVersionConfirmBlind(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Inflates the layout with this view as parent, so its children attach directly under this
		// RelativeLayout.
		View view = LayoutInflater.from(context).inflate(R.layout.view_update_version_confirm_blind,this);
		ViewUtils.autoFit(view);
		dots_ll = view.findViewById(R.id.vuvcb_dots_ll);
		root_rl = view.findViewById(R.id.vuvcb_root_rl);
		gestureDetector = new GestureDetector(context,gestureListener);
		root_rl.setOnTouchListener(this);
	}

	/**
	 * Clears the old dots before adding ten, so repeated shows do not stack dots.
	 */
	public void show(){
		Log.info("show");
		dots_ll.removeAllViews();
		setVisibility(VISIBLE);
		announceForAccessibility(dots_ll,"\u53d1\u73b0\u65b0\u7248\u672c\uff0c\u53f3\u6ed1\u540c\u610f\u5347\u7ea7\uff0c\u5de6\u6ed1\u653e\u5f03");

		for (int i = 0; i < 10; i++) {
			ImageView imageView = new ImageView(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.widthpx2px(32), DisplayUtil.heightpx2px(20));
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(R.drawable.dot_g);
			dots_ll.addView(imageView);
		}
		startAnim();
	}

	private void startAnim() {
		Log.info("startAnim isAniming="+isAniming);
		if (!isAniming) {
			isAniming = true;
			dots_ll.setVisibility(View.VISIBLE);
			animHandler = new Handler();
			animRunnable = new Runnable() {
				@Override
				public void run() {
					// Every 200 ms lights the first N of the dots, N from 1 to the child count.
					// The loop ends once the row is empty.
					if (dots_ll.getChildCount() > 0) {
						int randomNumber = getRandomNumber();
						for (int i = 0; i < dots_ll.getChildCount(); i++) {
							ImageView imageView = (ImageView) dots_ll.getChildAt(i);
							if (i < randomNumber) {
								imageView.setImageResource(R.drawable.dot_y);
							} else {
								imageView.setImageResource(R.drawable.dot_g);
							}
						}
						animHandler.postDelayed(animRunnable, 200);
					}
				}
			};
			animHandler.postDelayed(animRunnable, 0);
		}
	}

	private void stopAnim() {
		Log.info("stopAnim");
		dots_ll.setVisibility(View.INVISIBLE);
		if (animHandler != null && animRunnable != null) {
			animHandler.removeCallbacks(animRunnable);
		}
		animHandler = null;
		animRunnable = null;
		isAniming = false;
	}

	private int getRandomNumber(){
		Random random = new Random();
		random.setSeed(System.nanoTime());
		return random.nextInt(dots_ll.getChildCount() - 1 + 1) + 1;
	}

	/**
	 * A view with zero width has not been laid out yet, so the announcement waits for a layout
	 * pass with positive width. The listener then removes itself, so the text is announced once.
	 */
	private void announceForAccessibility(View v1, String txt) {
		if (v1.getWidth() > 0) {
			v1.announceForAccessibility(txt);
		} else {
			v1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (v1.getWidth() > 0) {
						v1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						v1.announceForAccessibility(txt);
					}
				}
			});
		}
	}

	GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(e1 != null && e2 != null){
				// A fling counts only if both its movement and its velocity are mainly horizontal.
				// Example: dx 200, dy 50, vx 1500, vy 300 is a right fling and calls
				// onUpdateVersion. setCallbackListener must be called before any fling.
				if(Math.abs(e2.getX()-e1.getX()) > Math.abs(e2.getY()-e1.getY()) && Math.abs(velocityX) > Math.abs(velocityY)){
					if(e2.getX()-e1.getX() > 0){
						callbackListener.onUpdateVersion();
					}else {
						callbackListener.onNoUpdateVersion();
					}
					return true;
				}
				return super.onFling(e1, e2, velocityX, velocityY);
			}else{
				return false;
			}
		}
	};

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		Log.info("onTouch event.getAction()=" + motionEvent.getAction());
		gestureDetector.onTouchEvent(motionEvent);
		// Always consumes the event, so the detector gets the full down, move and up sequence it
		// needs to see a fling.
		return true;
	}

	public void hide(){
		setVisibility(GONE);
		stopAnim();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes only for a view that was shown before, which has dots, and is still visible.
		if (getVisibility() == VISIBLE && dots_ll.getChildCount() > 0) {
			startAnim();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnim();
		super.onDetachedFromWindow();
	}

	public void setCallbackListener(CallbackListener callbackListener){
		this.callbackListener = callbackListener;
	}

	public interface CallbackListener{
		void onUpdateVersion();
		void onNoUpdateVersion();
	}
}
