/*
 * Exercises both playlist managers by calling onHandleIntent on fresh service instances, because
 * Robolectric only records started services. next() and deliverAll() take the intents a screen
 * started from the shadow application and run them one by one, and broadcasts() reads then clears
 * what the managers sent, reduced to the action's last word and its STATUS. Before each test a
 * StationServer listens on the port of Radio32514's first track file, and it is stopped
 * afterwards. Tests that need the station unreachable stop it first. Saved lists live in app
 * storage as the station name plus _playlist.json.
 */
package com.mivorio.dev274283.app269762;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.StationServer;

/**
 * The station lists of both playlist managers, loaded, expanded from the stand-in station,
 * saved and cancelled, with Radio32514's screen as their user.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PKG = "com.mivorio.dev274283.app269762.";
	private static final String EXTRA = PKG + "PlaylistManager.extra.";
	private static final String[] STATIONS = {"Radio32514", "Radio32526"};
	/**
	 * The four titles expected after Radio32514's list is expanded from the station, in list
	 * order.
	 */
	private static final List<String> RADIO32514_LIST = asList("radio32514 live", "radio32514 live (high quality)",
			"Radio 32514 Morning Show", "Radio 32514 Jingle");

	private final Application app = RuntimeEnvironment.getApplication();
	private StationServer station;

	@Before
	public void startStation() throws Exception {
		// The port comes from the first entry of Radio32514's track files array, so the station
		// answers where the app's URLs point.
		station = new StationServer("radio32514", Host.stationPort(R.array.Radio32514_track_files)).start();
	}

	@After
	public void stopStation() {
		if (station != null) {
			station.stop();
			station = null;
		}
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void radio32514ExpandsOnFirstStartLoadsTheSavedListNextAndRefreshes() {
		Host.bindAudioService();
		ActivityController<Radio32514> first = Robolectric.buildActivity(Radio32514.class).setup();
		// A first start has no saved file: LOAD reports NOT_FOUND, and the screen then asks for
		// EXPAND. The refresh item stays a ProgressBar until the expansion has been delivered.
		assertEquals("LOAD", next());
		assertTrue(refreshing(first.get()));
		assertEquals(asList("EXPAND"), deliverAll());
		assertFalse(refreshing(first.get()));
		assertEquals(RADIO32514_LIST, titles(first.get()));
		first.get().getListView().setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping the screen leads to a SAVE request. This gives two PLAYLIST_SAVED broadcasts,
		// one from the expansion's own save and one from the stop.
		first.pause().stop();
		assertEquals(asList("SAVE"), deliverAll());
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED"),
				broadcasts());

		// A second start finds the saved file. LOAD succeeds and is followed by a SAVE, and the
		// list comes back scrolled to row 1 as it was left.
		Radio32514 radio = Robolectric.buildActivity(Radio32514.class).setup().get();
		assertEquals(asList("LOAD", "SAVE"), deliverAll());
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(RADIO32514_LIST, titles(radio));
		assertEquals(1, radio.getListView().getFirstVisiblePosition());

		// Refresh expands again, saves, and keeps both the titles and the scroll position at row
		// 1.
		assertTrue(shadowOf(radio).clickMenuItem(R.id.refresh));
		assertTrue(refreshing(radio));
		assertEquals(asList("EXPAND"), deliverAll());
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertFalse(refreshing(radio));
		assertEquals(RADIO32514_LIST, titles(radio));
		assertEquals(1, radio.getListView().getFirstVisiblePosition());
	}

	@Test
	public void anUnreachableStationListEndsInErrorExpanding() {
		stopStation();
		Host.bindAudioService();
		Radio32514 radio = Robolectric.buildActivity(Radio32514.class).setup().get();
		// With nothing listening, LOAD still reports NOT_FOUND and the following EXPAND ends in
		// ERROR_EXPANDING, leaving the list empty.
		assertEquals(asList("LOAD", "EXPAND"), deliverAll());
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), broadcasts());
		assertFalse(refreshing(radio));
		assertEquals(0, titles(radio).size());
		// Radio32526's manager fails the same way when it expands over Radio32514's arrays, which
		// point at the same unreachable port.
		run(expand("Radio32526", "Radio32514"));
		assertEquals(asList("ERROR ERROR_EXPANDING"), broadcasts());
	}

	@Test
	public void managersExpandSaveAndLoadOnlyFreshFiles() throws Exception {
		for (String s : STATIONS) {
			run(expand(s, s));
			// Read before broadcasts() runs, since that call clears the recorded intents. Index 0
			// is the first broadcast, PLAYLIST_EXPANDED.
			Playlist expanded = shadowOf(app).getBroadcastIntents().get(0).getParcelableExtra(EXTRA + "PLAYLIST");
			assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
			// The count follows the station's track arrays: 4 rows for Radio32514 and 3 for
			// Radio32526.
			assertEquals(s.equals("Radio32514") ? 4 : 3, expanded.getCount());
			run(request(s, "LOAD"));
			Playlist loaded = shadowOf(app).getBroadcastIntents().get(0).getParcelableExtra(EXTRA + "PLAYLIST");
			assertEquals(asList("PLAYLIST_LOADED"), broadcasts());
			assertTrue(loaded.isSameAs(expanded));
			// Waiting 5 ms guarantees the saved file is older than the 1 ms MAX_AGE_MILLISECS
			// below, so that LOAD reports STALE.
			Thread.sleep(5);
			run(request(s, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
			run(request(s, "SAVE").putExtra(EXTRA + "PLAYLIST", loaded));
			// A SAVE without a PLAYLIST extra ends in ERROR_SAVING, while the one with the loaded
			// playlist succeeds.
			run(request(s, "SAVE"));
			assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_SAVED", "ERROR ERROR_SAVING"), broadcasts());
		}
	}

	@Test
	public void managersTellAMissingFileFromABrokenOne() throws Exception {
		for (String s : STATIONS) {
			// A missing file gives NOT_FOUND. Both text that is not JSON and JSON holding only id
			// and timestamp give ERROR_LOADING.
			run(request(s, "LOAD"));
			write(s, "not json");
			run(request(s, "LOAD"));
			write(s, "{\"id\": \"" + s + "\", \"timestamp\": " + System.currentTimeMillis() + "}");
			run(request(s, "LOAD"));
			assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING",
					"PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
		}
	}

	@Test
	public void cancelStopsARunningExpansionAndTheLoadQueuedAfterIt() throws Exception {
		stopStation();
		for (final String s : STATIONS) {
			final IntentService manager = create(s);
			// A socket on the station port that accepts but never answers keeps the expansion
			// blocked in its fetch on the worker thread. The 10 s accept timeout stops the test
			// from hanging if no fetch arrives.
			ServerSocket silent = new ServerSocket(Host.stationPort(R.array.Radio32514_track_files), 1, InetAddress.getByName("127.0.0.1"));
			silent.setSoTimeout(10000);
			Thread worker = new Thread(() -> work(manager, expand(s, "Radio32514")));
			worker.start();
			Socket fetch = silent.accept();
			// All three status flags are true while the expansion is under way.
			assertEquals(asList(true, true, true), status(s));
			// CANCEL goes through onStartCommand, the main-thread entry, while the worker is
			// blocked. Closing both sockets then ends the fetch.
			manager.onStartCommand(request(s, "CANCEL"), 0, 2);
			silent.close();
			fetch.close();
			worker.join(10000);
			// The LOAD run after the cancelled expansion is cancelled as well, and afterwards
			// every flag is false again.
			handle(manager, request(s, "LOAD"));
			assertEquals(asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), broadcasts());
			assertEquals(asList(false, false, false), status(s));
			manager.onDestroy();

			IntentService fresh = create(s);
			// A CANCEL that arrives before any work still makes the next EXPAND on that manager
			// report CANCELLED_EXPANDING.
			fresh.onStartCommand(request(s, "CANCEL"), 0, 1);
			handle(fresh, expand(s, "Radio32514"));
			assertEquals(asList("ERROR CANCELLED_EXPANDING"), broadcasts());
			fresh.onDestroy();
		}
	}

	/** isExpanding, isLoadingOrExpanding and isSavingOrExpanding of the station's manager, as its screen asks them. */
	private List<Boolean> status(String s) {
		return s.equals("Radio32514")
				? asList(Radio32514_PlaylistManager.isExpanding(app), Radio32514_PlaylistManager.isLoadingOrExpanding(app),
						Radio32514_PlaylistManager.isSavingOrExpanding(app))
				: asList(Radio32526_PlaylistManager.isExpanding(app), Radio32526_PlaylistManager.isLoadingOrExpanding(app),
						Radio32526_PlaylistManager.isSavingOrExpanding(app));
	}

	private Intent request(String s, String action) {
		// Explicit intent to the station's manager class. FILENAME matches the file write()
		// produces, so both act on the same saved list.
		return new Intent(PKG + s + ".PlaylistManager.action." + action, null, app,
				s.equals("Radio32514") ? Radio32514_PlaylistManager.class : Radio32526_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", s + "_playlist.json");
	}

	/** An EXPAND request for station s over the track arrays of station lists, saving the result. */
	private Intent expand(String s, String lists) {
		// Both managers can expand over Radio32514's arrays. Those are the only arrays whose port
		// the test's listener serves.
		boolean own = lists.equals("Radio32514");
		return request(s, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "PLAYLIST", new PlaylistBuilder(app).setFolder(s).setPlaylistName(PKG + s).build())
				.putExtra(EXTRA + "FILES_RES_ID", own ? R.array.Radio32514_track_files : R.array.Radio32526_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", own ? R.array.Radio32514_track_titles : R.array.Radio32526_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
						own ? R.array.Radio32514_track_descriptions : R.array.Radio32526_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", own ? R.array.Radio32514_track_types : R.array.Radio32526_track_types);
	}

	private void write(String s, String text) throws Exception {
		// Mode 0 is MODE_PRIVATE, which overwrites any earlier file of the same name.
		FileOutputStream out = app.openFileOutput(s + "_playlist.json", 0);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** The playlist managers' broadcasts since the last call: the action's last word and the STATUS. */
	private List<String> broadcasts() {
		List<String> sent = new ArrayList<String>();
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if (b.getAction().contains(".PlaylistManager.")) {
				String status = b.getStringExtra(EXTRA + "STATUS");
				// Keeps the action's text after its last dot, followed by a space and STATUS when
				// that extra is present.
				sent.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}
		// Cleared so that the next call returns only broadcasts sent after this one.
		shadowOf(app).clearBroadcastIntents();
		return sent;
	}

	private static boolean refreshing(Radio32514 radio) {
		// The refresh item shows a ProgressBar as its view while the screen is refreshing.
		return radio.findViewById(R.id.refresh) instanceof ProgressBar;
	}

	private static List<String> titles(Radio32514 radio) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = radio.getListAdapter();
		// The adapter is null before any playlist reaches the screen, which yields an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	/** Delivers the recorded manager intents, and those they lead to, as the system would. */
	private List<String> deliverAll() {
		List<String> actions = new ArrayList<String>();
		for (String action; (action = next()) != null;) {
			actions.add(action);
		}
		return actions;
	}

	/** Runs the next recorded manager intent; returns its action's last word, null when none is left. */
	private String next() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// Started intents for anything but a playlist manager are skipped and lost. Only the
			// first manager intent found is run per call.
			if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
				run(intent);
				return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			}
		}
		return null;
	}

	/** Runs one intent on a new manager of its station, as the system would. */
	private static void run(Intent intent) {
		// The component's class name decides the station. Each run uses a new manager that is
		// destroyed afterwards, as a system-started IntentService would be.
		IntentService manager = create(intent.getComponent().getClassName().contains("Radio32514") ? "Radio32514" : "Radio32526");
		handle(manager, intent);
		manager.onDestroy();
	}

	private static IntentService create(String s) {
		return s.equals("Radio32514") ? Robolectric.buildService(Radio32514_PlaylistManager.class).create().get()
				: Robolectric.buildService(Radio32526_PlaylistManager.class).create().get();
	}

	/** The manager's worker-thread step, then the main looper hands its broadcasts to the receivers. */
	private static void handle(IntentService manager, Intent intent) {
		work(manager, intent);
		// The manager's broadcasts are handed to registered receivers, such as the screen, only
		// when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void work(IntentService manager, Intent intent) {
		// The cast picks the concrete manager class, whose onHandleIntent this same-package test
		// can call.
		if (manager instanceof Radio32514_PlaylistManager) {
			((Radio32514_PlaylistManager) manager).onHandleIntent(intent);
		}
		else {
			((Radio32526_PlaylistManager) manager).onHandleIntent(intent);
		}
	}
}
