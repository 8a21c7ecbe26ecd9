/*
 * Drives both radio screens the way a user would, through list taps, buttons and menu items.
 * deliver() then hands the intents the screens started to the bound AudioService, and idle()
 * advances the main looper so ShadowMediaPlayer's preparation, playback, errors and track ends
 * unfold in virtual time. setUp installs 90 s media with 100 ms of preparing before binding the
 * service, and single tests replace it through media() before building a screen. SoundboardService
 * is driven directly through onStartCommand. State assertions on the service only hold after a tap
 * or click has been followed by deliver(), which tap() and click() both do.
 */
package com.mivorio.dev274283.app269762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback as a user drives it: both screens with the app's own AudioService bound, the service
 * given the intents the screens start, as the system would; and SoundboardService's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Prefix of AudioService actions. deliver() forwards a started intent only when its action
	 * begins with this prefix, and discards every other started intent.
	 */
	private static final String ACTION = "com.mivorio.dev274283.app269762.audio.action.";
	/**
	 * Joined with URL, PLAY, SKIP, PAUSE, REWIND or STOP to form the soundboard actions used
	 * below.
	 */
	private static final String SOUNDBOARD = "com.mivorio.dev274283.app269762.soundboard.action.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rebuilt for each test by setUp. It is the instance the screens bind to and the one deliver()
	 * feeds.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		// Installed before the service is bound and before any screen is built. Every player
		// created in a test therefore gets 90 s tracks, unless the test calls media() again first.
		media(90000, null);
		service = Host.bindAudioService();
	}

	@Test
	public void radio32526RowPlaysPausesResumesStopsAndPlaysAgain() {
		playPauseResumeStop(Robolectric.buildActivity(Radio32526.class).setup().get(), "Radio 32526 Evening Show");
	}

	@Test
	public void radio32514RowPlaysPausesResumesStopsAndPlaysAgain() {
		playPauseResumeStop(openRadio32514(), "Radio 32514 Morning Show");
	}

	@Test
	public void radio32526OptionsMenuChangesThePlaylist() {
		optionsMenu(Robolectric.buildActivity(Radio32526.class).setup().get());
	}

	@Test
	public void radio32514OptionsMenuChangesThePlaylist() {
		optionsMenu(openRadio32514());
	}

	@Test
	public void soundboardPlaysTheSoundGivenByUrl() {
		String url = "http://127.0.0.1:8765/files/morning_show.wav";
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records each player's shadow as it is created, so the test can read the data source the
		// service gave the first player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
		command(board, new Intent(SOUNDBOARD + "URL").putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", url));
		command(board, new Intent(SOUNDBOARD + "PLAY"));
		// 100 ms of preparing plus 3000 ms of playback is why the position reads exactly 3000
		// after 3100 ms.
		idle(3100);
		assertEquals(PlaybackState.Playing, board.getState());
		assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
		assertEquals(url + " (playing)", board.getNowPlayingText());
		assertEquals(3000, board.getPosition());
		// A second PLAY while playing brings the position back to 0, as the next assertion
		// requires.
		command(board, new Intent(SOUNDBOARD + "PLAY"));
		assertEquals(0, board.getPosition());
		// Starting from 0, two SKIPs and one REWIND must leave the player at 10000. The idle(1000)
		// that follows shows the position does not move while paused.
		command(board, new Intent(SOUNDBOARD + "SKIP"));
		command(board, new Intent(SOUNDBOARD + "SKIP"));
		command(board, new Intent(SOUNDBOARD + "PAUSE"));
		command(board, new Intent(SOUNDBOARD + "REWIND"));
		idle(1000);
		assertEquals(PlaybackState.Paused, board.getState());
		assertEquals(10000, board.getPosition());
		command(board, new Intent(SOUNDBOARD + "STOP"));
		assertEquals(PlaybackState.Stopped, board.getState());
		assertEquals(-1, board.getPosition());
	}

	/** Rows: 0 live stream, 1 remote file, 2 asset file; each track here lasts 5 s. */
	@Test
	public void trackEndFollowsRepeatModeAndOrder() {
		// 5 s tracks, so each idle(5500) covers 100 ms of preparing plus one whole track ending.
		media(5000, null);
		Radio32526 radio = Robolectric.buildActivity(Radio32526.class).setup().get();
		Playlist playlist = service.getPlaylist();
		// With repeat single, row 1 is still the current item after its track ends, and it is
		// playing again.
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
		tap(radio, 1);
		idle(5500);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		// With repeat all, each further 5 s moves one row on and wraps from the last row to row 0:
		// 1 to 2, then 2 to 0.
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		idle(5000);
		assertEquals(playlist.getItem(2), service.getCurrentItem());
		idle(5000);
		assertEquals(playlist.getItem(0), service.getCurrentItem());

		// With repeat off, the end of the last row stops playback and the title falls back to the
		// no_track text.
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
		tap(radio, 2);
		idle(5500);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(radio.getString(R.string.no_track), text(radio, R.id.track_title));

		// With shuffle on, the end of row 2 still continues, to some other row. The service's item
		// must match the playlist's new current item.
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		tap(radio, 2);
		idle(5500);
		assertEquals(PlaybackState.Playing, service.getState());
		assertNotEquals(2, playlist.getCurrentIndex());
		assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
	}

	@Test
	public void playerErrorStopsAndShowsItsTextAsTheTitle() {
		// The error is scheduled 3000 ms into playback, so idle(3500) covers the 100 ms of
		// preparing, the error and its handling.
		media(90000, 3000);
		Radio32526 radio = Robolectric.buildActivity(Radio32526.class).setup().get();
		tap(radio, 1);
		idle(3500);
		assertEquals(PlaybackState.Stopped, service.getState());
		// The title carries the track's title followed by the what and extra codes scheduled in
		// media(), MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO.
		assertEquals("Error playing Radio 32526 Evening Show (1, -1004)", text(radio, R.id.track_title));
		assertEquals("0:00", text(radio, R.id.time_current));
		assertShows(radio, R.id.play, R.id.pause);
	}

	/** Go to current track on a 16-row list: none while nothing of the list plays, else its row comes into view. */
	@Test
	public void gotoCurrentTrackShowsThePlayingRow() {
		gotoCurrentTrack(Robolectric.buildActivity(Radio32514.class).setup().get(), "Radio32514");
		gotoCurrentTrack(Robolectric.buildActivity(Radio32526.class).setup().get(), "Radio32526");
	}

	/**
	 * Replaces the screen's list with 16 rows by broadcasting PLAYLIST_LOADED for the station, as
	 * its manager would. Before any tap, the menu item only toasts no_current_track_available and
	 * row 15 is out of view. After row 15 is tapped, no toast appears and the list scrolls so that
	 * row 15 lies between the first and last visible positions.
	 */
	private void gotoCurrentTrack(Activity radio, String station) {
		String[] files = new String[16];
		for (int i = 0; i < files.length; i++) {
			files[i] = "http://127.0.0.1:8765/files/show" + i + ".wav";
		}
		Playlist playlist = new PlaylistBuilder(station, radio.getClass().getName()).addTracks(files, files, files, null).build();
		app.sendBroadcast(new Intent("com.mivorio.dev274283.app269762." + station + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
				.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST", playlist));
		// Runs the screen's receiver on the main looper, so the adapter holds the 16 rows before
		// the list is read.
		idle(0);
		ListView list = (ListView) radio.findViewById(android.R.id.list);
		// Cleared so that the check below sees only the toast from this menu click.
		ShadowToast.reset();
		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		assertEquals(radio.getString(R.string.no_current_track_available), ShadowToast.getTextOfLatestToast());
		assertTrue(list.getLastVisiblePosition() < 15);

		tap(radio, 15);
		ShadowToast.reset();
		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		// Lets the scroll that the menu item posted take effect before the visible range is read.
		idle(0);
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(list.getFirstVisiblePosition() <= 15 && 15 <= list.getLastVisiblePosition());
	}

	/**
	 * Row 1 must go straight to Preparing, with its title shown and pause replacing play. While
	 * paused, the time view toggles visibility every 500 ms, starting hidden, and it shows
	 * steadily again once playback resumes. Stop resets the time to 0:00 and the title to
	 * no_track. Play after stop starts preparing the same title again.
	 */
	private void playPauseResumeStop(Activity radio, String title) {
		TextView time = (TextView) radio.findViewById(R.id.time_current);
		tap(radio, 1);
		assertEquals(PlaybackState.Preparing, service.getState());
		assertEquals(title, text(radio, R.id.track_title));
		assertEquals("0:00", time.getText().toString());
		assertShows(radio, R.id.pause, R.id.play);
		idle(61500);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("1:00", time.getText().toString());

		click(radio, R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		assertShows(radio, R.id.play, R.id.pause);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		click(radio, R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		assertShows(radio, R.id.pause, R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(1500);
		assertEquals("1:02", time.getText().toString());
		assertEquals(View.VISIBLE, time.getVisibility());

		click(radio, R.id.stop);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertShows(radio, R.id.play, R.id.pause);
		assertEquals("0:00", time.getText().toString());
		assertEquals(radio.getString(R.string.no_track), text(radio, R.id.track_title));

		click(radio, R.id.play);
		assertEquals(PlaybackState.Preparing, service.getState());
		assertEquals(title, text(radio, R.id.track_title));
	}

	/**
	 * The menu items set the playlist's order and repeat mode directly. The indicator boxes
	 * instead step through the values on each click: shuffle alternates SHUFFLE and SEQUENTIAL,
	 * and repeat goes OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	private void optionsMenu(Activity radio) {
		Playlist playlist = service.getPlaylist();
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(PlaybackOrder.SHUFFLE, playlist.getPlaybackOrder());
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(PlaybackOrder.SEQUENTIAL, playlist.getPlaybackOrder());
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, playlist.getRepeatMode());
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, playlist.getRepeatMode());
		// Bare views that carry only the indicator ids are enough for the screen's onClick to pick
		// the box, as the assertions below confirm.
		View shuffle = new View(radio);
		shuffle.setId(R.id.indicator_shuffle_box);
		View repeat = new View(radio);
		repeat.setId(R.id.indicator_repeat_box);
		// The menu clicks above leave SEQUENTIAL and OFF, so the first box clicks must give
		// SHUFFLE and ONE_TRACK.
		for (PlaybackOrder order : new PlaybackOrder[] {PlaybackOrder.SHUFFLE, PlaybackOrder.SEQUENTIAL}) {
			((View.OnClickListener) radio).onClick(shuffle);
			assertEquals(order, playlist.getPlaybackOrder());
		}
		for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
			((View.OnClickListener) radio).onClick(repeat);
			assertEquals(mode, playlist.getRepeatMode());
		}
		tap(radio, 1);
		// The stop menu item also acts by starting an intent, so deliver() must run before the
		// service shows Stopped.
		shadowOf(radio).clickMenuItem(R.id.stop);
		deliver();
		assertEquals(PlaybackState.Stopped, service.getState());
		assertShows(radio, R.id.play, R.id.pause);
	}

	/** Opens Radio32514 and hands it its station list as its PlaylistManager does when loaded. */
	private Radio32514 openRadio32514() {
		Radio32514 radio = Robolectric.buildActivity(Radio32514.class).setup().get();
		Playlist playlist = new PlaylistBuilder(radio).setFolder("Radio32514/radio_playlist_269762_274283_32514")
				.setTrackResources(radio, R.array.Radio32514_track_files, R.array.Radio32514_track_titles,
						R.array.Radio32514_track_descriptions, R.array.Radio32514_track_types)
				.setPlaylistName(Radio32514.class.getName()).build();
		app.sendBroadcast(new Intent("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST", playlist));
		// Lets the screen's receiver take the broadcast. The check below proves the adapter shows
		// every item of the built playlist.
		idle(0);
		assertEquals(playlist.getCount(), radio.getListAdapter().getCount());
		return radio;
	}

	/** Every source plays for the given ms after 100 ms of preparing, failing at errorAt ms when given. */
	private static void media(int durationMs, Integer errorAt) {
		// The second argument is the preparation delay: each source reports prepared 100 ms after
		// preparing starts.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
		if (errorAt != null) {
			info.scheduleErrorAtOffset(errorAt, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
		// Every data source gets the same info object, so the error schedule, when given, applies
		// to all tracks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> info);
	}

	private static void command(SoundboardService board, Intent intent) {
		// Flags 0 and start id 1, as for a first plain start. idle(0) then runs anything the
		// service posted to the main looper.
		board.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private void tap(Activity radio, int row) {
		shadowOf((ListView) radio.findViewById(android.R.id.list)).performItemClick(row);
		deliver();
	}

	private void click(Activity radio, int button) {
		radio.findViewById(button).performClick();
		deliver();
	}

	/** Hands the service the intents the screen started, as the system would. */
	private void deliver() {
		// Drains every intent started since the last call. Intents without an AudioService action
		// are dropped, not kept for later.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getAction() != null && intent.getAction().startsWith(ACTION)) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		idle(0);
	}

	private static String text(Activity radio, int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	private static void assertShows(Activity radio, int shown, int hidden) {
		assertEquals(View.VISIBLE, radio.findViewById(shown).getVisibility());
		assertEquals(View.GONE, radio.findViewById(hidden).getVisibility());
	}

	private static void idle(long ms) {
		// Advances the main looper's virtual clock by ms, running every task due in that span.
		// idle(0) runs only the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
