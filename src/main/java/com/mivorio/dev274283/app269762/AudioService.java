package com.mivorio.dev274283.app269762;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of a playlist, or a single sound set by URL,
 * with one MediaPlayer. The screens bind to it for its state and send it the action intents; it
 * reports changes through the broadcasts below. SoundboardService is the soundboard's variant.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	private static final String ACTION = "com.mivorio.dev274283.app269762.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev274283.app269762.broadcast.";
	private static final String EXTRA = "com.mivorio.dev274283.app269762.extra.";
	// how far SKIP and REWIND move within a track
	private static final int SEEK_STEP_MS = 10000;

	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper audioFocusHelper;
	PlaybackState playbackState = PlaybackState.Stopped;
	// null while stopped
	AudioPlayer player;
	private Playlist playlist;
	// the track last played or set; kept after a stop so PLAY can start it again
	private AudioItem currentItem;
	private String nowPlayingText = "";
	// set by a pause on focus loss, so playback resumes when the focus comes back
	private boolean autoResume;
	// whether the bound screen works with the audio cache service
	private boolean usesAudioCache;

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		audioFocusHelper.abandonFocus();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	/**
	 * Expects an intent with an action; START only starts the service and unknown actions are
	 * ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals(getPlayAction())) {
			restartPlayback(intent);
		} else if (action.equals(getPauseAction())) {
			pause(true);
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getNextAction())) {
			next();
		} else if (action.equals(getPreviousAction())) {
			previous();
		} else if (action.equals(getSkipAction())) {
			skip();
		} else if (action.equals(getRewindAction())) {
			rewind();
		} else if (action.equals(ACTION + "URL")) {
			setSource(intent);
		}

		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getSkipAction() {
		return ACTION + "SKIP";
	}

	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	/**
	 * The player type sent with every state change; this service is the stream player.
	 */
	int getPlayerType() {
		return PlayerType.STREAM.ordinal();
	}

	/**
	 * The audio stream the player plays on and takes the focus for.
	 */
	int getAudioStreamType() {
		return AudioManager.STREAM_MUSIC;
	}

	// ---- what the screens use

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The playlist that TRACK_INDEX, NEXT, PREVIOUS and a track's end refer to. The current track
	 * plays on.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Brings the playlist's playback state in step with the service's.
	 */
	public void refreshPlaylist() {
		if (playlist != null) {
			playlist.setState(playbackState);
		}
	}

	/**
	 * Readies a playlist handed over by a screen that has just connected: besides the state, its
	 * current index is moved to the track the service has started, when the playlist holds it.
	 */
	public void preparePlaylist() {
		refreshPlaylist();
		if (playlist != null && isStarted() && !AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
			for (int i = 0; i < playlist.getCount(); i++) {
				if (AudioItem.isSame(playlist.getItem(i), currentItem)) {
					playlist.setCurrentIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * Records whether the bound screen works with the audio cache service (neither radio screen
	 * does).
	 */
	public void applyServiceFlag(boolean usesAudioCache) {
		this.usesAudioCache = usesAudioCache;
	}

	/**
	 * Whether a pause caused by losing the audio focus ends when the focus returns; screens clear
	 * it before acting on the playback themselves.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * Moves the current track back to its start, when it can seek.
	 */
	public void clearPosition() {
		if (canSeek()) {
			player.seekTo(0);
		}
	}

	public PlaybackState getState() {
		return playbackState;
	}

	/**
	 * The position in the current track in ms, or -1 when no track is loaded.
	 */
	public int getPosition() {
		return player != null && playbackState != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
	}

	/**
	 * True from the start of a track until it is stopped.
	 */
	public boolean isStarted() {
		return playbackState != PlaybackState.Stopped;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	/**
	 * True when the current track comes over the network rather than from the app's assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/**
	 * The track last started or set, or null when there has been none.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.getPlaybackOrder() : PlaybackOrder.SEQUENTIAL;
	}

	// ---- actions

	/**
	 * PLAY: a TRACK_INDEX naming another track of the playlist starts that track; otherwise the
	 * current track goes on, is loaded again after a stop, or, when there is none, the playlist's
	 * current or first track starts.
	 */
	void restartPlayback(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		if (playlist != null && index == -1 && currentItem == null) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist != null ? playlist.getItem(index) : null;

		if (item != null && !AudioItem.isSame(item, currentItem)) {
			playTrack(index);
		} else if (player == null) {
			if (currentItem != null) {
				onSourceChanged(currentItem.getUrl());
				load();
			}
		} else if (playbackState != PlaybackState.Preparing) {
			setPlaybackState(PlaybackState.Playing);
			startPlayer();
		}
	}

	/**
	 * Pauses a playing track. A pause the user asks for stays; one on losing the audio focus ends
	 * when the focus returns.
	 */
	void pause(boolean byUser) {
		if (playbackState == PlaybackState.Playing) {
			player.pause();
			autoResume = !byUser;
			setPlaybackState(PlaybackState.Paused);
			onPlaybackPaused();
		}
	}

	/**
	 * Releases the player and the audio focus; the current track stays for the next PLAY.
	 */
	void stop() {
		releasePlayer();
		audioFocusHelper.abandonFocus();
		focusState = FocusState.NoFocus;
		if (playbackState != PlaybackState.Stopped) {
			setPlaybackState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
	}

	void next() {
		if (playlist != null) {
			int index = playlist.next(AdvanceMode.MANUAL);
			if (index != -1) {
				playTrack(index);
			}
		}
	}

	void previous() {
		if (playlist != null) {
			int index = playlist.previous();
			if (index != -1) {
				playTrack(index);
			}
		}
	}

	/**
	 * Moves SEEK_STEP_MS forward in the current track, at most to its end.
	 */
	void skip() {
		if (canSeek()) {
			player.seekTo(Math.min(player.getCurrentPosition() + SEEK_STEP_MS, player.getDuration()));
		}
	}

	/**
	 * Moves SEEK_STEP_MS back in the current track, at most to its start.
	 */
	void rewind() {
		if (canSeek()) {
			player.seekTo(Math.max(player.getCurrentPosition() - SEEK_STEP_MS, 0));
		}
	}

	/**
	 * URL: the sound at FROM_URI becomes the current track in place of any other; PLAY starts it.
	 */
	void setSource(Intent intent) {
		String url = intent.getStringExtra(EXTRA + "FROM_URI");
		stop();
		changeSource(new AudioItem(url, url, "", TrackType.FILE), -1);
	}

	// ---- playback

	/**
	 * Takes the focus for the player's stream each time playback starts.
	 */
	void requestAudioFocus() {
		focusState = audioFocusHelper.requestFocus(getAudioStreamType()) ? FocusState.Focused : FocusState.NoFocus;
	}

	void startPlayer() {
		requestAudioFocus();
		player.start();
	}

	/**
	 * Keeps the playlist's state in step and tells the screens.
	 */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.setState(state);
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", getPlayerType());
		broadcast(intent);
	}

	void updateStatusText(String text) {
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
	}

	String getCurrentTitle() {
		return currentItem != null ? currentItem.getTitle() : "";
	}

	private void playTrack(int index) {
		playlist.setCurrentIndex(index);
		changeSource(playlist.getItem(index), index);
		load();
	}

	private void changeSource(AudioItem item, int index) {
		currentItem = item;
		onSourceChanged(item.getUrl());
		if (index != -1) {
			onSourceChangedAt(item.getUrl(), index);
		}
	}

	/**
	 * Opens the current track in a new player and prepares it; onPrepared starts it. Assets come
	 * from the playlist's folder.
	 */
	private void load() {
		releasePlayer();
		player = new AudioPlayer(this, currentItem.getTrackType().isLive());
		setPlaybackState(PlaybackState.Preparing);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist != null ? playlist.getFolder() : "";
				String url = currentItem.getUrl();
				player.setAssetSource(getAssets(), folder.length() == 0 ? url : folder + "/" + url);
			} else {
				player.setDataSource(currentItem.getUrl());
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail("Error playing " + getCurrentTitle());
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * True when a track is loaded and can seek; each seek ends in onSeekComplete.
	 */
	private boolean canSeek() {
		return player != null && playbackState != PlaybackState.Preparing && player.supports(MediaCommand.SEEK_TO);
	}

	/**
	 * Stops playback, then sends the message, so it stays on the screens after the stop's
	 * broadcasts.
	 */
	private void fail(String message) {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	void onFocusGained() {
		focusState = FocusState.Focused;
		if (autoResume && playbackState == PlaybackState.Paused) {
			autoResume = false;
			setPlaybackState(PlaybackState.Playing);
			player.start();
		}
	}

	void onFocusLost() {
		focusState = FocusState.NoFocus;
		pause(false);
	}

	// ---- player callbacks

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		startPlayer();
	}

	/**
	 * The playlist picks the next track by its repeat mode and order; after the last one the queue
	 * is empty.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		int index = playlist != null ? playlist.next(AdvanceMode.AUTOMATIC) : -1;
		if (index != -1) {
			playTrack(index);
		} else {
			onQueueEmpty();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail("Error playing " + getCurrentTitle() + " (" + what + ", " + extra + ")");
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		onSeekDone();
	}

	// ---- hooks that SoundboardService turns off

	protected void onQueueEmpty() {
		stop();
	}

	protected void onPlaybackStopped() {
		updateStatusText("");
	}

	/**
	 * Shows the paused position, as the screens' time updates stop while paused.
	 */
	protected void onPlaybackPaused() {
		broadcastPosition();
	}

	protected void onSeekDone() {
		broadcastPosition();
	}

	protected void onSourceChanged(String url) {
		updateStatusText(getCurrentTitle());
	}

	/**
	 * A track of the playlist, at the given index, became the current one.
	 */
	protected void onSourceChangedAt(String url, long index) {
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", (int) index));
	}

	private void broadcastPosition() {
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
	}
}
