/*
 * Extends Glide's circle crop: once the parent has cropped the image to a circle, it strokes a
 * ring of the given color around the edge. The border width is scaled once in the constructor
 * through DisplayUtil.widthpx2px. Equality, hash and disk cache key all combine the class name,
 * that scaled width and the color, so instances with equal values share cached results.
 */
package com.syterix.libImageCache.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.syterix.mylibbase.fontsize.DisplayUtil;

import java.security.MessageDigest;

public class CircleCropBorder extends CircleCrop{
	private float mBorderWidth = 0 ;
	private Paint mBorderPaint = null ;
	public CircleCropBorder(float borderWidth,int color) {
		super();
		System.out.println("CircleCropBorder "+DisplayUtil.widthpx2px(borderWidth));
		mBorderWidth = DisplayUtil.widthpx2px(borderWidth);
		mBorderPaint = new Paint();
		mBorderPaint.setDither(true);
		// 开启抗锯齿
		mBorderPaint.setAntiAlias(true);
		// 设置颜色
		mBorderPaint.setColor(color);
		// 设置 setStyle
		// STROKE：描边，FILL：填充，STROKE_AND_FILL：描边加填充
		mBorderPaint.setStyle(Paint.Style.STROKE);
		// 设置描边宽度，应该大于 0
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}
	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth,
			int outHeight) {
		Bitmap bitmap =super.transform(pool, toTransform, outWidth, outHeight);
		Canvas canvas = new Canvas(bitmap);
		// The stroke is centred on the path, so the radius is pulled in by half the stroke to keep
		// the ring inside the bitmap; for width 100 and border 4 the radius is 48 and the ring
		// covers 46 to 50.
		canvas.drawCircle(
        		bitmap.getWidth()/2,
        		bitmap.getHeight()/2, 
        		bitmap.getWidth()/2-mBorderWidth/2, 
        		mBorderPaint
        );
		return bitmap;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof CircleCropBorder) {
			CircleCropBorder other = (CircleCropBorder) o;
			return mBorderWidth == other.mBorderWidth
					&& mBorderPaint.getColor() == other.mBorderPaint.getColor();
		}
		return false;
	}
	@Override
	public int hashCode() {
		// Builds the same string as updateDiskCacheKey, so memory and disk caching tell instances
		// apart by the same values; a change to one string should be made to the other.
		return (getClass().getName() + ".10." + mBorderWidth + "." + mBorderPaint.getColor()).hashCode();
	}
	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		messageDigest.update((getClass().getName() + ".10." + mBorderWidth + "." + mBorderPaint.getColor()).getBytes(CHARSET));
	}

}
