package com.mivorio.dev274283.app269762;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's rule for service intents: below Lollipop, the app's target SDK, Android lets implicit
 * service intents through, as the screens use them; Robolectric's shadow refuses them always.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowServiceIntents extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(intent);
		}
	}
}
