/*
 * Runs playlist jobs one at a time on an IntentService worker thread: load a saved playlist and
 * check its age, expand a short playlist into full tracks from string-array resources, and save a
 * playlist to a file. Each step writes a status to both a field and shared preferences, so other
 * components can query it through the static helpers even when no instance is running. A cancel
 * request is handled in onStartCommand on the main thread as soon as it arrives; it marks the
 * current serializer and builder cancelled, and the worker checks those marks before it reports.
 * Every outcome goes out as a broadcast, and error broadcasts carry the current status name.
 */
package com.mivorio.dev274283.app269762;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves
 * playlists on its worker thread and reports the results as broadcasts.
 */
public class Radio32514_PlaylistManager extends IntentService {
	/**
	 * Request actions; onHandleIntent dispatches on the first three, and onStartCommand checks
	 * only the cancel action.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent back with sendBroadcast; every error case, whether load, expand, save or
	 * cancel, shares the single ERROR action and differs only in EXTRA_STATUS.
	 */
	private static final String RECEIVE_PLAYLIST_LOADED = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String RECEIVE_PLAYLIST_NOT_LOADED = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String RECEIVE_PLAYLIST_EXPANDED = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String RECEIVE_PLAYLIST_SAVED = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String RECEIVE_PLAYLIST_ERROR = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys are shared by request and result intents; EXTRA_FILENAME and EXTRA_PLAYLIST
	 * appear in both directions.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev274283.app269762.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST = "com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev274283.app269762.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev274283.app269762.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev274283.app269762.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev274283.app269762.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev274283.app269762.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev274283.app269762.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences file in which the current status is stored
	private static final String PREFS_NAME = "com.mivorio.dev274283.app269762.Radio32514.PlaylistManager";

	/**
	 * Default maximum age used when a load request omits EXTRA_MAX_AGE_MILLISECS: 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;
	/**
	 * Held in fields, and volatile, so onStartCommand and onDestroy on the main thread can see and
	 * cancel the object the worker is currently using.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	/**
	 * Set only by a cancel request; checked before an expansion starts and after a load finishes.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the broadcasts read this field, not the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor. The name is used to name the worker thread, which is
	 * important only for debugging.
	 */
	public Radio32514_PlaylistManager() {
		super("Radio32514_PlaylistManager");
	}

	/*
	 * Get a Playlist from a saved file
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null unless the file was read without cancel or failure and is fresh enough. A
		// cancelled or failed read without an exception leaves the status unchanged.
		Playlist loadedPlaylist = null;

		// Stored in the field before reading so a cancel arriving during readFile can reach it.
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// Age is measured from the start of the read, so a slow read does not add to it.
				// Example: start 1,000,000, timestamp 900,000 gives age 100,000, which is fresh
				// under the one-day default.
				long startMillis = System.currentTimeMillis();
				serializer.readFile(this, filename);
				if (!serializer.isCancelled() && !serializer.hasFailed()) {
					long ageMillis = startMillis - serializer.timestamp;
					// A max age of zero or less turns the age check off. A negative age, meaning a
					// timestamp later than now, counts as stale.
					if (maxAgeMillisecs > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = serializer.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND is not an error broadcast; handleLoading reports it through the
				// NOT_LOADED broadcast.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING. Only
	 * success returns early, with status SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this serializer's state alone.
			serializer = new PlaylistSerializer(playlist);
			try {
				serializer.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Stores the status in memory and in the shared preferences
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the preferences rather than a field, so they need no service instance.
	 * They return the last persisted status, which stays in place after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return newStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancels only a serializer that is still pending or running. A save in progress is
		// skipped, but a running build is always cancelled.
		if (status != PlaylistStatus.SAVING && serializer != null) {
			if (serializer.isPending() || serializer.isRunning()) {
				serializer.state = TaskState.CANCELLED;
			}
		}

		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method is finished, the
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before the extras are read, so isLoadingOrExpanding is true
				// for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_MILLISECS);
				// A null or empty filename fails before any file access; broadcastError then omits
				// the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					handleLoading(filename, maxAgeMillisecs);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist shortPlaylist = intent
						.getParcelableExtra(EXTRA_PLAYLIST);
				Playlist expandedPlaylist = null;
				// The id is captured once so every error path below can report it, or omit it when
				// null.
				final String shortPlaylistId = shortPlaylist != null ? shortPlaylist
						.getId() : null;

				if (shortPlaylist != null) {
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. In that case savePlaylist rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// A cancel that arrived before this point skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shortPlaylist.getId());
					} else if (shortPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel from the main thread can stop it
							// during build.
							builder = new PlaylistBuilder(
									shortPlaylist.getId(),
									shortPlaylist.getActivityClassName());
							if (builder != null) {
								// The four arrays are passed to addTracks together, one entry per
								// track from each.
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expandedPlaylist = builder
										.setTitle(shortPlaylist.getTitle())
										.setDescription(shortPlaylist.getDescription())
										.setType(shortPlaylist.getType())
										.setImage(shortPlaylist.getImage())
										.addTracks(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}

					// Outcomes are chosen in order: a cancel reported before the build, a builder
					// cancelled mid-build, a built playlist, and otherwise ERROR_EXPANDING, for
					// example when resources is null or build returns null.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// a cancel before the build was reported above
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shortPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);

						// Saving follows the EXPANDED broadcast, so receivers get the playlist
						// first; savePlaylist then moves the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, shortPlaylistId);
					}
				} else {
					// No playlist extra means a null id, so the error broadcast carries only the
					// status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, shortPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and does all validation of the playlist and
				// filename.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent
						.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (serializer != null) {
					serializer.state = TaskState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the saved playlist and broadcasts whether it was loaded.
	 */
	private void handleLoading(final String filename,
			final long maxAgeMillisecs) {
		// Any of the three cancel marks wins over a loaded playlist. A null result is sent as
		// NOT_LOADED with the status that explains it, such as STALE, NOT_FOUND or ERROR_LOADING.
		Playlist playlist = loadSavedPlaylist(filename, maxAgeMillisecs);

		if (cancelled || (serializer != null && serializer.isCancelled())
				|| (builder != null && builder.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (playlist != null) {
			// The FRESH status set during loading stays in place; the loaded broadcast itself
			// carries no status extra.
			broadcastLoaded(playlist, filename);
		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVE_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(RECEIVE_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent playlistIntent = new Intent();
			playlistIntent.setAction(RECEIVE_PLAYLIST_EXPANDED);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist );
			// The id is sent as its own extra so receivers can match the result to a request
			// without unpacking the playlist.
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId() );
			sendBroadcast(playlistIntent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(RECEIVE_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the status field, so setStatus must come first. A null filename or id is left out of
	 * the intent rather than sent as null.
	 */
	private void broadcastError(String filename, String shortPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(RECEIVE_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (shortPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, shortPlaylistId );
		}
		sendBroadcast(broadcastIntent);
	}

}
