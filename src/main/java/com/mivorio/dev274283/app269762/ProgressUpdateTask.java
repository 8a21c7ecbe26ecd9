/*
 * Shows the current playback position and, while the service is playing, posts
 * radio.progressUpdater again after 1000 ms. A position of -1 is shown as 0:00. With a seek bar,
 * the bar is also set, to -1 in that case. Nothing happens without a service.
 */
package com.mivorio.dev274283.app269762;

final class ProgressUpdateTask implements Runnable
{
	final Radio32514 radio;
	
	ProgressUpdateTask(Radio32514 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		if(radio.audioService != null)
			if(radio.seekBar != null)
			{//layout with a seek bar
				int position = radio.audioService.getPosition();
				if(position != -1)
				{
					radio.seekBar.setProgress(position);
					radio.setTimeText(FormatUtil.getDurationText(position));
				}
				else
				{
					radio.seekBar.setProgress(position);
					radio.setTimeText("0:00");
				}
				if(radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
			}
			else
			{//layout without a seek bar
				int position = radio.audioService.getPosition();
				if(position != -1)
					radio.setTimeText(FormatUtil.getDurationText(position));
				else
					radio.setTimeText("0:00");
				// Without a seek bar, the time view carries the delayed post.
				if(radio.audioService.isPlaying())
					radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000L);
			}
	}
	
}
