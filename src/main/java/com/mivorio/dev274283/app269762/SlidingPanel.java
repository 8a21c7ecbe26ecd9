/*
 * A LinearLayout that reads a duration from its SlidingPanel styled attributes, loads the fade
 * animation once at construction and keeps an animation listener bound to itself; SavedState adds
 * a single int to the base view state.
 */
package com.mivorio.dev274283.app269762;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean open = false;
   
   	private Animation fadeAnimation = null;
    
    public SlidingPanel(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 ms when the layout omits the attribute, the same value as the field
        // default.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // recycle hands the array back for reuse, so it has to come after the last read.
        a.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(this);

    static class SavedState extends View.BaseSavedState {

        int value;

        SavedState(final Parcel in) {
            super(in);
            // The int is read after the base state, in the same order writeToParcel writes it.
            value = in.readInt();
        }

        @Override public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    }
}
