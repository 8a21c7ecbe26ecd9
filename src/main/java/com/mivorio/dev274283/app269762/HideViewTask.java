/*
 * Switches the current-time view between visible and invisible on each run, so repeated runs make
 * it blink; it does nothing while the view is null.
 */
package com.mivorio.dev274283.app269762;

import android.view.View;

final class HideViewTask implements Runnable
{
	final Radio32514 radio;
	
	HideViewTask(Radio32514 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		if(radio.timeCurrentView != null)
		{
			if(radio.timeVisible)
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			else
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			radio.timeVisible = !radio.timeVisible;
		}
	}
	
}
