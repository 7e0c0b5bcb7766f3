/*
 * Shows a bitmap either whole or as a horizontal strip cut into equal frames, and plays those
 * frames in a child ImageView. A source comes from a resource id or from a URL, whose result
 * ImageCache delivers to xhrHandler on the main thread. excBitmap cuts frames on a background
 * thread, then posts to the main thread to install them. The monitor of the animated flag guards
 * the frames, step, token and view. setAnimation clears the current frames, so it must come before
 * the source is set.
 */
package com.syterix.mycontrol.driftview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syterix.libImageCache.ImageCache;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.handler.MyRunLastHandler;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnimationImage extends FrameLayout{
	/**
	 * Shared by every instance, so frame cutting runs one job at a time, in submission order.
	 */
	private static final ExecutorService threadPool = Executors.newSingleThreadExecutor(new MyDefaultThreadFactory("AnimationImage")) ;
	private final AtomicBoolean animated = new AtomicBoolean(false) ;
	private int imageWidth = 0 ;
	private int imageHeight = 0 ;
	private int pages = 0 ;
	private int fps = 0 ;
	private int interval = 0 ;
	private String url = null ;
	/**
	 * Frames in play order; null until a source has been cut.
	 */
	private Bitmap bitmaps[] = null ;
	private ImageView imageView = null ;
	/**
	 * -1 means stopped; runStep does nothing while it is negative.
	 */
	private int animationStep = -1 ;
	private boolean loop = true ;
	private boolean animationPlay = true ;
	private IAnimationListener mAnimationListener = null ;
	/**
	 * True for network sources, false for resource bitmaps, which must not be recycled.
	 */
	private boolean needRecycleBitmap = true ;
	/**
	 * True when the only frame is a resource bitmap itself, so clearBitmaps leaves it alone.
	 */
	private boolean sharedFrames = false ;
	/**
	 * Raised by each startAnimation; a pending step from an older chain sees a different value and
	 * ends.
	 */
	private int animationToken = 0 ;
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	public boolean getLoop() {
		return loop ;
	}
	public void setOnAnimationListenner(IAnimationListener listenner) {
		// Replacing a listener happens under the old listener's monitor, the same one runStep
		// holds while calling it.
		if (mAnimationListener == null) {
			mAnimationListener = listenner ;
		}else {
			synchronized (mAnimationListener) {
				mAnimationListener = listenner ;
			}
		}
		
	}
	/**
	 * Width and height are kept only when both are positive; otherwise the previous size stays.
	 * fps must be positive when animating, since runStep divides 1000 by it.
	 */
	public void setAnimation(boolean animated, int imageWidth, int imageHeight, int pages, int fps, int interval) {
		stopAnimation();
		synchronized (this.animated) {
			clearBitmaps();
			this.animated.set(animated);
			if(imageWidth>0 && imageHeight>0) {
				this.imageWidth = imageWidth;
				this.imageHeight = imageHeight;
			}
			this.pages = pages;
			this.fps = fps;
			this.interval = interval ;
		}
	}
	public void setImageUrl(String url) {
		setImageUrl(url, true);
	}
	/**
	 * 设置从网络获取的动画图片源 。
	 * animationPlay 是否播放动画
	 */
	public void setImageUrl(String url,boolean animationPlay) {
		stopAnimation();
		// A null or empty URL only stops playback and keeps the current frames.
		if(!TextUtils.isEmpty(url)) {
			synchronized (animated) {
				clearBitmaps();
				this.animationPlay = animationPlay ;
				this.url = url;
				ImageCache.getBitmapFromURL(url, xhrHandler);
			}
		}
	}
	public void setImageSourceID(int ImageSourceID) {
		setImageSourceID(ImageSourceID, true);
	}
	public void setImageSourceID(int ImageSourceID,boolean animationPlay) {
		stopAnimation();
		if(ImageSourceID>0) {
			synchronized (animated) {
				clearBitmaps();
				this.animationPlay = animationPlay ;
				// The resource must be a BitmapDrawable, or the cast throws ClassCastException.
				BitmapDrawable bitmapDrawable = (BitmapDrawable)getResources().getDrawable(ImageSourceID); 
				if(bitmapDrawable!=null) {
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if(bitmap!=null && !bitmap.isRecycled()) {
						needRecycleBitmap = false ;
						excBitmap(bitmap);
					}
				}
			}	
		}	
	}
	/**
	 * Runs once frames are installed: it shows the first frame and starts playback if requested.
	 */
	private MyRunLastHandler drawHandler = new MyRunLastHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	synchronized (animated) {
            	if(bitmaps!=null && bitmaps.length>0) {
                	newImageView(bitmaps[0]);
        		}
			}
        	if(animationPlay) {
        		startAnimation();
        	}
            return false;
        }
    });
	private static final int XHR_MSG_BITMAP = 0;
	/**
	 * Network bitmaps arrive on the main thread. Their source is recycled once the frames are cut,
	 * unless it is itself the single frame.
	 */
	private MyRunLastHandler xhrHandler = new MyRunLastHandler(Looper.getMainLooper(),new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	if (msg.what==XHR_MSG_BITMAP && msg.obj!=null) {
        		Bitmap bitmap = (Bitmap)msg.obj ;
            	if(bitmap!=null && !bitmap.isRecycled()) {
            		needRecycleBitmap = true ;
            		excBitmap(bitmap);
            	}
			}
            return false;
        }
    });
	private void excBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			// Captured now because the field can change before the job runs.
			final boolean recycleSource = needRecycleBitmap ;
			threadPool.execute(new MyRunnable(bitmap, drawHandler){
				@Override
				public void run() {
					Bitmap bitmap = (Bitmap)obj ;
					Bitmap frames[] = null ;
					boolean single ;
					synchronized (animated) {
						single = animated.get()==false ;
						if(single){
							frames = new Bitmap[1];
							frames[0] = bitmap ;
						}else {
							// Extra columns are dropped: a 402 px wide strip with 4 pages gives
							// four 100 px frames and ignores 2 px. With no pages the frame array
							// stays null and nothing is shown.
							if(pages>0) {
								frames = new Bitmap[pages];
								int w = bitmap.getWidth()/pages ;
								int h = bitmap.getHeight() ;
								for(int i=0 ; i<pages ; i++) {
									frames[i] = Bitmap.createBitmap(bitmap, i*w, 0, w, h, null, false);									
								}
							}
						}
					}
					// In single mode the source is the frame itself, so it is kept.
					if(!single && bitmap!=null && !bitmap.isRecycled() && recycleSource) {
						bitmap.recycle();
					}
					final Bitmap newFrames[] = frames ;
					// A single network frame is not shared, so a later clearBitmaps recycles it.
					final boolean shared = single && !recycleSource ;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							synchronized (animated) {
								// The old frames are released before the new array replaces them.
								clearBitmaps();
								bitmaps = newFrames ;
								sharedFrames = shared ;
							}
							wHandler.sendEmptyMessage(0);
						}
					});
				}	
			});	
		}
	}
	public AnimationImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AnimationImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnimationImage(Context context) {
		this(context, null);
	}

	public void startAnimation() {
		synchronized (animated) {
			if(animated.get()==true && bitmaps!=null && bitmaps.length>1) {
				animationPlay = true ;
				animationStep = 0 ;
				// Invalidates any step still queued from a previous start.
				animationToken++ ;
				runStep();
			}
		}
	}
	public void stopAnimation() {
		synchronized (animated) {
			animationStep = -1 ;
		}
	}
	/**
	 * Shows one frame; while playing, the chain continues from that frame.
	 */
	public void drawPage(int step) {
		synchronized (animated) {
			if(step>=0 && bitmaps!=null && bitmaps.length>step) {
				newImageView(bitmaps[step]);
				if(animationStep>=0) {
					animationStep = step ;
				}
			}
		}
	}
	private void runStep() {
		if(animationPlay && animated.get()==true && bitmaps!=null && bitmaps.length>1 && animationStep>=0) {
			// fps 10 gives 100 ms per frame; the last frame waits 100 + interval when looping.
			int time = 1000/fps;
			// 最后一帧：循环时追加间隔，否则停止播放
			if(animationStep>=bitmaps.length-1) {
				if(loop){
					time += interval ;
				}else {
					// With time 0 the next step runs at once, sees animationPlay false and stops,
					// leaving the last frame shown.
					animationPlay = false ;
					time = 0 ;
				}
				// Clamps the step in case drawPage or new frames left it past the end.
				animationStep = bitmaps.length-1 ;
			}
			if(mAnimationListener!=null) {
				synchronized (mAnimationListener) {		
					if(mAnimationListener!=null) {
						mAnimationListener.onDrawPage(animationStep);	
					}
				}
			}
			final int token = animationToken ;
			// The next step is posted on the view, so it runs on the main thread and rechecks the
			// token under the lock.
			newImageView(bitmaps[animationStep])
			.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							synchronized (animated) {
								if(token==animationToken) {
									runStep();
								}
							}
						}
					},
					time
			);
			// When looping, onComplete fires at the end of every cycle before the step wraps to 0.
			if(animationStep>=bitmaps.length-1) {
				if(mAnimationListener!=null) {
					synchronized (mAnimationListener) {		
						if(mAnimationListener!=null) {
							mAnimationListener.onComplete();
						}
					}
				}
				animationStep = 0 ;
			}else{
				animationStep++ ;
			}
		}
	}
	/**
	 * Callers hold the animated lock. Every frame not shared with the resource cache is recycled,
	 * so no frame may be used after this.
	 */
	private void clearBitmaps() {
		// The view is removed first so nothing still draws a bitmap about to be recycled.
		if(imageView!=null) {
			removeView(imageView);
			imageView = null ;
		}
		if(bitmaps!=null && bitmaps.length>0) {
			for(int i=0 ;i<bitmaps.length ;i++) {
				if(bitmaps[i]!=null && !bitmaps[i].isRecycled() && !sharedFrames) {
					bitmaps[i].recycle();
				}
				bitmaps[i] = null ;
			}
			bitmaps = null ;
		}
	}
	/**
	 * The view is sized only when it is created: the scaled image size if both sides are positive,
	 * else it fills the layout. Later calls only swap the bitmap.
	 */
	private ImageView newImageView(Bitmap bitmap) {
		if(imageView==null) {
			imageView = new ImageView(getContext());
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.CENTER
			);
			if(imageWidth>0 && imageHeight>0) {
				p.width = DisplayUtil.widthpx2px(imageWidth);
				p.height = DisplayUtil.heightpx2px(imageHeight);
			}
			if(bitmap!=null) {
				imageView.setImageBitmap(bitmap);		
			}
			addView(imageView, p);
		}else {
			if(bitmap!=null) {
				imageView.setImageBitmap(bitmap);		
			}
		}
		
		return imageView ;
	}
	@Override
	protected void finalize() throws Throwable {
		clearBitmaps() ;
		super.finalize();
	}
	/**
	 * onDrawPage receives each frame's index before it is shown; onComplete follows the last
	 * frame.
	 */
	public interface IAnimationListener{
		void onDrawPage(int step) ;
		void onComplete() ;
	}
}
