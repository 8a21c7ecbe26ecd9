package com.mivorio.dev274283.app269762;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a view while playback is paused: it runs its blink runnable every half second from
 * startBlinking until stopBlinking.
 */
final class ProgressIndicator implements Runnable {

	private static final long BLINK_INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blinkRunnable;
	private boolean blinking;

	ProgressIndicator(Runnable blinkRunnable) {
		this.blinkRunnable = blinkRunnable;
	}

	void startBlinking() {
		if (!blinking) {
			blinking = true;
			handler.post(this);
		}
	}

	void stopBlinking() {
		blinking = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (blinking) {
			blinkRunnable.run();
			handler.postDelayed(this, BLINK_INTERVAL_MS);
		}
	}
}
