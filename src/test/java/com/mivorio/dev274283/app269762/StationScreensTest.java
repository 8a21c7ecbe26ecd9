/*
 * Checks two station screens, each built by Robolectric after Host.bindAudioService. Radio32526
 * must list one AudioItem per entry of its track-title array, in the same order. Radio32514 must
 * start its playlist manager service with a LOAD action that names its saved JSON file.
 */
package com.mivorio.dev274283.app269762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

	@Test
	public void radio32526ListsItsTracks() {
		Host.bindAudioService();
		Radio32526 radio = Robolectric.buildActivity(Radio32526.class).setup().get();
		String[] titles = radio.getResources().getStringArray(R.array.Radio32526_track_titles);
		ListAdapter adapter = radio.getListAdapter();
		assertNotNull(adapter);
		assertEquals(titles.length, adapter.getCount());
		for (int i = 0; i < titles.length; i++) {
			// The adapter's items are AudioItems, matched to the titles by index.
			assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).getTitle());
		}
	}

	@Test
	public void radio32514AsksItsManagerToLoadTheSavedList() {
		Host.bindAudioService();
		Robolectric.buildActivity(Radio32514.class).setup();
		Application application = RuntimeEnvironment.getApplication();
		Intent intent;
		// Other services started during setup are skipped. A null means the queue ran out before
		// any intent reached Radio32514_PlaylistManager, and the test fails.
		do {
			intent = shadowOf(application).getNextStartedService();
			assertNotNull("no LOAD request", intent);
		} while (!Radio32514_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()));
		assertEquals("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.action.LOAD", intent.getAction());
		assertEquals("Radio32514_playlist.json",
				intent.getStringExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME"));
	}
}
