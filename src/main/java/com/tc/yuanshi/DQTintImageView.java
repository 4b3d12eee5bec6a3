/*
 * Shows one image in two stacked ImageViews from an inflated layout, one plain and one red-tinted,
 * with only one visible at a time. Both views always get the same image. setTint records which one
 * to show, and touch handling shows the tinted one while pressed.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DQTintImageView extends FrameLayout {

	/**
	 * This is the state that touch release restores. Only setTint changes it.
	 */
	private Boolean			isTint;

	private ImageView	tint_iv_normal;

	private ImageView	tint_iv_red_tint;

	public DQTintImageView(Context context) {
		this(context, null, 0);
	}

	public DQTintImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DQTintImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Because no parent is passed to inflate, the root's own layout attributes are dropped.
		// addView then gives it FrameLayout's default parameters.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_tint_imageview, null);
		tint_iv_normal = (ImageView) view.findViewById(R.id.tint_iv_normal);
		tint_iv_red_tint = (ImageView) view.findViewById(R.id.tint_iv_red_tint);
		addView(view);

		// Visibility is not set here, so until setTint is called the layout XML decides which view
		// shows, whatever isTint says.
		isTint = false;
	}

	public void setImageResource(int resId) {
		tint_iv_normal.setImageResource(resId);
		tint_iv_red_tint.setImageResource(resId);
	}

	public void setImageBitmap(Bitmap bm) {
		tint_iv_normal.setImageBitmap(bm);
		tint_iv_red_tint.setImageBitmap(bm);
	}

	public void setTint(boolean tint) {
		isTint = tint;

		if (isTint) {
			tint_iv_normal.setVisibility(View.GONE);
			tint_iv_red_tint.setVisibility(View.VISIBLE);
		} else {
			tint_iv_normal.setVisibility(View.VISIBLE);
			tint_iv_red_tint.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While pressed, the tinted view shows whatever isTint is. On release or cancel, setTint restores
		// the stored state.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			tint_iv_normal.setVisibility(View.GONE);
			tint_iv_red_tint.setVisibility(View.VISIBLE);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setTint(isTint);
		}

		// UP and CANCEL reach this method only if DOWN returned true, which View.onTouchEvent does
		// for a clickable view. The restore through setTint depends on that.
		return super.onTouchEvent(event);
	}
}
