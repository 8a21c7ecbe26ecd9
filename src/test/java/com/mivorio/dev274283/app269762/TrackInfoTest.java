/*
 * Drives the row context menu of Radio32514 and Radio32526 against two local StationServer
 * instances, and checks the track info dialog and the share intents each screen produces. Every
 * test gets both screens through controllers(), which hands Radio32514 its playlist by a broadcast
 * made here. Lookups wait in the tasks list until runTasks runs them, so a test can cancel or
 * recreate a screen in between. Tags for remote files and packaged assets come from
 * ShadowMediaMetadataRetriever, keyed by DataSource.
 */
package com.mivorio.dev274283.app269762;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.res.*;
import android.os.*;
import android.view.View;
import android.widget.TextView;

import java.io.*;
import java.net.URL;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import stubs.StationServer;

/**
 * Track info and Share from the row menu of both screens, with the station stand-in running. Each
 * lookup's background work is held and runs when the test lets it, as AsyncTask's threads would.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Expected dialog text joins its lines with the JVM's line separator, so the screens must
	 * build theirs the same way.
	 */
	private static final String NL = System.getProperty("line.separator");
	private static final int TRACK_INFO = 6, SHARE = 4;

	/**
	 * Each lookup's background work, queued in submission order until runTasks runs it on the test
	 * thread.
	 */
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private StationServer station14, station26;

	@Before
	public void setUp() throws IOException {
		station14 = new StationServer("radio32514", Host.stationPort(R.array.Radio32514_track_files)).start();
		station26 = new StationServer("radio32526", Host.stationPort(R.array.Radio32526_track_files)).start();
		// Replaces AsyncTask's executor, so a lookup stays queued while the test checks the
		// progress dialog, cancels it or recreates the screen.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// The media framework knows an asset by where its bytes lie in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		Host.bindAudioService();
	}

	@After
	public void tearDown() {
		station14.stop();
		station26.stop();
		DataSource.reset();
	}

	// --- Track info on a live stream, a remote file and an asset

	@Test
	public void liveRowShowsTheStationsListenersAndSong() throws IOException {
		for (Activity radio : screens()) {
			StationServer station = radio instanceof Radio32514 ? station14 : station26;
			// Holding the stream open makes this test the station's only listener, so its status
			// reports 1 current, 1 unique and a peak of 1. The 32 and 64 are StationServer's
			// MAX_LISTENERS and BITRATE.
			try (InputStream listener = new URL("http://127.0.0.1:" + station.getPort() + "/stream").openStream()) {
				Dialog dialog = trackInfo(radio, 0);
				assertFields(dialog, item(radio, 0), station.getSongTitle(), null, null, null, "Status: online" + NL
						+ "Current Listeners: 1 (1 unique)" + NL + "Peak Listeners: 1" + NL + "Max Listeners: 32" + NL
						+ "Bitrate: 64");
			}
		}
	}

	@Test
	public void fileAndAssetRowsShowTheirTagsAndHideEmptyOnes() throws IOException {
		for (Activity radio : screens()) {
			// The second-to-last row is the remote file and the last row is the asset. With 5
			// rows, for example, file is 3 and asset is 4.
			int file = playlist(radio).getCount() - 2, asset = file + 1;
			// Empty tags are registered rather than left out, so this checks that an empty value
			// hides its field.
			tag(DataSource.toDataSource(item(radio, file).getUrl()), "The Crew", "", "2011");
			tag(asset(radio, asset), "The Station", "Idents", "");
			Dialog dialog = trackInfo(radio, file);
			assertFields(dialog, item(radio, file), null, "The Crew", null, "2011", null);
			assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
			assertEquals(View.GONE, dialog.findViewById(R.id.album_line).getVisibility());
			assertFields(trackInfo(radio, asset), item(radio, asset), null, "The Station", "Idents", null, null);
		}
	}

	@Test
	public void failedLookupsFallBackToWhatTheItemKnows() {
		for (Activity radio : screens()) {
			(radio instanceof Radio32514 ? station14 : station26).stop();
			// With the station stopped, the live lookup fails, and the dialog shows only the
			// item's title and description.
			assertFields(trackInfo(radio, 0), item(radio, 0), null, null, null, null, null);
			// A saved playlist that names an asset this version of the app no longer has.
			Playlist saved = new PlaylistBuilder(playlist(radio).getFolder(), radio.getClass().getName()).addTracks(
					new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {"Old"}, new String[] {"asset"}).build();
			// Replaces the screen's playlist, so row 0 is now the missing asset, whose lookup must
			// fail the same way.
			deliver(radio, saved);
			assertFields(trackInfo(radio, 0), saved.getItem(0), null, null, null, null, null);
			ShadowToast.reset();
			// Dialog 3 opened directly, with no lookup behind it, must end with the error toast
			// and the dialog not showing.
			radio.showDialog(3);
			idle();
			assertTrue(ShadowToast.showedToast("Unable to get track info for that item."));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() {
		for (Activity radio : screens()) {
			select(radio, TRACK_INFO, 0);
			AsyncTask<?, ?, ?> task = task(radio);
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			// Running the queued work after the cancel must clear the pending task and open no new
			// dialog.
			runTasks();
			assertTrue(task.isCancelled() && !progress.isShowing());
			assertNull(task(radio));
			assertSame(progress, ShadowDialog.getLatestDialog());
		}
	}

	// --- Track info across a rotation

	@Test
	public void trackInfoSurvivesARotationAndARunningLookupRestarts() throws IOException {
		for (ActivityController<? extends Activity> controller : controllers()) {
			Playlist playlist = playlist(controller.get());
			int file = playlist.getCount() - 2, asset = file + 1;
			AudioItem fileItem = item(controller.get(), file), assetItem = item(controller.get(), asset);
			tag(DataSource.toDataSource(fileItem.getUrl()), "The Crew", "Dusk", "2011");
			tag(asset(controller.get(), asset), "The Station", "Idents", "2019");
			Dialog before = trackInfo(controller.get(), file);
			before.findViewById(R.id.scrollview).scrollTo(0, 20);
			controller.recreate();
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The recreated screen shows a new dialog instance with the same tags and scroll
			// offset, and the old one is closed.
			assertTrue(dialog != before && dialog.isShowing() && !before.isShowing());
			assertFields(dialog, fileItem, null, "The Crew", "Dusk", "2011", null);
			assertEquals(20, dialog.findViewById(R.id.scrollview).getScrollY());
			// A screen that comes back without a playlist gets the old one again, delivered the
			// way its manager's broadcast would.
			if (playlist(controller.get()) == null) {
				deliver(controller.get(), playlist); // Radio32514's manager hands back the saved list.
			}
			// Rotated while the asset's tags are being read: the new screen reads them again.
			select(controller.get(), TRACK_INFO, asset);
			// This is caught before the recreate. runTasks then runs the old, cancelled task and
			// whatever the new screen queued.
			AsyncTask<?, ?, ?> running = task(controller.get());
			controller.recreate();
			runTasks();
			assertTrue(running.isCancelled());
			assertFields(ShadowDialog.getLatestDialog(), assetItem, null, "The Station", "Idents", "2019", null);
		}
	}

	// --- Share

	@Test
	public void shareFromTheRowMenuAndTheShareIntent() {
		for (Activity radio : screens()) {
			int file = playlist(radio).getCount() - 2;
			// A live row shares its URL after the title, but a file row shares the title only. The
			// options-menu Share gives "Listening to Radio" until row 0 is clicked, and after that
			// it matches the live row's text.
			String live = "Listening to " + item(radio, 0).getTitle() + " " + item(radio, 0).getUrl();
			select(radio, SHARE, 0);
			assertShared(radio, live);
			select(radio, SHARE, file);
			assertShared(radio, "Listening to " + item(radio, file).getTitle());
			shadowOf(radio).clickMenuItem(R.id.share);
			assertShared(radio, "Listening to Radio");
			shadowOf(((ListActivity) radio).getListView()).performItemClick(0);
			shadowOf(radio).clickMenuItem(R.id.share);
			assertShared(radio, live);
		}
	}

	// --- helpers

	private List<ActivityController<? extends Activity>> controllers() {
		// Radio32514 gets its playlist only through the broadcast, so one is built here from the
		// same resource arrays.
		ActivityController<Radio32514> radio14 = Robolectric.buildActivity(Radio32514.class).setup();
		// Radio32514's manager hands it the playlist its expander builds from the station list.
		Resources r = RuntimeEnvironment.getApplication().getResources();
		deliver(radio14.get(), new PlaylistBuilder("Radio32514/radio_playlist_269762_274283_32514",
				Radio32514.class.getName()).addTracks(r.getStringArray(R.array.Radio32514_track_files),
				r.getStringArray(R.array.Radio32514_track_titles), r.getStringArray(R.array.Radio32514_track_descriptions),
				r.getStringArray(R.array.Radio32514_track_types)).build());
		return Arrays.<ActivityController<? extends Activity>>asList(radio14,
				Robolectric.buildActivity(Radio32526.class).setup());
	}

	private Activity[] screens() {
		List<ActivityController<? extends Activity>> controllers = controllers();
		return new Activity[] {controllers.get(0).get(), controllers.get(1).get()};
	}

	/** What the screen's playlist manager broadcasts when it has loaded a playlist. */
	private static void deliver(Activity radio, Playlist playlist) {
		// The action is built from the screen's simple class name, and idle() lets the receiver
		// run before this returns.
		Intent intent = new Intent("com.mivorio.dev274283.app269762." + radio.getClass().getSimpleName()
				+ ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
		radio.sendBroadcast(intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST", playlist));
		idle();
	}

	private static Playlist playlist(Activity radio) {
		return radio instanceof Radio32514 ? ((Radio32514) radio).playlist : ((Radio32526) radio).playlist;
	}

	private static AudioItem item(Activity radio, int row) {
		return playlist(radio).getItem(row);
	}

	/**
	 * The screen's pending lookup. The cancel test expects null once a cancelled lookup has been
	 * run.
	 */
	private static RingtoneTask<?, ?> task(Activity radio) {
		return radio instanceof Radio32514 ? ((Radio32514) radio).pendingTask : ((Radio32526) radio).pendingTask;
	}

	private static void select(Activity radio, int group, int row) {
		// The row goes in as the item id and the action as the group id, and the handler must
		// return true.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		assertTrue(radio.onContextItemSelected(item));
	}

	private Dialog trackInfo(Activity radio, int row) {
		select(radio, TRACK_INFO, row);
		runTasks();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null);
		return dialog;
	}

	private void runTasks() {
		// Idles first so main-looper work can queue its task, then runs tasks oldest first. The
		// loop also picks up tasks queued while one runs, and the last idle lets their results
		// reach the main thread.
		idle();
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
		}
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DataSource asset(Activity radio, int row) throws IOException {
		// Opens the asset only for its offset and length. The key comes from the transform in
		// setUp, which uses the offset and not the descriptor, so closing first leaves it
		// unchanged.
		AssetFileDescriptor fd = radio.getAssets().openFd(playlist(radio).getFolder() + "/" + item(radio, row).getUrl());
		fd.close();
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	private static void tag(DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
	}

	/** The dialog's fields, null for a hidden one; the title carries the song below it, if any. */
	private static void assertFields(Dialog dialog, AudioItem item, String song, String artist, String album,
			String year, String shoutcast) {
		// When a song is expected, the title is followed by two line separators and then the song.
		assertEquals(item.getTitle() + (song != null ? NL + NL + song : ""), field(dialog, R.id.title_text));
		assertEquals(artist, field(dialog, R.id.artist_text));
		assertEquals(album, field(dialog, R.id.album_text));
		assertEquals(year, field(dialog, R.id.year_text));
		assertEquals(shoutcast, field(dialog, R.id.shoutcast_text));
		assertEquals(item.getDescription(), field(dialog, R.id.description_text));
	}

	private static String field(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A field that is not VISIBLE reads as null, whether it is GONE or INVISIBLE.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void assertShared(Activity radio, String text) {
		Intent intent = shadowOf(radio).getNextStartedActivity();
		// The three values are joined so that a failure shows all of them at once. Each call
		// consumes the next started activity.
		assertEquals(Intent.ACTION_SEND + " text/plain " + text,
				intent.getAction() + " " + intent.getType() + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
