package com.mivorio.dev274283.app269762;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the system does for the app on a phone: creates the app's own AudioService and hands its
 * binder to the screens' bindService calls.
 */
final class Host {

	static final String START = "com.mivorio.dev274283.app269762.audio.action.START";

	private Host() {
	}

	static AudioService bindAudioService() {
		Application application = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(START),
				new ComponentName(application, AudioService.class), service.onBind(new Intent(START)));
		return service;
	}

	/**
	 * A station's port, as the app's track arrays name it: the stand-in is started there.
	 */
	static int stationPort(int filesArrayId) {
		return Uri.parse(RuntimeEnvironment.getApplication().getResources().getStringArray(filesArrayId)[0]).getPort();
	}
}
