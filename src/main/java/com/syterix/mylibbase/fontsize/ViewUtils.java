package com.syterix.mylibbase.fontsize;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewUtils {
	/**
	 * Rescales an inflated view tree whose sizes are design pixels (layouts written in px on the
	 * DisplayUtil reference screen): fixed widths, left/right margins and paddings and text sizes
	 * by the width ratio, fixed heights and top/bottom margins and paddings by the height ratio.
	 * Each call scales again, so a tree is fitted once, right after inflation.
	 */
	public static void autoFit(View view) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			if (lp.width > 0) {
				lp.width = DisplayUtil.widthpx2px(lp.width);
			}
			if (lp.height > 0) {
				lp.height = DisplayUtil.heightpx2px(lp.height);
			}
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				mlp.leftMargin = DisplayUtil.widthpx2px(mlp.leftMargin);
				mlp.rightMargin = DisplayUtil.widthpx2px(mlp.rightMargin);
				mlp.topMargin = DisplayUtil.heightpx2px(mlp.topMargin);
				mlp.bottomMargin = DisplayUtil.heightpx2px(mlp.bottomMargin);
			}
			view.setLayoutParams(lp);
		}
		view.setPadding(DisplayUtil.widthpx2px(view.getPaddingLeft()), DisplayUtil.heightpx2px(view.getPaddingTop()),
				DisplayUtil.widthpx2px(view.getPaddingRight()), DisplayUtil.heightpx2px(view.getPaddingBottom()));
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.widthpx2px(tv.getTextSize()));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				autoFit(group.getChildAt(i));
			}
		}
	}
}
