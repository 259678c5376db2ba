/*
 * Stand-in for the MultiViewPager library (com.pixplicity.multiviewpager), written for this project:
 * a support ViewPager that shows the neighbouring pages beside the current one. The layout names,
 * with the attribute matchChildWidth (app:matchChildWidth="@id/..."), the view inside each page that
 * is the visible card, centred in its page; after measuring, the pager sets a negative page margin
 * so that pages step by that card's width, and the neighbours' cards show at both sides. A page
 * transformer then sees the neighbours at positions of card width / pager width (e.g. +-0.3), not
 * +-1. Page roots must be transparent, as they overlap. Without the attribute it is a plain
 * ViewPager.
 */
package com.pixplicity.multiviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MultiViewPager extends ViewPager {

    private static final String ATTR_MATCH_CHILD_WIDTH = "matchChildWidth";

    /** Id of the view in each page whose width is the step between pages, 0 when not set. */
    private int matchChildWidthId;

    public MultiViewPager(Context context) {
        super(context);
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (ATTR_MATCH_CHILD_WIDTH.equals(attrs.getAttributeName(i))) {
                matchChildWidthId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (matchChildWidthId == 0) {
            return;
        }
        View card = findViewById(matchChildWidthId);
        if (card == null) {
            return;
        }
        int clientWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int margin = Math.min(0, card.getMeasuredWidth() - clientWidth);
        if (margin != getPageMargin()) {
            setPageMargin(margin);
        }
    }
}
