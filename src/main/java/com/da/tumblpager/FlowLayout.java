/*
 * Places the visible children in rows from left to right, and starts a new row when the next
 * child, margins included, would pass the inner width. onMeasure and onLayout walk the children
 * with the same row-breaking rule, so the places laid out match the size measured. Both skip GONE
 * children and cast every child's layout params to MarginLayoutParams, so a child without margin
 * params throws ClassCastException. Each row is as tall as its tallest child, and the rows stack
 * with no gap between them.
 */
package com.da.tumblpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right and wraps to a new row when the next one does not fit the
 * width. Children carry MarginLayoutParams (GenerateMedia gives the tag labels LinearLayout ones).
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The measured width is the widest row. For example, with an inner width of 100 and children
	 * 60, 50 and 30 wide, 60 + 50 passes 100, so 50 starts a second row that then holds 80; the
	 * width is max(60, 50, 80) = 80. An UNSPECIFIED width spec never wraps, so all children share
	 * one row.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		int x = 0, rowHeight = 0, height = 0, width = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// A new row starts when this child would pass the right edge
			if (!unbounded && x > 0 && x + childWidth > maxWidth) {
				height += rowHeight;
				x = rowHeight = 0;
			}
			x += childWidth;
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, childHeight);
		}
		// The loop adds a row's height only when it breaks, so the last row is added here.
		height += rowHeight;

		// resolveSize lets an EXACTLY spec fix the size and an AT_MOST spec cap it; otherwise the
		// content size plus padding is used.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	/**
	 * The width comes from the bounds given here and not from a spec, and wrapping is always
	 * applied.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			if (x > 0 && x + childWidth > maxWidth) {
				y += rowHeight;
				x = rowHeight = 0;
			}
			// Margins move the child, but the bounds it gets are only its own measured size.
			int left = getPaddingLeft() + x + lp.leftMargin;
			int top = getPaddingTop() + y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
		}
	}
}
