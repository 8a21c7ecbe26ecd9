package com.mivorio.dev274283.app269762;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * The platform's managed dialogs, as on a phone: removeDialog dismisses the dialog, and an activity
 * saves its dialogs and restores them when it is recreated. ShadowActivity's own map does neither.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return Reflector.reflector(Platform.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		Reflector.reflector(Platform.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Platform {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
