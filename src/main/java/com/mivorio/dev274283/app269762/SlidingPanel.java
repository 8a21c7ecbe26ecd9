package com.mivorio.dev274283.app269762;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean open = false;
   
   	private Animation fadeAnimation = null;
    
    public SlidingPanel(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        // Reads the duration attribute, falling back to 300 ms when it is absent.
        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // index 0 holds the duration attribute
        duration = a.getInt(0, 300);
        // A TypedArray must be recycled once read and not used after this.
        a.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        
        final String method = "SlidingPanel construct" + " isOpen: " + open;
    }

    Animation.AnimationListener animationListener = new SlidingPanelAnimationListener(this);

}
