/*
 * A red, rounded count label. On construction it moves its target view into a new FrameLayout,
 * which takes the target's old index and layout params in the parent, and then sits above the
 * target at the top-right corner. The label starts hidden, and show, hide and toggle switch its
 * visibility. setBadgeBackgroundColor recolors the GradientDrawable that it uses as its
 * background.
 */
package com.example.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 显示在目标控件右上角的数字标记
 */
public class BadgeView extends TextView {
	/**
	 * Kept as a field so that setBadgeBackgroundColor can recolor the drawable after it has been
	 * set as the background.
	 */
	private GradientDrawable badgeBg = new GradientDrawable();

	public BadgeView(Context context, View target) {
		super(context);
		// Four density-independent pixels in pixels. For example, at density 2 pad is 8 px, which
		// gives a 16 px corner radius, 8 px side padding and 24 px elevation.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		badgeBg.setCornerRadius(pad * 2);
		badgeBg.setColor(Color.RED);
		setBackground(badgeBg);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setPadding(pad, 0, pad, 0);
		setElevation(pad * 3); // 画在按钮的上面
		setVisibility(View.GONE);
		applyTo(target);
	}

	// 用FrameLayout包住目标控件，标记放在它的右上角
	private void applyTo(View target) {
		// The target must already be attached to a ViewGroup. Its slot index and layout params are
		// read before removal, so the container takes exactly that place.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// The target is removed before it is added to the container, because a view can have only
		// one parent.
		parent.removeView(target);
		FrameLayout container = new FrameLayout(getContext());
		parent.addView(container, index, lp);
		container.addView(target);
		// Added after the target, so the badge is drawn on top of it.
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void setBadgeBackgroundColor(int color) {
		badgeBg.setColor(color);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void toggle() {
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
