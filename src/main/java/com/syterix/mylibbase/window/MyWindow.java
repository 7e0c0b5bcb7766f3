/*
 * Hosts a full-screen overlay view in the system WindowManager. The constructor fills the layout
 * params once. open() lets the subclass build its children through initView() and then adds the
 * view. close() removes the view and can also drop its children. The isAddToWindow flag keeps add
 * and remove from running twice.
 */
package com.syterix.mylibbase.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syterix.mylibprintlog.Logger;

/**
 * 窗口的基类、包含一些窗口最基本的操作
 */
public abstract class MyWindow extends FrameLayout {
	protected Context context = null;
	protected WindowManager.LayoutParams params = null;
	private static Logger Log = Logger.getLogger(MyWindow.class);
	WindowManager windowManager = null;
	
	/**
	 * 是否现在添加到windowmanage了
	 */
	boolean isAddToWindow = false;
	
	/**
	 * 构造方法、必须要传入一个context
	 * @param _context 用于创建windowmanage、必须要传入一个context
	 * @param canFocus 设置true该窗体可以获得焦点
	 */
	public MyWindow(Context _context, boolean canFocus) {
		super(_context);
		Log.info("MyWindow canFocus=" + canFocus);
		context = _context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		} else {
			params.type = WindowManager.LayoutParams.TYPE_TOAST;
		}
		params.gravity = Gravity.START | Gravity.TOP;
		params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		// This assignment replaces the outside-touch flag instead of adding to it, so a
		// non-focusable window has only FLAG_NOT_FOCUSABLE set.
		if (!canFocus) {
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.format = PixelFormat.RGBA_8888;
	}
	
	/**
	 * 打开窗体
	 * @return 返回true代表成功打开
	 */
	public boolean open() {
		Log.info("open isAddToWindow=" + isAddToWindow);
		boolean result = false;
		if ((windowManager != null) && (params != null)) {
			// initView() runs on every open, even when the view is already added and
			// addViewToWindow() returns early, so it may run more than once for one added window.
			initView();
			addViewToWindow();
			result = true;
		}
		return result;
	}
	
	/**
	 * 关闭窗体
	 * @param isRemoveChildViews 为true代表移除窗体内部的全部子视图
	 */
	public void close(boolean isRemoveChildViews) {
		Log.info("close isAddToWindow=" + isAddToWindow + "; isRemoveChildViews=" + isRemoveChildViews);
		
		removeViewToWindow();
		
		if (getChildCount() > 0 && isRemoveChildViews) {
			// The tag stored under the key Integer.MAX_VALUE is cleared together with the
			// children.
			if (getTag(Integer.MAX_VALUE) != null)
				setTag(Integer.MAX_VALUE, null);
			removeAllViews();
		}
	}
	
	/**
	 * 将窗体添加到windowmanage
	 */
	public void addViewToWindow() {
		// Because of this guard, a second open() does not ask the window manager to add the same
		// view again.
		if (isAddToWindow)
			return;
		if (windowManager != null) {
			windowManager.addView(this, params);
			isAddToWindow = true;
		}
	}
	
	/**
	 * 将窗体从windowmanage移除
	 */
	public void removeViewToWindow() {
		if (windowManager != null && isAddToWindow) {
			windowManager.removeView(this);
			isAddToWindow = false;
		}
	}
	
	/**
	 * 由子类继承，用于设置child view的一些操作
	 */
	public abstract void initView() ;
	
	/**
	 * 判断该子窗体是否正在显示
	 * @return 当可见是返回true
	 */
	public boolean isShow() {
		return isShown();
	}
	
	public boolean isAddToWindow() {
		return isAddToWindow;
	}
}
