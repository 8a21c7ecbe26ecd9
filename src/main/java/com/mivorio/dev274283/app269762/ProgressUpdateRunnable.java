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
				// -1 means no position; the bar is still set to it and the time shows 0:00.
				if (progress != -1) {
					radio.seekBar.setProgress(progress);
					String position = Radio32526.formatDuration(progress);
					Radio32526.showCurrentTime(radio, position);
				} else {
					radio.seekBar.setProgress(progress);
					String timePosition = "0:00";
					Radio32526.showCurrentTime(radio, timePosition);
				}

				if (radio.audioService.isPlaying()) {
					// Reposts itself every second only while playing, so pausing ends the loop.
					radio.seekBar.postDelayed(radio.progressRunnable, 1000L);
				}
			} else {

				// Without a seek bar only the time text updates, and reposting goes through
				// currentTimeView.

				int progress2 = radio.audioService.getPosition();

				if (progress2 != -1) {
					String position2 = Radio32526.formatDuration(progress2);
					Radio32526.showCurrentTime(radio, position2);
				} else {
					String timePosition2 = "0:00";
					Radio32526.showCurrentTime(radio, timePosition2);
				}

				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(this.radio.progressRunnable, 1000L);
				}
			}
		}
	}
}
