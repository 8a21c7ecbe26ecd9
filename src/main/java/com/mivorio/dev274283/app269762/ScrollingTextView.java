/*
 * Keeps marquee text scrolling by making focus one-way: isFocused is pinned to true, and both
 * focus callbacks forward only gains, of the view itself or of its window, to TextView. The three
 * constructors pass their arguments straight through, so the view can be created from code or
 * inflated from layout XML, with or without a default style.
 */
package com.mivorio.dev274283.app269762;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

        public ScrollingTextView(final Context context) {
            super(context);
        }

        public ScrollingTextView(final Context context, final AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public ScrollingTextView(final Context context, final AttributeSet attributeSet, int defStyle) {
            super(context, attributeSet, defStyle);
        }

        // always report focus so the marquee text keeps scrolling

        @Override public boolean isFocused() {
            return true;
        }

        @Override protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
            if (focused) {
                super.onFocusChanged(focused, direction, previouslyFocusedRect);
            }
            // losing focus is not passed on
        }

        @Override public void onWindowFocusChanged(final boolean hasWindowFocus) {
            if (hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
            }
            // losing window focus is not passed on
        }

    }
