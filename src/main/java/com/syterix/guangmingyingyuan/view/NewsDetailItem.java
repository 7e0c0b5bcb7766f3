/*
 * A FrameLayout that exposes a public NewsDetailItemBinding field; its constructor only passes the
 * context on and leaves binding null.
 */
package com.syterix.guangmingyingyuan.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.syterix.guangmingyingyuan.databinding.NewsDetailItemBinding;

public class NewsDetailItem extends FrameLayout {
	public NewsDetailItemBinding binding;
	public NewsDetailItem(Context context) {
		super(context);
	}
}
