/*
 * Implements a horizontal marquee that moves one or more strings from right to left inside a
 * FrameLayout, with the background drawn by a stretched ImageView. Each string gets spaceNumber
 * trailing spaces, and the strings are joined and repeated until the result is wider than the
 * padded width. The result goes into two identical single-line TextViews, and a Handler-posted
 * Runnable moves them step pixels every intervalTime ms. The two copies take turns so the loop has
 * no gap. onLayout measures the inner width and starts play(0), and setters that change the
 * measured text stop a running scroll through clear(). The Runnable reports per-string start and
 * end events to a CallBackListener and can stop after scrollCount segments.
 */
package com.syterix.mycontrol.textview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syterix.libImageCache.ImageCache;
import com.syterix.mylibprintlog.Logger;

import java.util.ArrayList;

public class MarqueeText extends FrameLayout {
	private static Logger Log = Logger.getLogger(MarqueeText.class);

	/**
	 * The constructor moves the declared background onto this image view, so background setters
	 * after construction change the image and not the frame's own background.
	 */
	private ImageView imageView = null;
	/**
	 * Holds both marquee copies, and the padding from setPadding is applied here rather than to
	 * this view.
	 */
	private FrameLayout tvFrameLayout = null;
	private LinearLayout tvLinearLayout1 = null;
	private TextView textView1 = null;
	private LinearLayout tvLinearLayout2 = null;
	private TextView textView2 = null;

	/*
	 * 要显示的字符串
	 */
	private String[] txtValues = null;
	/**
	 * The segments (each text plus its trailing spaces) in the order they appear in both text
	 * views, repeated as many times as play() needed to exceed controlWidth; the scrollItemIndex
	 * fields index into this list.
	 */
	private ArrayList<String> scrollTxtValue = new ArrayList<String>();
	/*
	 * 控件宽度
	 */
	private int controlWidth = 0;
	/**
	 * Number of spaces appended after every text, both when scrolling and when reDraw joins all
	 * texts.
	 */
	private int spaceNumber = 5;
	/*
	 * 时间间隔
	 */
	private long intervalTime = 40;
	/*
	 * 步长
	 */
	private int step = 2;
	/*
	 * 滚动次数，-1表示循环滚动
	 */
	private int scrollCount = -1;
	/*
	 * 已滚动次数
	 */
	private int currentScrollNumber = 0;
	/*
	 * 滚动列表序号
	 */
	private int scrollItemIndex1Start = 0;
	/**
	 * The Start fields point at the next segment whose left edge should fire onItemScrollStart,
	 * and the End fields at the next segment whose right edge should fire onItemScrollEnd, one
	 * pair per copy.
	 */
	private int scrollItemIndex1End = 0;
	private int scrollItemIndex2Start = 0;
	private int scrollItemIndex2End = 0;
	/*
	 * 滚动间隔时间
	 */
	private long scroolIntervalTime = 0;

	/**
	 * Only written by setBackgroundAlpha, with -1 meaning no alpha has been set.
	 */
	private int bgAlpha = -1;

	public interface CallBackListener {
		public void onItemsScrollComplete();

		public void onItemScrollStart(int index);

		public void onItemScrollEnd(int index);
	}

	private CallBackListener callBackListener = null;

	public void setCallBackListener(CallBackListener _callBackListener) {
		callBackListener = _callBackListener;
	}

	/**
	 * none means stopped, or not yet started; play() sets play, the Runnable's first tick sets
	 * playing, and pause() sets pause, which play() can resume without rebuilding the text.
	 */
	private enum Status {
		none, play, playing, pause;
	}

	private Status status = Status.none;
	/*
	 * 滚动模式
	 */
	public enum ScrollMode {
		fromLeftToRight;
	}

	private ScrollMode scrollMode = ScrollMode.fromLeftToRight;
	/*
	 * 显示模式
	 */
	private enum TextMode {
		/**
		 * textOutsideTheWindow is the entry phase where copy 1 slides in from the right edge; once
		 * it reaches the left edge the Runnable switches to textInTheWindow for the looping phase.
		 */
		textInTheWindow, textOutsideTheWindow;
	}

	private TextMode textMode = TextMode.textOutsideTheWindow;

	private void setTextMode(TextMode _textMode) {
		Log.info("setTextMode _textMode=" + _textMode);
		if (_textMode != null)
			textMode = _textMode;
	}

	public enum Mode {
		/**
		 * AD starts the text just off the right edge; normal starts it already at the left edge.
		 */
		AD, // 广告
		normal; // 正常
	}

	private Mode mode = Mode.AD;

	public void setMode(Mode _mode) {
		Log.info("setMode _mode=" + _mode);
		if (_mode != null)
			mode = _mode;
	}

	private boolean allowScroll = true;
	private int paddingLeft = 0;
	private int paddingTop = 0;
	private int paddingRight = 0;
	private int paddingBottom = 0;
	/**
	 * Set when a start has to wait for a width, either because the measured width changed or
	 * because play() found controlWidth still 0; the next qualifying onLayout clears it and calls
	 * play(0).
	 */
	private boolean onLayoutChangeIsPlay = false;
	/**
	 * Makes the next onLayout re-check the width even when the framework reports changed as false.
	 */
	private boolean isOnLayoutChange = true;
	/**
	 * Checked at the top of the Runnable so a callback that was already posted does nothing after
	 * pause() or clear().
	 */
	private boolean isStopScrollText1Runnable = false;

	public MarqueeText(Context context) {
		this(context, null);
	}

	public MarqueeText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MarqueeText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// The declared background is taken before any child exists and then handed to the image
		// view, so it is scaled with FIT_XY behind the text.
		Drawable declaredBackground = getBackground();
		super.setBackgroundDrawable(null);

		imageView = new ImageView(getContext());
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setImageDrawable(declaredBackground);
		this.addView(imageView, new FrameLayout.LayoutParams(1, 1));

		tvFrameLayout = new FrameLayout(getContext());
		FrameLayout.LayoutParams tvFrameLayoutLP = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		tvFrameLayoutLP.gravity = Gravity.CENTER_VERTICAL;
		this.addView(tvFrameLayout, tvFrameLayoutLP);

		tvLinearLayout1 = new LinearLayout(getContext());
		tvLinearLayout1.setOrientation(LinearLayout.HORIZONTAL);
		// Both copies start hidden; play() or reDraw makes copy 1 visible.
		tvLinearLayout1.setVisibility(View.INVISIBLE);
		tvFrameLayout.addView(tvLinearLayout1, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		textView1 = new TextView(getContext());
		textView1.setSingleLine(true);
		textView1.setEllipsize(null);
		tvLinearLayout1.addView(textView1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		tvLinearLayout2 = new LinearLayout(getContext());
		tvLinearLayout2.setOrientation(LinearLayout.HORIZONTAL);
		tvLinearLayout2.setVisibility(View.INVISIBLE);
		tvFrameLayout.addView(tvLinearLayout2, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		textView2 = new TextView(getContext());
		textView2.setSingleLine(true);
		textView2.setEllipsize(null);
		tvLinearLayout2.addView(textView2, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setVisibility(int visibility) {
		Log.info("setVisibility visibility=" + visibility);
		super.setVisibility(visibility);
	}

	public void setBackgroundURL(String url) {
		Log.info("setBackgroundURL url=" + url);
		if (!TextUtils.isEmpty(url))
			ImageCache.displayImage(url, imageView, 0, null, true, 0);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		Log.info("setBackgroundDrawable background=" + background);
		if (imageView == null) {
			super.setBackgroundDrawable(background);
			return;
		}
		super.setBackgroundDrawable(null);
		imageView.setImageDrawable(background);
	}

	public void setBackgroundAlpha(int _alpha) {
		Log.info("setBackgroundAlpha _alpha=" + _alpha);
		// Values outside 0..255 are ignored. The alpha is applied only to the drawable currently
		// in the image view.
		if (_alpha >= 0 && _alpha <= 255) {
			bgAlpha = _alpha;
			Drawable background = imageView.getDrawable();
			if (background != null)
				background.setAlpha(bgAlpha);
		}
	}

	/**
	 * Empty or null text is ignored. A running marquee is stopped; an idle one is only flagged for
	 * the next layout pass.
	 */
	public void setText(String text) {
		Log.info("setText text=" + text);
		if (!TextUtils.isEmpty(text)) {
			txtValues = new String[1];
			txtValues[0] = text;
			if (status != Status.none)
				clear();
			else
				isOnLayoutChange = true;
		}
	}

	public void setText(String[] texts) {
		Log.info("setText texts=" + texts);
		if (texts != null && texts.length > 0) {
			txtValues = texts;
			if (status != Status.none)
				clear();
			else
				isOnLayoutChange = true;
		}
	}

	public void setTextColor(int color) {
		Log.info("setTextColor color=" + color);
		textView1.setTextColor(color);
		textView2.setTextColor(color);
	}

	/**
	 * Compares the requested size, converted from sp to pixels, with the current pixel size so an
	 * unchanged size does not stop the scroll.
	 */
	public void setTextSize(float size) {
		Log.info("setTextSize size=" + size);
		if (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				getResources().getDisplayMetrics()) != textView1.getTextSize()) {
			textView1.setTextSize(size);
			textView2.setTextSize(size);
			if (status != Status.none)
				clear();
			else
				isOnLayoutChange = true;
		}
	}

	public Typeface getTypeface() {
		return textView1.getTypeface();
	}

	public void setTypeface(Typeface typeface) {
		Log.info("setTypeface typeface=" + typeface);
		if (typeface != textView1.getTypeface()) {
			textView1.setTypeface(typeface);
			textView2.setTypeface(typeface);
			if (status != Status.none)
				clear();
			else
				isOnLayoutChange = true;
		}
	}

	public void setSpaceNumber(int _spaceNumber) {
		Log.info("setSpaceNumber _spaceNumber=" + _spaceNumber);
		if (_spaceNumber >= 0 && spaceNumber != _spaceNumber) {
			spaceNumber = _spaceNumber;
			if (status != Status.none)
				clear();
			else
				isOnLayoutChange = true;
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		Log.info("setPadding left=" + left + "; top=" + "; right=" + right
				+ "; bottom=" + bottom);
		if (left >= 0 && top >= 0 && right >= 0 && bottom >= 0) {
			if (paddingLeft != left || paddingTop != top
					|| paddingRight != right || paddingBottom != bottom) {
				paddingLeft = left;
				paddingTop = top;
				paddingRight = right;
				paddingBottom = bottom;
				controlWidth = 0;
				clear();
				isOnLayoutChange = true;
				tvFrameLayout.setPadding(paddingLeft, paddingTop, paddingRight,
						paddingBottom);
			}
		}
	}

	public void setTextWidthLessViewWidthAllowScroll(boolean _allowScroll) {
		Log.info("setTextWidthLessViewWidthAllowScroll _allowScroll="
				+ _allowScroll);
		if (allowScroll != _allowScroll)
			allowScroll = _allowScroll;
	}

	public void setIntervalTime(long _intervalTime) {
		Log.info("setIntervalTime _intervalTime=" + _intervalTime);
		if (_intervalTime >= 0 && intervalTime != _intervalTime)
			intervalTime = _intervalTime;
	}

	public void setStep(int _step) {
		Log.info("setStep _step=" + _step);
		if (_step >= 0 && step != _step)
			step = _step;
	}

	public void setScrollMode(ScrollMode _scrollMode) {
		Log.info("setScrollMode _scrollMode=" + _scrollMode);
		if (_scrollMode != null && scrollMode != _scrollMode)
			scrollMode = _scrollMode;
	}

	public void setScrollCount(int _scrollCount) {
		Log.info("setScrollCount _scrollCount=" + _scrollCount);
		if (_scrollCount < 0) {
			scrollCount = -1;
		} else {
			scrollCount = _scrollCount;
		}
	}

	public void setScrollIntervalTime(long _scroolIntervalTime) {
		Log.info("setScrollIntervalTime _scroolIntervalTime="
				+ _scroolIntervalTime);
		if (_scroolIntervalTime >= 0) {
			scroolIntervalTime = _scroolIntervalTime;
		}
	}

	/**
	 * Sums the ceiling of each character's advance width, so the result can exceed the exact run
	 * width by up to one pixel per character; a null view falls back to textView1's paint, and
	 * null or empty text gives 0.
	 */
	private int getTextWidth(TextView textView, String text) {
		int ret = 0;
		if (textView == null)
			textView = textView1;
		Paint tempTextPaint = textView.getPaint();
		if (text != null && text.length() > 0) {
			int textLength = text.length();
			float[] widths = new float[textLength];
			tempTextPaint.getTextWidths(text, widths);
			for (int i = 0; i < textLength; i++) {
				ret += (int) Math.ceil(widths[i]);
			}
		}
		return ret;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Stops scrolling and shows static text. A negative index joins all texts with the spacer, an
	 * index past the end shows the first text, and truncateAt controls the ellipsis. Setting each
	 * view's own layout params again asks for a new layout.
	 */
	public void reDraw(int _index, TruncateAt truncateAt) {
		Log.info("reDraw _index=" + _index + "; truncateAt=" + truncateAt);
		clear();
		setTextMode(TextMode.textInTheWindow);
		String value = null;
		if (_index < 0) {
			if (txtValues != null && txtValues.length > 0)
				value = TextUtils.join(formatSpaceNumberToString(spaceNumber), txtValues);
		} else {
			if (txtValues != null && txtValues.length > 0) {
				if (_index < txtValues.length) {
					value = txtValues[_index];
				} else {
					value = txtValues[0];
				}
			}
		}

		imageView.setLayoutParams(imageView.getLayoutParams());

		textView1.setEllipsize(truncateAt);
		textView1.setText(value);
		textView1.setLayoutParams(textView1.getLayoutParams());
		tvLinearLayout1.setLayoutParams(tvLinearLayout1.getLayoutParams());
		textView1.scrollTo(0, 0);
		tvLinearLayout1.scrollTo(0, 0);
		tvLinearLayout1.setVisibility(View.VISIBLE);

		textView2.setLayoutParams(textView2.getLayoutParams());
		tvLinearLayout2.setLayoutParams(tvLinearLayout2.getLayoutParams());
		textView2.scrollTo(0, 0);
		// Copy 2 is parked one window-width to the right and hidden, where play() also expects it.
		tvLinearLayout2.scrollTo(-controlWidth, 0);
		tvLinearLayout2.setVisibility(View.INVISIBLE);

		super.setLayoutParams(super.getLayoutParams());
	}

	/**
	 * Restarts the marquee from scratch whenever the padded width differs from the last known
	 * width, or when an earlier play() had to wait for a width.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (isOnLayoutChange || changed) {
			isOnLayoutChange = false;
			int newControlWidth = right - left - paddingLeft - paddingRight;
			if (newControlWidth != controlWidth) {
				onLayoutChangeIsPlay = true;
				controlWidth = newControlWidth;
			}
			Log.info("onLayout controlWidth=" + controlWidth + "; status="
					+ status + "; onLayoutChangeIsPlay="
					+ onLayoutChangeIsPlay + "; changed=" + changed);
			if (onLayoutChangeIsPlay) {
				onLayoutChangeIsPlay = false;
				status = Status.none;
				play(0);
			}
		}
	}

	/**
	 * Scrolling is refused when the width is unknown, there is no text, or scrollCount is 0. With
	 * allowScroll false it scrolls only a single text wider than the window: one 300px text in a
	 * 200px window scrolls, but two texts never do.
	 */
	private boolean isCanScroll() {
		Log.info("isCanScroll allowScroll=" + allowScroll + "; controlWidth="
				+ controlWidth + "; scrollCount=" + scrollCount);
		boolean ret = true;
		if (controlWidth <= 0
				|| (txtValues == null || txtValues.length <= 0)
				|| (!allowScroll
						&& !(txtValues.length == 1 && getTextWidth(
								null, txtValues[0]) > controlWidth))
				|| (scrollCount != -1 && (scrollCount <= 0)))
			ret = false;
		return ret;
	}

	/**
	 * From none it rebuilds the text and positions both copies; from pause it only reposts the
	 * Runnable; from play or playing it returns false. A refusal caused by a zero width is
	 * remembered so onLayout can start later.
	 */
	public boolean play(int _itemIndex) {
		Log.info("play _itemIndex=" + _itemIndex + "; status=" + status);
		boolean ret = false;
		if (isCanScroll()) {
			isStopScrollText1Runnable = false;
			if (status == Status.none) {
				if (scrollMode == ScrollMode.fromLeftToRight) {
					status = Status.play;
					if (mode == Mode.AD) {
						setTextMode(TextMode.textOutsideTheWindow);
					} else if (mode == Mode.normal) {
						setTextMode(TextMode.textInTheWindow);
					}
					if (scrollCount == -1) {
						currentScrollNumber = -1;
					} else if (scrollCount > 0)
						currentScrollNumber = 0;
					scrollItemIndex1Start = 0;
					scrollItemIndex1End = 0;
					scrollItemIndex2Start = 0;
					scrollItemIndex2End = 0;
					scrollText1Handler.removeCallbacks(scrollText1Runnable);
					textView1.setEllipsize(null);
					String tempStr;
					scrollTxtValue.clear();
					StringBuilder sb = new StringBuilder();
					for (String v : txtValues) {
						tempStr = v + formatSpaceNumberToString(spaceNumber);
						sb.append(tempStr);
						scrollTxtValue.add(tempStr);
					}
					// 文字不足控件宽度时重复拼接
					while (getTextWidth(textView1, sb.toString()) <= controlWidth) {
						for (String v : txtValues) {
							tempStr = v + formatSpaceNumberToString(spaceNumber);
							sb.append(tempStr);
							scrollTxtValue.add(tempStr);
						}
					}

					textView1.setText(sb.toString());
					textView2.setText(sb.toString());
					if (textMode == TextMode.textOutsideTheWindow) {
						textView1.scrollTo(0, 0);
						// A negative layout scroll shifts the content right, so at -controlWidth
						// the text starts exactly at the right edge.
						tvLinearLayout1.scrollTo(-controlWidth, 0);
						tvLinearLayout1.setVisibility(View.VISIBLE);

						textView2.scrollTo(0, 0);
						tvLinearLayout2.scrollTo(-controlWidth, 0);
						tvLinearLayout2.setVisibility(View.INVISIBLE);
					} else if (textMode == TextMode.textInTheWindow) {
						textView1.scrollTo(0, 0);
						tvLinearLayout1.scrollTo(0, 0);
						tvLinearLayout1.setVisibility(View.VISIBLE);

						textView2.scrollTo(0, 0);
						tvLinearLayout2.scrollTo(-controlWidth, 0);
						tvLinearLayout2.setVisibility(View.INVISIBLE);
					}
					scrollText1Handler.postDelayed(scrollText1Runnable, 0);
					ret = true;
				}
			} else if (status == Status.pause) {
				status = Status.play;
				scrollText1Handler.postDelayed(scrollText1Runnable, 0);
				ret = true;
			}
		} else {
			if (controlWidth <= 0) {
				onLayoutChangeIsPlay = true;
			}
		}
		return ret;
	}

	/**
	 * Returns false when nothing is running. The flag and removeCallbacks together stop both
	 * pending and already-dequeued ticks.
	 */
	public boolean pause() {
		Log.info("pause status=" + status);
		boolean ret = true;
		if (status == Status.play || status == Status.playing) {
			status = Status.pause;
			isStopScrollText1Runnable = true;
			if (scrollText1Handler != null && scrollText1Runnable != null) {
				scrollText1Handler.removeCallbacks(scrollText1Runnable);
			}

		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Created during construction, so it posts to the looper of the thread that built the view.
	 */
	private Handler scrollText1Handler = new Handler();
	private Runnable scrollText1Runnable = new Runnable() {
		@Override
		public void run() {
			if (!isStopScrollText1Runnable
					&& (status == Status.play || status == Status.playing)) {
				status = Status.playing;
				if (scrollMode == ScrollMode.fromLeftToRight) {
					long _lastingTime = intervalTime;
					if (textMode == TextMode.textOutsideTheWindow) {
						int layout1X = tvLinearLayout1.getScrollX();
						// Stops the entry slide at 0 even when step does not divide the distance.
						// With width 200 and step 3 the tick at -2 clamps to 0 and switches mode
						// at once, and the next tick waits scroolIntervalTime instead of
						// intervalTime.
						if (layout1X == 0 || layout1X + step > 0) {
							if (layout1X + step > 0)
								tvLinearLayout1.scrollTo(0, 0);
							setTextMode(TextMode.textInTheWindow);
							_lastingTime = scroolIntervalTime;
						} else {
							tvLinearLayout1.scrollTo(layout1X + step, 0);
						}
						if (callBackListener != null) {
							if (layout1X < 0) {
								int index1=-1;
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < scrollTxtValue.size()
										&& scrollItemIndex1Start > 0
										&& i < scrollItemIndex1Start; i++)
									sb.append(scrollTxtValue.get(i));
								// The distance from the segment's left edge to the window's right
								// edge, using the scroll position from before this tick's move.
								// With width 200 and step 2, segment 0 fires at -200, and a 60px
								// segment 1 fires when layout1X is -140.
								int tempW = getTextWidth(textView1,
										sb.toString()) - controlWidth - layout1X;
								if(tempW>=0&&tempW<step){
									index1 = getItemIndexByTxtValues(scrollItemIndex1Start);
									Log.info("callBackListener onItemScrollStart index1="
											+index1+"; textMode="+textMode);
									
									if(index1>=0)
										callBackListener.onItemScrollStart(index1);
									
									if (scrollItemIndex1Start < scrollTxtValue
											.size() - 1)
										scrollItemIndex1Start++;
								}
							}
						}
						scrollText1Handler
								.postDelayed(scrollText1Runnable, _lastingTime);
					} else if (textMode == TextMode.textInTheWindow) {
						int text1X = textView1.getScrollX();
						int text2X = textView2.getScrollX();
						int layout1X = tvLinearLayout1.getScrollX();
						int layout2X = tvLinearLayout2.getScrollX();
						int textView1Width = getTextWidth(textView1, textView1
								.getText().toString());
						int textView2Width = getTextWidth(textView2, textView2
								.getText().toString());
						// When a finite count is reached the Runnable is not reposted, so
						// scrolling stops here.
						if (scrollCount == -1
								|| (scrollCount > 0 && currentScrollNumber < scrollCount)) {
							// Leapfrog order matters. A copy scrolled past its whole width is
							// reset off-right and hidden. A copy within one window-width of its
							// end pulls the other copy in while that one is still off-screen (layout2X <
							// 0 or layout1X < 0).
							if (text1X >= textView1Width) {
								textView1.scrollTo(0, 0);
								tvLinearLayout1.scrollTo(-controlWidth, 0);
								tvLinearLayout1.setVisibility(View.INVISIBLE);
								textView2.scrollTo(text2X + step, 0);
							} else if (text2X >= textView2Width) {
								textView2.scrollTo(0, 0);
								tvLinearLayout2.scrollTo(-controlWidth, 0);
								tvLinearLayout2.setVisibility(View.INVISIBLE);
								textView1.scrollTo(text1X + step, 0);
							} else if (text1X >= textView1Width - controlWidth
									&& layout2X < 0) {
								tvLinearLayout2.scrollTo(layout2X + step, 0);
								tvLinearLayout2.setVisibility(View.VISIBLE);
								textView1.scrollTo(text1X + step, 0);
							} else if (text2X >= textView2Width - controlWidth
									&& layout1X < 0) {
								tvLinearLayout1.scrollTo(layout1X + step, 0);
								tvLinearLayout1.setVisibility(View.VISIBLE);
								textView2.scrollTo(text2X + step, 0);
							} else {
								// Clamps a layout that overshot 0 on its last entry step, so a
								// copy that has fully entered scrolls only through its text view.
								if (layout1X > 0)
									tvLinearLayout1.scrollTo(0, 0);
								if (layout2X > 0)
									tvLinearLayout2.scrollTo(0, 0);
								if (tvLinearLayout1.getVisibility() == View.VISIBLE)
									textView1.scrollTo(text1X + step, 0);
								if (tvLinearLayout2.getVisibility() == View.VISIBLE)
									textView2.scrollTo(text2X + step, 0);
							}

							StringBuilder sb1 = new StringBuilder();
							StringBuilder sb2 = new StringBuilder();
							// End events are tracked only for the copy whose layout is at 0, and
							// the other copy's end index is reset so it restarts from segment 0 on
							// its next pass.
							if (text1X > 0 && layout1X == 0) {
								scrollItemIndex2End = 0;
								for (int i = 0; i < scrollTxtValue.size(); i++) {
									if (i <= scrollItemIndex1End)
										sb1.append(scrollTxtValue.get(i));
									else
										break;
								}
								int tempW = getTextWidth(textView1,
										sb1.toString());

								// A segment ends when the text scroll reaches the summed width
								// through scrollItemIndex1End, within one step. With step 2 and
								// tempW 101, text1X = 100 misses and text1X = 102 fires.
								if (text1X == tempW || (text1X > tempW
										&& (text1X - tempW < step))) {
									if (callBackListener != null) {
										int index1 = getItemIndexByTxtValues(scrollItemIndex1End);
										Log.info("callBackListener onItemScrollEnd index1="
												+ index1
												+ "; txtValues.length="
												+ txtValues.length);
										if (index1 >= 0) {
											callBackListener
													.onItemScrollEnd(index1);
											if (index1 == txtValues.length - 1) {
												callBackListener
														.onItemsScrollComplete();
											}
										}
									}
									// Wraps to 0 after the last segment. The count increments
									// whether or not a listener is set, so scrollCount limits the
									// number of segment ends.
									if (scrollItemIndex1End < scrollTxtValue
											.size() - 1)
										scrollItemIndex1End++;
									else
										scrollItemIndex1End = 0;
									if (scrollCount > 0
											&& currentScrollNumber < scrollCount)
										currentScrollNumber++;
								}
							} else if (text2X > 0 && layout2X == 0) {
								scrollItemIndex1End = 0;
								for (int i = 0; i < scrollTxtValue.size(); i++) {
									if (i <= scrollItemIndex2End)
										sb1.append(scrollTxtValue.get(i));
									else
										break;
								}
								int tempW = getTextWidth(textView2,
										sb1.toString());

								if (text2X == tempW || (text2X > tempW
										&& (text2X - tempW < step))) {
									if (callBackListener != null) {
										int index2 = getItemIndexByTxtValues(scrollItemIndex2End);
										Log.info("callBackListener onItemScrollEnd index2="
												+ index2
												+ "; txtValues.length="
												+ txtValues.length);
										if (index2 >= 0) {
											callBackListener
													.onItemScrollEnd(index2);
											if (index2 == txtValues.length - 1) {
												callBackListener
														.onItemsScrollComplete();
											}
										}
									}
									if (scrollItemIndex2End < scrollTxtValue
											.size() - 1)
										scrollItemIndex2End++;
									else
										scrollItemIndex2End = 0;
									if (scrollCount > 0
											&& currentScrollNumber < scrollCount)
										currentScrollNumber++;
								}
							}
							
							// Start events for a copy that is still entering. The added step
							// shifts the test one tick later than in the entry phase: with width
							// 200 and step 2, segment 0 fires when layout1X is -198.
							if(text1X==0&&layout1X<0&&layout1X>-controlWidth){
								scrollItemIndex2Start = 0;
								for (int i = 0; i < scrollTxtValue.size()
										&& scrollItemIndex1Start > 0
										&& i < scrollItemIndex1Start; i++)
									sb2.append(scrollTxtValue.get(i));
								int tempW = getTextWidth(textView1,
										sb2.toString()) - controlWidth - layout1X + step;
								if(tempW>=0&&tempW<step){
									int index1 = getItemIndexByTxtValues(scrollItemIndex1Start);
									Log.info("callBackListener onItemScrollStart index1="
											+index1+"; textMode="+textMode);
									
									if(index1>=0&&callBackListener!=null)
										callBackListener.onItemScrollStart(index1);
									
									if (scrollItemIndex1Start < scrollTxtValue
											.size() - 1)
									scrollItemIndex1Start++;
								}
							}else if(text2X==0&&layout2X<0&&layout2X>-controlWidth){
								scrollItemIndex1Start = 0;
								for (int i = 0; i < scrollTxtValue.size()
										&& scrollItemIndex2Start > 0
										&& i < scrollItemIndex2Start; i++)
									sb2.append(scrollTxtValue.get(i));
								int tempW = getTextWidth(textView2,
										sb2.toString()) - controlWidth - layout2X + step;
								if(tempW>=0&&tempW<step){
									int index2 = getItemIndexByTxtValues(scrollItemIndex2Start);
									Log.info("callBackListener onItemScrollStart index2="
											+index2+"; textMode="+textMode);
									
									if(index2>=0&&callBackListener!=null)
										callBackListener.onItemScrollStart(index2);
									
									if (scrollItemIndex2Start < scrollTxtValue
											.size() - 1)
									scrollItemIndex2Start++;
								}
							}
							scrollText1Handler.postDelayed(
									scrollText1Runnable, intervalTime);
						} else {
							// Only when the count is exactly reached does clear() reset status to
							// none.
							if (currentScrollNumber == scrollCount) {
								clear();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Returns the first txtValues entry that the segment contains, as a substring. For texts
	 * {"a","ab"} the segment "ab" plus spaces maps to 0, not 1. Returns -1 when nothing matches or
	 * the index is out of range.
	 */
	private int getItemIndexByTxtValues(int scrollIndex) {
		int ret = -1;
		if (txtValues != null && txtValues.length > 0 && scrollIndex >= 0
				&& scrollIndex < scrollTxtValue.size()) {
			String sTxtValue = scrollTxtValue.get(scrollIndex);
			for (int i = 0; i < txtValues.length; i++) {
				if (sTxtValue.contains(txtValues[i])) {
					ret = i;
					break;
				}
			}
		}
		Log.info("getItemIndexByTxtValues ret=" + ret);
		return ret;
	}

	/**
	 * Returns an empty string for zero or negative counts.
	 */
	private String formatSpaceNumberToString(int _spaceNumber) {
		String ret = "";
		if (_spaceNumber >= 0) {
			for (int i = 0; i < _spaceNumber; i++)
				ret += " ";
		}
		Log.info("formatSpaceNumberToString ret=" + ret);
		return ret;
	}

	/**
	 * Stops the Runnable and resets status and all segment indices. It leaves the text, the view
	 * positions and controlWidth unchanged, so play() must run again to rebuild.
	 */
	private void clear() {
		Log.info("clear");
		isStopScrollText1Runnable = true;
		if (scrollText1Handler != null && scrollText1Runnable != null)
			scrollText1Handler.removeCallbacks(scrollText1Runnable);
		status = Status.none;
		currentScrollNumber = 0;
		scrollItemIndex1Start = 0;
		scrollItemIndex1End = 0;
		scrollItemIndex2Start = 0;
		scrollItemIndex2End = 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.info("onDetachedFromWindow");
		clear();
		// Zeroing the width makes the layout after reattaching count as a width change and start
		// the marquee again.
		controlWidth = 0;
		super.onDetachedFromWindow();
	}

	@Override
	protected void finalize() throws Throwable {
		Log.info("finalize");
		clear();
		controlWidth = 0;
		super.finalize();
	}
}
