package com.mivorio.dev274283.app269762;

import android.view.animation.Animation;

/**
 * The animation listener a SlidingPanel holds for its slide; the panel keeps no state for it to
 * change, so it only ties the listener to its panel.
 */
final class SlidingPanelAnimationListener implements Animation.AnimationListener
{
	final SlidingPanel panel;

	SlidingPanelAnimationListener(SlidingPanel panel)
	{
		this.panel = panel;
	}
	public void onAnimationStart(Animation animation)
	{
	}
	public void onAnimationRepeat(Animation animation)
	{
	}
	public void onAnimationEnd(Animation animation)
	{
	}
}
