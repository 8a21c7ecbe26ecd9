/*
 * Shows a radio playlist as a list screen with player controls and keeps it in step with a bound
 * AudioService. onCreate either builds the playlist from resource arrays or asks
 * Radio32526_PlaylistManager to load it, and the answer arrives at
 * Radio32526$PlaylistManagerReceiver. onStart binds the service and registers three receivers, and
 * onStop saves, unbinds and unregisters them. The screen's playlist and the service's playlist may
 * differ, and isPlayingPlaylist decides when service state is shown. Package-level static helpers
 * let the receivers reach private UI methods.
 */
package com.mivorio.dev274283.app269762;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio32526 extends SherlockListActivity implements View.OnClickListener {

    /**
     * File name the playlist manager uses for loading, saving and expanding this screen's
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio32526_playlist.json";
    /**
     * The asset folder passed to the builder both when building from resources in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_FOLDER = "Radio32526/radio_playlist_269762_274283_32526";

    /**
     * -1 means the colour has not been resolved yet; onCreate replaces it with
     * ThemeHelper.getThemeColor, and it is later passed to the action bar and share fallback text.
     */
    int themeColor = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * List scroll state captured in onSaveInstanceState, picked up in onRestoreInstanceState, and
     * applied once in onResume.
     */
    private Parcelable listState;

    private ImageView backgroundImage;

    /**
     * Saved across recreation. Together with a pending trackInfoItem it makes onCreate accept a
     * saved playlist of any age.
     */
    boolean showingTrackInfo;
    /**
     * Track details shown by the track info dialog. A null or empty value hides that row, heading
     * and divider in onPrepareDialog, and all of them are kept across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * AudioItem for which we're fetching the track info.
     */
    AudioItem trackInfoItem;

    /**
     * Current task retrieving track info.
     */
    RingtoneTask pendingTask;

    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState only while the
     * dialog is showing and read back in onCreate with a default of 0.
     */
    int trackInfoScrollY;

    /*
     * Text currently shown as the track title.
     */
    String statusText;

    /**
     * Looked up lazily by setCurrentTimeText; the blink helpers and updateNowPlayingUi skip their
     * work while it is still null.
     */
    TextView currentTimeView;
    /**
     * Found lazily by resetSeekBar and cleared in onStop, so it is looked up again after a
     * restart.
     */
    SeekBar seekBar;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Null until a service connection is made, and cleared in onDestroy. Uses either test it for
     * null or go through isPlayingPlaylist, which does.
     */
    AudioService audioService;
    /**
     * The same connection object is passed to bindService and unbindService, so onStop can release
     * whatever onStart or playTrack bound.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private Radio32526$AudioServiceReceiver audioServiceReceiver;
    /**
     * Checked with serviceBindRequested so the screen binds at most once per start.
     */
    boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection exists, so onStart and playTrack
     * do not bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;

    /**
     * When this is null, the download and delete actions fall back to sending intents to the audio
     * cache instead of calling it directly.
     */
    AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);
    boolean audioCacheBound;

    private Radio32526$SetRingtoneReceiver setRingtoneReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Switches for context menu entries and for their handlers in onContextItemSelected. Only
     * per-item share starts enabled, and shareMenuEnabled separately controls the action bar share
     * provider.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    boolean timeVisible = false;

    /**
     * The screen's own playlist. It may be a different object from the service's playlist and is
     * compared with it through isSamePlaylist.
     */
    Playlist playlist;

    /**
     * Set only after the options menu is built with the refresh action, and null otherwise;
     * showRefreshProgress falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Runnable posted to refresh the current time while playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);

    /**
     * Created with the activity on the main thread, so the runnables that onPrepareDialog posts
     * run there after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * View showing the title of the current track.
     */
    private TextView trackTitleView;

    /**
     * Starts and stops the paused blinking of the current time; the runnable is built with this
     * screen.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new ToggleVisibilityRunnable(this));

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once and onPrepareDialog fills
     * it each time it is shown.
     */
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Content of the track info dialog, inflated in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Whether the options menu keeps the refresh action; it is true only for an expandable
     * playlist and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a progress request made before the refresh menu item existed, so onCreateOptionsMenu
     * can replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist comes from expansion rather than fixed resources. It decides loading in
     * onCreate, saving in onStop and the tracker call in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Raised in onRetainNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingConfig;
    /**
     * Reset by clearPendingPlaylistTask.
     */
    PlaylistExpandTask pendingPlaylistTask;
    /**
     * Added to list positions to form playlist indices, and subtracted again when a playlist index
     * is turned back into a list row.
     */
    private int playlistOffset;
    /**
     * Cancelled and released in onStop.
     */
    private CacheRefreshTask2 syncTask;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private Radio32526$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Package-level so the audio receiver can format the SEEK_POSITION extra; it delegates to
     * FormatUtil.getDurationText.
     */
    static String formatDuration(int position) {
        return FormatUtil.getDurationText(position);
    }

    /**
     * Builds and returns text that describes the specified audio item, for use
     * in share text. Returns an empty string if the specified item is null or
     * has neither a title nor a URL.
     *
     * @param item  The audio item for which to get the "now playing" text.
     *
     * @return Text that describes the specified audio item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null) {
            String listeningToText = getString(R.string.listening_to);

            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                nowPlayingText = listeningToText + " " + title;

                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Details are joined in album, artist, year order with ", " inside one pair of
                // brackets. For example, an empty album, artist "A" and year "1999" give
                // "<listening_to> Song (A, 1999)", and a shareable URL is then appended after a
                // space.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUrl();
                }
            }
            else  {
                // Without a title the text falls back to the URL, and it stays empty when the URL
                // is missing too.
                String url = item.getUrl();
                if (url != null && url.length() > 0) {
                    nowPlayingText = listeningToText + " " + item.getUrl();
                }
            }
        }

        return nowPlayingText;
    }

    /**
     * Sets the item at the specified index as ringtone, notification or alarm sound.
     *
     * @param index The playlist index of the item.
     * @param type  The RingtoneManager sound type.
     */
    private void setAsSound(int index, int type)
    {
        // Every refusal below is reported with a long toast, and only the successful path starts
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index is treated like a missing item and leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    // Live streams are refused for all three sound types, and the toast names the
                    // requested type through getSoundTypeName.
                    if (item.getTrackType().isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as having a phone. Only the ringtone type
                        // is refused on devices without one; notification and alarm sounds still
                        // proceed.
                        boolean noPhone = telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The work is handed to SetRingtoneService with the item, the
                            // playlist's folder and the sound type; its RINGTONE_SET and ERROR
                            // broadcasts reach Radio32526$SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev274283.app269762.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev274283.app269762.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev274283.app269762.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so callers must pass one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the contents of the list view adapter with the current playlist.
     * @param listView  The list view for which to update the adapter.
     */
    private void updateListAdapter(ListView listView)
    {
        // Creates the adapter on the first call and only swaps the playlist into it afterwards, so
        // the same adapter object stays attached.
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio32526));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the row and pixel offset written by savePlaylistState under listIndex and
            // listTop; both default to 0, the top of the list.
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt("listIndex", 0);
                int top = pref.getInt("listTop", 0);
                ListView lv = getListView();
                lv.setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Package-level entry for Radio32526$PlaylistManagerReceiver, which cannot call the private
     * updateListAdapter.
     */
    static void refreshListAdapter(Radio32526 radio, ListView listView) {
        radio.updateListAdapter(listView);
    }

    private void setPlaybackOrder(PlaybackOrder playbackOrder, String messageText)
    {
        // The order is applied to the screen's playlist and to the service's playlist, which may
        // be different objects, so shuffle takes effect in both.
        if (playlist != null) {
            playlist.setPlaybackOrder(playbackOrder);
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaybackOrder(playbackOrder);
        }

        // Persisted under PLAYLIST_MODE as the enum name, using commit, which writes
        // synchronously.
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev274283.app269762.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        // A null or empty message, as the options menu passes, changes the order without a toast.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String messageText)
    {
        // Unlike setPlaybackOrder, the mode goes to the service itself rather than to the
        // service's playlist. It is persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev274283.app269762.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Shows a toast with the specified message.
     *
     * @param message The message to show.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text; later calls only replace the text and
            // show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the play/pause buttons to reflect whether we're playing or not.
     * @param isPlaying True if the service is playing and the Android player is loaded with the current
     *                  playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause ends up visible when both buttons exist: pause while this
        // playlist plays, play otherwise.
        isPlaying = isPlaying && isPlayingPlaylist();  // Not playing if the service has a different playlist loaded.

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean isTrackCached(Radio32526 radio, String url) {
        // True only when the cache service is bound, the URL is non-empty and a file exists at the
        // cache path the service gives for that URL.
        return radio.audioCacheService != null && url != null && url.length() > 0
                && new File(radio.audioCacheService.getPath(url)).exists();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is recorded in the screen's playlist first, so the service receives a
            // playlist that already points at the chosen track.
            playlist.setCurrentIndex(index);
        }

        // The item is read through the list adapter, so the adapter must already be attached
        // before a track can be played.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            // The screen's playlist always replaces whatever the service held, and auto-resume is
            // turned off before the play intent is sent with the track index.
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction());
            intent.putExtra("com.mivorio.dev274283.app269762.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next updateNowPlayingUi set the title from the
            // service's text again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it; otherwise
            // the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Hands the specified playlist to the audio service, keeping the service's current track selected
     * if it is part of the playlist.
     */
    static void applyPlaylist(Radio32526 radio, Playlist playlist) {
        // A service without a playlist simply receives the new one. A service holding some other
        // list returns early and keeps it, so the new playlist is handed over only when it
        // replaces the same list.
        if (radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service still holds the screen's current playlist object by isSameAs,
                // no index mapping is needed and only the state is copied.
                if (!servicePlaylist.isSameAs(radio.playlist)) {
                    // isSamePlaylist decides whether the service's list is this playlist in
                    // another form; if it is not, the method returns before anything is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by URL; for example, a service at index -1 playing a URL found at
                    // position 2 yields index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.getUrl());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the new playlist's end leaves the playlist's own
                    // current index untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist, so
                // the rows can show it.
                playlist.setState(radio.audioService.getState());
            }
            // refreshPlaylist always follows setPlaylist.
            radio.audioService.setPlaylist(playlist);
            radio.audioService.refreshPlaylist();
        }
    }

    /**
     * Package-level entry for the receivers; the wrapped method still hides pause unless this
     * playlist is the service's.
     */
    static void showPlayPauseButtons(Radio32526 radio, boolean isPlaying) {
        radio.updatePlayPauseButtons(isPlaying);
    }

    private void setCurrentTimeText(String text)
    {
        // The view is found once and cached; the text is dropped silently when the layout has no
        // such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int type)
    {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types used by the context menu are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing. The receivers compare it with the
        // no-track message, and it is saved in onSaveInstanceState.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Always returns null after clearing the field.
     */
    static AudioItem clearTrackInfoItem(Radio32526 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    /**
     * Always false.
     */
    static boolean usesAudioCache() {
        return false;
    }

    /**
     * Always returns 0 after resetting the scroll position.
     */
    static int clearTrackInfoScrollY(Radio32526 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Repeat mode given to each playlist the manager loads or expands.
     */
    static RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Always returns null after dropping the task reference.
     */
    static RingtoneTask clearPendingTask(Radio32526 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Drops the reference only; the download and delete actions then fall back to intents.
     */
    final void releaseCacheService() {
        audioCacheService = null;
    }

    /**
     * An auto-cached file may stay while its item is in this screen's playlist.
     */
    final boolean isInPlaylist(String url) {
        // Matching is by URI through indexOfUri, and a missing playlist answers false.
        return playlist != null && playlist.indexOfUri(url) != -1;
    }

    final void expandPlaylist() {
        // The template playlist carries only the folder, order, repeat mode and name; the manager
        // receives the resource array ids to fill it from.
        Intent intent = new Intent("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.action.EXPAND", null,
                this, Radio32526_PlaylistManager.class);
        // The playlist name is the class name, so each screen class gets its own playlist.
        Playlist playlist = new PlaylistBuilder(this)
               .setFolder(PLAYLIST_FOLDER)
               .setExpandMode(ExpandMode.AUTOMATIC)
               .setPlaybackOrder(getPlaybackOrder())
               .setRepeatMode(RepeatMode.OFF)
               .setPlaylistName(getClass().getName())
               .build();

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio32526_track_files);
            intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio32526_track_titles);
            intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio32526_track_descriptions);
            intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio32526_track_types);
            intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED
            // branch of the receiver does not call savePlaylist.
            intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            // When no template can be built, the list is shown with whatever playlist the screen
            // already has.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final PlaybackOrder getPlaybackOrder()
    {
        // Priority is the screen's playlist, then the service, then SEQUENTIAL, so the order
        // survives while either source exists.
        PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.getPlaybackOrder();
            }
            else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            }
            else {
                order = PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the list position and the player state.
     */
    private void savePlaylistState()
    {
        // The first visible row and the pixel offset of its top edge let updateListAdapter restore
        // the exact scroll; an empty list gives an offset of 0.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // The player state and current track are written only while a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Package-level entries used by the receivers for the title and time views.
     */
    static void showTrackTitle(Radio32526 radio, String title) {
        radio.setTrackTitle(title);
    }

    static void showCurrentTime(Radio32526 radio, String text) {
        radio.setCurrentTimeText(text);
    }

    final boolean isPlayingPlaylist() {
        // True only when the service is bound, the screen has a playlist and both are the same
        // playlist by isSamePlaylist; most service-driven UI depends on this.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private Intent createShareIntent()
    {
        // Text comes from the running service first. Otherwise it comes from the playlist's
        // selected item, and finally from the app name.
        String nowPlayingText = "";
        if (audioService != null && audioService.isStarted()) {
            String title = audioService.getNowPlayingText();
            // The service's no-track message is not shared as a title, but a shareable URL can
            // still be added on its own.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to) + " " + title;
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUrl()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.getUrl();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Used only when the service has not started and the playlist has a current index
            // other than -1.
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Every path ends with non-empty text, because an empty result is replaced by the
        // listening-to prefix and the app name.
        if (nowPlayingText.length() == 0) {
            String appName = ThemeHelper.getAppName(this, themeColor);
            nowPlayingText = getString(R.string.listening_to) + " " + appName;
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

        return shareIntent;
    }

    static void stopPausedBlink(Radio32526 radio) {
        // Both the indicator and the time view must exist. The time view is made visible again so
        // that stopping never leaves it hidden.
        if (radio.progressIndicator != null && radio.currentTimeView != null) {
            radio.progressIndicator.stopBlinking();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshProgress() {
        // Before the options menu exists, the request is only remembered, and onCreateOptionsMenu
        // replays it.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Also drops a remembered request, so a menu built later does not show progress that has
        // already ended.
        startProgressWhenReady = false;
    }

    static void resetSeekBar(Radio32526 radio) {
        // Finds the seek bar if needed, then resets both the bar and the time text to 0:00.
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTimeText("0:00");
    }

    final void updateNowPlayingUi() {
        // Nothing is touched unless the service plays this screen's playlist.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isStarted()) {
                // The title is taken from the service only when the title view is not cached.
                // playTrack and onStop clear that cache to force this.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (position != -1) {
                    setCurrentTimeText(FormatUtil.getDurationText(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // The progress runnable is posted one second ahead on the time view, and only
                // while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    final void savePlaylist() {
        // The manager receives the current playlist as a parcel, so changes after this call are
        // not part of that save.
        Intent intent = new Intent("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.action.SAVE", null,
                this, Radio32526_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    static void startPausedBlink(Radio32526 radio)
    {
        // Only the indicator is needed here, unlike stopPausedBlink, which also requires the time
        // view.
        if (radio.progressIndicator != null) {
            radio.progressIndicator.startBlinking();
        }
    }

    static PlaylistExpandTask clearPendingPlaylistTask(Radio32526 radio) {
        radio.pendingPlaylistTask = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityTracker is told before the default back handling runs.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player controls and on the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the screen's playlist to the service first, so it starts
                    // this list even when the service held another.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction());
                    // Starts at the playlist's current index, or at 0 when no playlist exists.
                    int selectedIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev274283.app269762.extra.TRACK_INDEX", selectedIndex);
                    // The same PLAYER_TYPE value is sent in onStart when binding.
                    intent.putExtra("com.mivorio.dev274283.app269762.extra.PLAYER_TYPE", 3);

                    startService(intent);
                }
                return;
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go straight to the service, whatever playlist it holds.
                    startService(new Intent(audioService.getPauseAction()));
                }
                return;
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()));
                }
                return;
            }
            else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track; otherwise only
                // the local selection moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction()));
                }
                else if (playlist != null) {
                    // The local step uses AdvanceMode.MANUAL, as a user action.
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current order through
                // getPlaybackOrder.
                if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(PlaybackOrder.SHUFFLE, "Shuffle is on.");
                }
                else {
                    setPlaybackOrder(PlaybackOrder.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
                // counts as OFF, so the first click selects ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a list row, so it goes to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Item ids hold list positions, as onCreateContextMenu adds them, so the offset is added
        // back to reach the playlist index.
        int selectedIndex = playlistOffset + itemId;

        switch (item.getGroupId())
        {
            case 1:  // Ringtone
                // The feature switches are checked again here as well as when the menu is built.
                if (ringtoneEnabled) {
                    setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:  // Notification sound
                if (notificationEnabled) {
                    setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:  // Alarm sound
                if (alarmEnabled) {
                    setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4:  // Share
                // Per-item share builds its text from the chosen row, not from the service's
                // current track as createShareIntent does.
                if (shareEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedIndex);
                        if (item2 != null) {
                            String nowPlayingText = buildNowPlayingText(item2);
                            // Falls back to the app name when the item has neither title nor URL.
                            if (nowPlayingText.length() == 0) {
                                String appName = ThemeHelper.getAppName(this, themeColor);
                                nowPlayingText = getString(R.string.listening_to) + " " + appName;
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:  // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // trackInfoItem to start fetching.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:  // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    // Only cacheable, non-live items can be downloaded. Group 11 asks for autoplay
                    // and group 12 does not.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUrl(), false, true);
                        }
                        else {
                            // Without a bound cache service, the request goes out as a DOWNLOAD
                            // intent carrying the URL and the autoplay flag.
                            Intent intent = new Intent("com.mivorio.dev274283.app269762.AudioCache.action.DOWNLOAD");
                            intent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", audioItem.getUrl());
                            intent.putExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }

                break;

            case 12:  // Download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUrl(), false, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev274283.app269762.AudioCache.action.DOWNLOAD");
                            intent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", audioItem.getUrl());
                            intent.putExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case 13:  // Cancel download

                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUrl());
                    }
                }

                break;

            case 14:  // Play
                playTrack(selectedIndex);
                break;

            case 15:  // Resume
                playTrack(selectedIndex);
                break;

            case 16:  // Pause
                // Pause and stop act only when the chosen row is the service's current track of
                // this playlist; any other row does nothing.
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))) {
                    audioService.refreshPlaylist();
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction()));
                }
                break;

            case 17:  // Stop
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))) {
                    audioService.refreshPlaylist();
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction()));
                }
                break;

            case 18:  // Reset position
                if (audioService != null && playlist != null) {
                    // Tracks whether any position was cleared, so the rows are redrawn only when
                    // something changed.
                    boolean changed = false;
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex));
                    // For the playing track both the service's position and the cached position of
                    // its URI are reset. For other tracks only the cache can be reset, and only
                    // when it is bound.
                    if (isCurrent) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        audioService.clearPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(selectedIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(selectedIndex), 0);
                        changed = true;
                    }

                    // The redraw lets rows pick up the cleared position.
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:  // Delete downloaded file

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(selectedIndex);
                    if (item2 != null) {
                        // Deletes directly when the cache service is bound, and otherwise sends a
                        // DELETE intent with the URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.getUrl());
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev274283.app269762.AudioCache.action.DELETE");
                            intent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", item2.getUrl());
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Each group handled here reports true even when its feature switch or a null check
        // stopped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controls layout is inflated into a stub inside the list layout before any control is
        // looked up.
        setContentView(R.layout.audio_list);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so no empty space remains.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here; onClick also handles other control ids when
        // they reach it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The colour is resolved only while it still holds -1.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setDisplayHomeAsUp(actionBar, false);
            ThemeHelper.applyTheme(actionBar, themeColor);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.radio32526_background_image);
        }

        View backgroundFrostingView = findViewById(R.id.background_frosting);
        if (backgroundFrostingView != null) {
            // 0x7f333333 is ARGB: alpha 0x7f over grey 0x333333 lets the background image show
            // through at about half strength.
            backgroundFrostingView.setBackgroundColor(0x7f333333);  // ARGB
        }

        boolean trackInfoPending;
        // Every key read here is written in onSaveInstanceState; a restored status text is put
        // back on the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch is pending when an item was being queried or the dialog was open.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // While the manager is idle, the playlist either comes from a saved file through the
        // manager or is built directly from resources.
        if (!Radio32526_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio32526_track_types,
                    R.array.Radio32526_track_files);
            if (playlistExpandable) {
                // An expandable playlist needs the refresh action in the options menu.
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, or any age while track info is involved.
                long maxAgeMillis;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }

                // The manager answers by broadcast: PLAYLIST_LOADED installs the playlist, and
                // PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
                Intent intent = new Intent("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.action.LOAD",
                        null, this, Radio32526_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(intent);
            }
            else {
                // A fixed playlist is built from the four resource arrays and shown at once,
                // without the manager.
                playlist = new PlaylistBuilder(this)
                       .setFolder(PLAYLIST_FOLDER)
                       .setTrackResources(this, R.array.Radio32526_track_files, R.array.Radio32526_track_titles,
                          R.array.Radio32526_track_descriptions, R.array.Radio32526_track_types)
                       .setExpandMode(ExpandMode.AUTOMATIC)
                       .setPlaybackOrder(getPlaybackOrder())
                       .setRepeatMode(RepeatMode.OFF)
                       .setPlaylistName(getClass().getName())
                       .build();

                updateListAdapter(listView);
            }
        }
        else {
            // While the manager is busy, its result arrives later as a broadcast. Expandability is
            // only recomputed on a fresh start, because restored state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio32526_track_types,
                        R.array.Radio32526_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh progress is shown only for an expansion in flight, not for a load.
            if (Radio32526_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onActivityCreated(this);
        Updater.check(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The offset turns the list row into a playlist index; the rows themselves go in as item
        // ids.
        int selectedIndex = info.position + playlistOffset;

        // Nothing is added for an index outside the playlist or when no playlist exists.
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                // Track info is offered only when the item exists, and its title becomes the
                // header.
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState fill
                // and read it after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder b = new AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(R.string.ok, new ClearFlagOnClickListener2(this))
                       .setOnCancelListener(new ClearFlagOnCancelListener2(this));

                dialog = b.create();
                break;

            case DIALOG_ERROR:
                {
                    // DialogFactory builds the error dialog.
                    dialog = DialogFactory.createDialog(this);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String msg = getString(R.string.getting_track_info);
                progress.setMessage(msg);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog triggers the listener built with this screen,
                // which can reach pendingTask.
                progress.setOnCancelListener(new CancelTaskOnCancelListener2(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider is set up only when shareMenuEnabled is true, which it is not by
        // default; otherwise the share item is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(createShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated second, and the refresh item is kept only when
        // needRefreshAction is set.
        mi.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshMenuItem is assigned before the replay, because showRefreshProgress only
            // shows progress once the item exists.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            // The reference is cleared so showRefreshProgress and hideRefreshProgress never touch
            // a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // ActivityTracker is told before the default destroy handling runs.
        ActivityTracker.onActivityDestroyed(this);
        super.onDestroy();

        // A running track info task is cancelled with interruption allowed, and its reference is
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        this.audioService = null;

        // Drawables are removed from the background view before the reference is dropped.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows map to playlist indices through the offset; a negative index is ignored.
        int selectedIndex = position + playlistOffset;
        if (selectedIndex >= 0) {
            playTrack(selectedIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        int id = item.getItemId();
        // Cases that set handled to false still pass the item to ThemeHelper and then to the
        // superclass.
        boolean handled = true;
        switch (id)
        {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()));
                }
                break;

            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // updateListAdapter can restore it.
                savePlaylistState();
                expandPlaylist();
                break;

            case R.id.share:
                startActivity(createShareIntent());
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
                // The order changes without a toast, and the item still reaches the later
                // handlers.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are left to the later handlers.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps only when this playlist plays in a started service, and converts the
                    // playlist index back to a list row by subtracting the offset.
                    if (isPlayingPlaylist() && audioService.isStarted()) {
                        setSelection(playlist.getCurrentIndex() - playlistOffset);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // ThemeHelper gets the first chance at unhandled items, and the superclass decides only
        // when ThemeHelper declines.
        if (!handled) {
            if (!ThemeHelper.handleOptionsItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            }
            else {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        // ActivityTracker is told before the default pause handling runs.
        ActivityTracker.pause();
        ActivityTracker.onActivityPaused(this);

        super.onPause();

        // The list position and player state are saved on every pause, so they survive the process
        // being ended afterwards.
        savePlaylistState();

        // retainingConfig is lowered on every pause.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every display, so the dialog always reflects the current track fields.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the no_title text instead of being hidden like the
                    // other rows.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.no_title));
                    }
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textViewContents = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below shows its heading, divider and text together when its value
                // is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textViewContents != null) {
                        textViewContents.setText(trackInfoArtist);
                        textViewContents.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textViewContents != null) {
                        textViewContents.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textViewContents = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewContents != null) {
                        textViewContents.setText(trackInfoAlbum);
                        textViewContents.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textViewContents != null) {
                        textViewContents.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textViewContents = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewContents != null) {
                        textViewContents.setText(trackInfoYear);
                        textViewContents.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textViewContents != null) {
                        textViewContents.setVisibility(View.GONE);
                    }
                }

                // ShoutCast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textViewContents = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewContents != null) {
                        textViewContents.setText(trackInfoShoutcast);
                        textViewContents.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textViewContents != null) {
                        textViewContents.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textViewContents = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textViewContents != null) {
                        textViewContents.setText(trackInfoDescription);
                        textViewContents.setVisibility(View.VISIBLE);

                        // Restore scroll position of the dialog.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the dialog lays out
                            // its text; it is tied to the description, the only section where it
                            // is requested.
                            scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textViewContents != null) {
                        textViewContents.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each showing of this dialog starts a new fetch for trackInfoItem. The results come
            // back through the callbacks built with this screen.
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried by URL through RingtoneSetTask with a
                // StreamInfoCallback.
                if (item.getTrackType().isLive()) {
                    trackInfoItem = item;
                    StreamInfoCallback callback = new StreamInfoCallback(this, item);
                    RingtoneSetTask task = new RingtoneSetTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{item.getUrl()});
                }
                else {
                    trackInfoItem = item;
                    TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);
                    // Asset tracks are read through a file descriptor, and other tracks are
                    // fetched by URL with FileDownloadTask.
                    if (item.isAsset()) {
                        AssetRingtoneSetTask task = new AssetRingtoneSetTask(callback);
                        pendingTask = task;

                        try {
                            String assetKey = item.getUrl();
                            String folder = playlist.getFolder();
                            // The asset path is the item's URL placed under the playlist folder,
                            // for example folder F and URL a.mp3 give F/a.mp3; an empty folder
                            // uses the URL alone.
                            if (folder != null && !"".equals(folder)) {
                                assetKey = folder + "/" + assetKey;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetKey);
                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the pending state is cleared and
                            // the result runnable is posted for the item, so the flow still ends.
                            pendingTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable2(this, item));
                            }
                        }
                    }
                    else {
                        FileDownloadTask task = new FileDownloadTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.getUrl()});
                    }
                }
            }
            else if (handler != null) {
                // Without an item an error runnable is posted instead of a task.
                handler.post(new ShowTrackInfoErrorRunnable2(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // ActivityTracker.restart is called only for expandable playlists.
        if (playlistExpandable) {
            ActivityTracker.restart();
        }
    }

    // When re-orienting, get the list state again.

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // The state is stored here and applied in onResume, once the list exists.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the saved list position.
        if (listState != null) {
            // The saved state is applied once and then dropped, so later resumes keep the user's
            // scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The flag is raised before the default handling returns its value.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys written here must match those read in onCreate and onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The item is written only when a fetch is pending, and onCreate then reads null
        // otherwise.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is showing, and otherwise the key
        // is left out.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.start();

        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.updateActionBar(actionBar, themeColor);

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already requested; playTrack uses the same guard.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to the audio service.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev274283.app269762.audio.action.START");
            // The same PLAYER_TYPE value is sent when play is clicked.
            intent.putExtra("com.mivorio.dev274283.app269762.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so there is one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.mivorio.dev274283.app269762.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev274283.app269762.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev274283.app269762.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev274283.app269762.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev274283.app269762.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio32526$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Receives SetRingtoneService's outcome for requests sent by setAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev274283.app269762.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev274283.app269762.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio32526$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's load, save, expand and error broadcasts for this screen's
        // playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev274283.app269762.Radio32526.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio32526$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the UI from a service that is already bound, and does nothing while
        // audioService is still null.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only expandable playlists, and skips the save while the manager is already saving
        // or expanding.
        if (playlistExpandable && !Radio32526_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task is cancelled with interruption allowed and then released.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds a bound or requested connection and resets both flags together.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregistering and nulling each receiver lets onStart register fresh ones, and no
        // broadcasts reach the screen while it is stopped.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes updateNowPlayingUi and resetSeekBar look them up and
        // reset the title again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also drops any remembered progress request.
        hideRefreshProgress();

        ActivityTracker.stop();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
