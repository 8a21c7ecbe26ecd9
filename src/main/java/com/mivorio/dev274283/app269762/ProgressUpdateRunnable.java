/*
 * Pushes the service's playback position to the seek bar and the elapsed-time label. While
 * playing, it posts radio.progressRunnable again one second later, so the updates stop once
 * playback stops or the service is gone.
 */
package com.mivorio.dev274283.app269762;

final class ProgressUpdateRunnable implements Runnable {

	private final Radio32526 radio;

	ProgressUpdateRunnable(Radio32526 radio) {
		this.radio = radio;
	}

	public final void run() {

		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int progress = radio.audioService.getPosition();
				// A position of -1 is still passed to the seek bar unchanged, but the label shows
				// "0:00" instead of a formatted time.
				if (progress != -1) {
					radio.seekBar.setProgress(progress);
					Radio32526.showCurrentTime(radio, Radio32526.formatDuration(progress));
				} else {
					radio.seekBar.setProgress(progress);
					Radio32526.showCurrentTime(radio, "0:00");
				}

				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
				}
			} else {


				// Without a seek bar, the time label's handler carries the repost.
				int progress = radio.audioService.getPosition();

				if (progress != -1) {
					Radio32526.showCurrentTime(radio, Radio32526.formatDuration(progress));
				} else {
					Radio32526.showCurrentTime(radio, "0:00");
				}

				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.progressRunnable, 1000L);
				}
			}
		}
	}
}
