/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * file and checks its age, EXPAND builds a full playlist from a shallow one plus four string-array
 * resources and can then save it, and SAVE writes a playlist to a file. Each outcome is announced
 * by a broadcast. Every status change is also written to private SharedPreferences, so the static
 * is...() helpers can read the current state from any context. CANCEL is caught in onStartCommand
 * on the main thread, where it sets a flag and cancels the current serializer and builder while a
 * queued job may still be running.
 */
package com.mivorio.dev274283.app269762;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio32526_PlaylistManager extends IntentService {

	/**
	 * Written by jobs on the worker thread and read or changed by CANCEL and onDestroy on the main
	 * thread, hence volatile; each field holds the serializer or builder created most recently.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL intent and never reset, so from then on every LOAD with a filename
     * reports CANCELLED_LOADING and every EXPAND with a playlist reports CANCELLED_EXPANDING for
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcasts read it, so setStatus has to run before
     * broadcastError for the right status to be sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // default status

    public Radio32526_PlaylistManager() {
        super("Radio32526_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file was read without failure or cancel and is young
     * enough. Otherwise it returns null with the reason left in status (STALE, NOT_FOUND or
     * ERROR_LOADING); a cancelled or failed read sets no status here, leaving LOADING.
     */
    private Playlist loadSavedPlaylist(final String filename, final long maxAgeMs) {
        Playlist playlist = null;
        playlistSerializer = new  PlaylistSerializer();
        if (playlistSerializer != null) {
            try {
                // The clock is read before the file, so the time spent reading does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistSerializer.readFile(this, filename);

                if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
                    final long age = now - playlistSerializer.timestamp;
                    // A maxAgeMs of zero or less turns the age check off. Otherwise a timestamp in
                    // the future (negative age) or one older than the limit counts as stale: with
                    // the one-day default of 86,400,000 ms, a file written 90,000,000 ms ago gives
                    // STALE and no playlist.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistSerializer.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (final FileNotFoundException fileNotFoundException) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException from the write falls through to ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistSerializer = new PlaylistSerializer(playlist);

            try {
                playlistSerializer.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // The return skips the error path below, which runs for every other way out of
                // this method.
                return;
            }
            catch (final IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored STATUS preference in step; commit writes before returning, so
     * getStatus called right after this sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor prefsEdit = sharedPreferences.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name. Filename and playlist id are added
     * only when non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * These static helpers read the persisted status rather than the field, so they work from any
     * context without a running service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no STATUS has ever been stored; otherwise the stored enum name is
     * turned back into the enum.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager", MODE_PRIVATE);
        if ( sharedPreferences != null
                && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops pending or running work as the service goes away. The serializer is left alone while
     * status is SAVING, so a write in progress is not marked cancelled; the builder is cancelled
     * in any status.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
            playlistSerializer.state = TaskState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called once per queued intent, one at a time on the worker thread, so jobs never overlap. A
     * null intent or an unknown action does nothing.
     */
    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the caller gives no age limit.
                final long maxAgeMs = intent.getLongExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadSavedPlaylist(filename, maxAgeMs);
                    // Cancellation is checked first, so a playlist read just before a cancel is
                    // dropped and reported as CANCELLED_LOADING. A null playlist without a cancel
                    // covers stale, missing or unreadable files, and PLAYLIST_NOT_LOADED carries
                    // the status that tells which.
                    if (cancelled
                            || (playlistSerializer != null && playlistSerializer.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent1 = new Intent();
                            intent1.setAction("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST", playlist);
                            intent1.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent1);
                        }
                    } else {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    }
                } else {
                    // An absent or empty filename counts as a load error; a null filename is
                    // simply left out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shallow playlist supplies the id, activity class name, title, description,
                // type and image; the tracks come from the four resource arrays named by the
                // extras below.
                final Playlist shallowPlaylist = intent.getParcelableExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST");
                Playlist playlist = null;
                String playlistId = null;
                if (shallowPlaylist != null) {
                    playlistId = shallowPlaylist.getId();
                    final int filesResId = intent.getIntExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME");
                    // A missing filename still passes this test, and savePlaylist then ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point skips the build; the status check
                    // after the build then sees CANCELLED_EXPANDING and sends nothing more.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shallowPlaylist.getId());
                    } else if (shallowPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new PlaylistBuilder(shallowPlaylist.getId(), shallowPlaylist.getActivityClassName());
                            if (playlistBuilder != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                playlist = playlistBuilder.setTitle(shallowPlaylist.getTitle()).setDescription(shallowPlaylist.getDescription()).setType(shallowPlaylist.getType()).setImage(shallowPlaylist.getImage()).addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // a cancel before the build was reported above
                    } else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED and its broadcast come before the optional save, so after a
                        // save the stored status reads SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent intent1 = new Intent();
                            intent1.setAction("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST", playlist);
                            intent1.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(intent1);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // A missing shallow playlist leaves playlistId null, so this error broadcast
                    // carries neither an id nor a filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist, which also does the argument
                // checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(intent.getParcelableExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST"), intent.getStringExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * job is still in onHandleIntent. The flag and task states set here are what the worker thread
     * checks after loading or building.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistSerializer != null) playlistSerializer.state = TaskState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                stopSelf();
            }
        }
        // CANCEL still goes on to the IntentService queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
