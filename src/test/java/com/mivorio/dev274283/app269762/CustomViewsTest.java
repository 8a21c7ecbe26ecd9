/*
 * Checks that SlidingPanel reads its duration from layout attributes, and falls back to 300 when
 * none are given. It also checks that each radio screen, once built with a bound AudioService,
 * places its ScrollingTextView title somewhere inside a SlidingPanel.
 */
package com.mivorio.dev274283.app269762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	/**
	 * Reads the private duration field through reflection. If the field is renamed,
	 * getDeclaredField throws NoSuchFieldException and the first test errors.
	 */
	private static int duration(SlidingPanel panel) throws Exception {
		Field field = SlidingPanel.class.getDeclaredField("duration");
		field.setAccessible(true);
		return field.getInt(panel);
	}

	@Test
	public void panelReadsItsDurationFromXml() throws Exception {
		View controls = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.radio_controls, null);
		assertEquals(250, duration((SlidingPanel) controls));
		SlidingPanel plain = new SlidingPanel(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		assertEquals(300, duration(plain));
	}

	@Test
	public void bothScreensInflateTheirControls() {
		for (Class<? extends Activity> screen : new Class[] {Radio32526.class, Radio32514.class}) {
			// Each screen gets a freshly bound AudioService before it is built, so the bindService
			// call made during setup finds a binder.
			Host.bindAudioService();
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			View title = activity.findViewById(R.id.track_title);
			assertTrue(screen.getSimpleName(), title instanceof ScrollingTextView);
			ViewParent parent = title.getParent();
			// Walks up the parents until it reaches a SlidingPanel or the root. At the root parent
			// becomes null, and the null fails the instanceof assertion below.
			while (parent != null && !(parent instanceof SlidingPanel)) {
				parent = parent.getParent();
			}
			assertTrue(screen.getSimpleName(), parent instanceof SlidingPanel);
		}
	}
}
