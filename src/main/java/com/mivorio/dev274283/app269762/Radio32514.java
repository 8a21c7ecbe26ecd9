/*
 * Drives a radio playlist screen: a list of tracks with play, pause, stop, previous and next
 * controls backed by a bound AudioService. The playlist either comes from the playlist manager
 * service or is built directly from resource arrays. The manager is asked to load a saved copy
 * and, if that fails, to expand the resource lists, and its results arrive through the manager
 * receiver. onStart binds the service and registers three receivers that read and write this
 * activity's package-visible fields, and onStop reverses this. User actions become intents started
 * at the services, or direct calls on the bound service and the playlist.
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

public class Radio32514 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means no theme colour has been read yet; onCreate fills it from ThemeHelper, and it is
	 * then used for the action bar and for app-name lookups.
	 */
	int themeColor = -1;
	/**
	 * The activity's own playlist; receivers replace it after a load or expand, and
	 * isPlayingPlaylist compares it with the service's playlist to decide whether UI updates
	 * apply.
	 */
	Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	PlaylistExpandTask pendingPlaylistTask;
	/**
	 * Bound playback service, null until a service connection assigns it and again after
	 * onDestroy; most callers test it for null before use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * serviceBinding is set before bindService, so a second onStart does not bind again while a
	 * bind is in flight; onStop unbinds when either flag is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	boolean cacheBound;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAvailable = false;
	boolean timeVisible = false;
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * honours it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True while the track info dialog is up; restored in onCreate, where it makes the playlist
	 * load with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; when restored non-null, it also forces a fresh playlist
	 * load in onCreate.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState while the dialog
	 * shows.
	 */
	int trackInfoScrollY;
	/**
	 * Running track info fetch; onDestroy cancels it.
	 */
	RingtoneTask pendingTask;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Created with the activity, so its posted runnables run on the thread that constructed the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private Radio32514$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio32514$AudioServiceReceiver audioServiceReceiver;
	private Radio32514$SetRingtoneReceiver setRingtoneReceiver;
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, applied once and then
	 * cleared.
	 */
	private Parcelable listState;
	private CacheRefreshTask syncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	TextView timeCurrentView;
	/**
	 * Nulled in onStop and playTrack; updatePlaybackUi rewrites the title from the service only
	 * while this is null.
	 */
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle; it is saved with the instance state and compared with the
	 * no-track string by the audio receiver.
	 */
	String statusText;
	/**
	 * Nulled in onStop; the audio receiver looks it up again on a stop broadcast.
	 */
	SeekBar seekBar;
	private ImageView backgroundImage;
	ProgressIndicator progressIndicator = new ProgressIndicator(new HideViewTask(this));
	/**
	 * Posted on the time view one second after updatePlaybackUi sees the service playing.
	 */
	Runnable progressUpdater = new ProgressUpdateTask(this);
	private View trackInfoView;
	/**
	 * Added to list positions to get playlist indices and subtracted to go back; with its default
	 * of 0 the two are the same.
	 */
	private int listOffset;

	/**
	 * Builds a share line for an item: the listening_to text plus the title, then album, year and
	 * genre in brackets, joined by commas and using only the non-empty ones, then the URL when it
	 * is shareable. For title Song, album A, no year and genre Rock it gives listening_to + " Song
	 * (A, Rock)". An item without a title uses its URL alone. A null item, or one with neither
	 * title nor URL, yields an empty string.
	 */
	private String buildStatusText(AudioItem item) {
		String text = "";

		if (item != null) {
			String listeningTo = getString(R.string.listening_to);
			String title = item.getTitle();

			if (title != null && title.length() > 0) {
				text = listeningTo + " " + title;

				String album = item.getAlbum();
				String year = item.getYear();
				String genre = item.getGenre();
				boolean albumOk = (album != null && album.length() > 0);
				boolean yearOk = (year != null && year.length() > 0);
				boolean genreOk = (genre != null && genre.length() > 0);

				if (albumOk || yearOk || genreOk) {
					text += " (";

					if (albumOk) {
						text += album;

						if (yearOk) {
							text += ", " + year;
						}

						if (genreOk) {
							text += ", " + genre;
						}
					}
					else if (yearOk) {
						text += year;

						if (genreOk) {
							text += ", " + genre;
						}
					}
					else if (genreOk) {
						text += genre;
					}

					text += ")";
				}

				// The URL is appended only after a title; the untitled branch below puts the URL
				// in place of the title whether or not it is shareable.
				if (item.hasShareableUrl()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.getUrl();
				}
			}
			else {
				String url = item.getUrl();

				if (url != null && url.length() > 0) {
					text = listeningTo + " " + url;
				}
			}
		}

		return text;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Routes control clicks by view id. Transport actions go to the service as started intents
	 * built from its action strings, so they do nothing while the service is unbound. Prev and
	 * next instead move the local playlist cursor when the service is playing some other playlist,
	 * and show a toast when there is no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist first, so the TRACK_INDEX sent next refers to
					// its rows; with no playlist the index defaults to 0.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					Intent serviceStartIntent = new Intent(audioService.getPlayAction());
					int trackIndex = 0;

					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					serviceStartIntent.putExtra("com.mivorio.dev274283.app269762.extra.TRACK_INDEX", trackIndex);
					// Player type 3 matches the value sent when binding in onStart.
					serviceStartIntent.putExtra("com.mivorio.dev274283.app269762.extra.PLAYER_TYPE", 3);
					startService(serviceStartIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceStartIntent = new Intent(audioService.getPauseAction());
					startService(serviceStartIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceStartIntent = new Intent(audioService.getStopAction());
					startService(serviceStartIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent serviceStartIntent = new Intent(audioService.getPreviousAction());
					startService(serviceStartIntent);
				}
				else if (playlist != null) {
					// Only the cursor moves and no playback starts; the list is redrawn so the
					// rows reflect the new current index.
					playlist.previous();
					BaseAdapter audioListAdapter = (BaseAdapter) getListAdapter();

					if (audioListAdapter != null) {
						audioListAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceStartIntent = new Intent(audioService.getNextAction());
					startService(serviceStartIntent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter audioListAdapter = (BaseAdapter) getListAdapter();

					if (audioListAdapter != null) {
						audioListAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggles the order: SEQUENTIAL becomes SHUFFLE and anything else becomes
				// SEQUENTIAL, each with a toast.
				PlaybackOrder step = PlaybackOrder.SEQUENTIAL;
				PlaybackOrder shuffleMode = getPlaylistShuffleMode();

				if (shuffleMode == PlaybackOrder.SEQUENTIAL) {
					step = PlaybackOrder.SHUFFLE;
					setShuffleMode(step, "Shuffle is on.");
				}
				else {
					setShuffleMode(step, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
				// mode reads as OFF, so the first press selects ONE_TRACK, which only the service
				// and the preferences receive.
				RepeatMode step = RepeatMode.OFF;
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

				switch (repeatMode) {
				case OFF:
					step = RepeatMode.ONE_TRACK;

					if (repeatMode == RepeatMode.OFF) {
						setRepeatMode(step, "Repeating current song.");
					}

					break;

				case ONE_TRACK:
					step = RepeatMode.ALL_TRACKS;

					if (repeatMode == RepeatMode.ONE_TRACK) {
						setRepeatMode(step, "Repeating all songs.");
					}

					break;

				case ALL_TRACKS:
					step = RepeatMode.OFF;

					if (repeatMode == RepeatMode.ALL_TRACKS) {
						setRepeatMode(step, "Repeat is off.");
					}

					break;
				}
			}
		}
	}

	/**
	 * Menu items carry the list position as their item id and the action as their group id. Groups
	 * 1 to 4 and 6 match what onCreateContextMenu adds, and the other groups drive playback and
	 * cache operations using the same position scheme. An id of -1 or an unknown group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int position = item.getItemId();

		if (position != -1) {
			result = true;
			// Converts the list position into a playlist index, the inverse of the subtraction
			// used with setSelection.
			position += listOffset;

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtoneOf(position, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (notificationEnabled) {
					setRingtoneOf(position, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (alarmEnabled) {
					setRingtoneOf(position, RingtoneManager.TYPE_ALARM);
				}

				break;

			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							String statusText = buildStatusText(audioItem);

							// An empty share line, for example from an item with neither title nor
							// URL, falls back to listening_to plus the app name.
							if (statusText.length() == 0) {
								String appName = ThemeHelper.getAppName(this, themeColor);
								statusText = getString(R.string.listening_to) + " " + appName;
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}

				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						trackInfoItem = audioItem;
						// Dialog 3 starts the fetch itself in onPrepareDialog, using the
						// trackInfoItem set just above.
						showDialog(3);
					}
				}

				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					// Only cacheable, non-live items are downloaded. Without a bound cache service
					// the same request goes out as a DOWNLOAD intent, whose AUTOPLAY extra matches
					// the last argument of the bound call.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUrl(), false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev274283.app269762.AudioCache.action.DOWNLOAD");
							intent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", audioItem.getUrl());
							intent.putExtra("com.mivorio.dev274283.app269762.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}

				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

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

			case 13:
				// Cancelling needs the bound cache service; there is no intent route for it.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUrl());
					}
				}

				break;

			case 14:
				playTrack(position);
				break;

			case 15:
				playTrack(position);
				break;

			case 16:
				if (audioService != null && playlist != null) {
					// Pause and stop apply only when the chosen row is the current track of the
					// playlist the service is playing; auto-resume is switched off first.
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isPlaying) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						Intent serviceStartIntent = new Intent(audioService.getPauseAction());
						startService(serviceStartIntent);
					}
				}

				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isPlaying) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						Intent serviceStartIntent = new Intent(audioService.getStopAction());
						startService(serviceStartIntent);
					}
				}

				break;

			case 18:
				// Resets a track's saved position to 0. For the playing track the service position
				// is cleared too; for any other track the reset needs the cache service. The list
				// is redrawn only when something was reset.
				if (audioService != null && playlist != null) {
					boolean itemsUpdated = false;
					boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isCurrentlyPlaying) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						audioService.clearPosition();

						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(position), 0);
						}

						itemsUpdated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(position), 0);
						itemsUpdated = true;
					}

					if (itemsUpdated) {
						BaseAdapter audioListAdapter = (BaseAdapter) getListAdapter();

						if (audioListAdapter != null) {
							audioListAdapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					// Deletes the cached file through the bound service, or with a DELETE intent
					// when the service is not bound.
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUrl());
						}
						else {
							Intent intent = new Intent("com.mivorio.dev274283.app269762.AudioCache.action.DELETE");
							intent.putExtra("com.mivorio.dev274283.app269762.extra.FROM_URI", audioItem.getUrl());
							startService(intent);
						}
					}
				}

				break;

			default:
				result = super.onContextItemSelected(item);
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Builds the views, applies the theme, restores the saved fields and starts getting the
	 * playlist; the receivers and the service binding wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls layout is inflated into the stub before the buttons are looked up;
		// otherwise findViewById would not find them.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id declared by the inflated layout's root instead of replacing it.
			controlsStub.setInflatedId(View.NO_ID);
			View radioControls = controlsStub.inflate();

			if (radioControls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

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

		// Keeps a colour that is already set; -1 means none has been read yet.
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		ActionBar ab = getSupportActionBar();

		if (ab != null) {
			ThemeHelper.setDisplayHomeAsUp(ab, false);
			ThemeHelper.applyTheme(ab, themeColor);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			backgroundImage.setImageResource(R.drawable.radio32514_background_image);
		}

		View backgroundFrostingView = findViewById(R.id.background_frosting);

		if (backgroundFrostingView != null) {
			backgroundFrostingView.setBackgroundColor(0x7f333333);
		}

		boolean isTrackInfoRefresh = false;

		if (savedInstanceState != null) {
			// A visible dialog and an unfinished fetch (a restored trackInfoItem) both mark this
			// as a track info refresh, which later forces a fresh playlist load.
			isTrackInfoRefresh = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				isTrackInfoRefresh = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				// Restored text goes straight to the title view, before any service broadcast
				// arrives.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is idle, an expandable playlist is requested from it with LOAD, and any
		// other playlist is built here. When the manager is busy, the playlist is left to the
		// manager receiver registered in onStart.
		if (!Radio32514_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio32514_track_types, R.array.Radio32514_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it is computed as an int, which it
				// fits, and widened to long. A track info refresh uses 0 instead.
				long maxAge = 24 * 60 * 60 * 1000;

				if (showingTrackInfo || isTrackInfoRefresh) {
					maxAge = 0;
				}

				// Use PlaylistManager to fetch playlist.
				Intent intent = new Intent("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.action.LOAD", null, this,
						Radio32514_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", "Radio32514_playlist.json");
				intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else {
				// Playlist is not expandable, so build it directly from the resource arrays.
				playlist = new PlaylistBuilder(this).setFolder("Radio32514/radio_playlist_269762_274283_32514")
						.setTrackResources(this, R.array.Radio32514_track_files, R.array.Radio32514_track_titles,
								R.array.Radio32514_track_descriptions, R.array.Radio32514_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaybackOrder(getPlaylistShuffleMode()).setRepeatMode(RepeatMode.OFF)
						.setPlaylistName(getClass().getName()).build();
				// The built playlist is shown at once, with no round trip through the manager.
				updateListAdapter(listView);
			}
		}
		else {
			// The flags are recomputed only on a fresh start; after recreation they came from the
			// saved bundle.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Radio32514_track_types, R.array.Radio32514_track_files);
				playlistExpandable = needRefreshAction;
			}

			boolean isExpanding = Radio32514_PlaylistManager.isExpanding(this);

			// Shows the spinner, or defers it if the menu item does not exist yet.
			if (isExpanding) {
				showRefreshProgress();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onActivityCreated(this);
		Updater.check(this);
	}

	/**
	 * Entries use the raw list position as their item id, and onContextItemSelected adds
	 * listOffset back. Nothing is added when there is no playlist or the index is invalid, and
	 * track info is offered only when the item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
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
	}

	/**
	 * Dialog ids: 0 comes from DialogFactory, 2 is the track info view, and 3 is an indeterminate
	 * progress dialog shown while the info is fetched. onPrepareDialog fills in the content.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;

		case 2:
			// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its fields and its scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(R.string.ok, new ClearFlagOnClickListener(this))
					.setOnCancelListener(new ClearFlagOnCancelListener(this)).create();
			break;

		case 3:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share provider is set up only when shareAvailable is true; otherwise the share entry
		// is removed.
		if (shareAvailable) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Keeps the refresh item only for expandable playlists, and shows a spinner that was
		// requested before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

	/**
	 * Cancels any running track info fetch and clears the background image's drawables and
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Clicking a row plays the matching playlist index; negative indices are ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View selectedView, int listViewPosition, long id) {
		int position = listViewPosition + listOffset;

		if (position >= 0) {
			playTrack(position);
		}

		super.onListItemClick(listView, selectedView, listViewPosition, id);
	}

	/**
	 * Handled ids stop here, and anything left unhandled goes to ThemeHelper and then to the
	 * superclass. The shuffle entries leave handled false, so they also reach those handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent serviceStartIntent = new Intent(audioService.getStopAction());
				startService(serviceStartIntent);
			}

			handled = true;
			break;

		case R.id.refresh:
			// The list scroll is saved first, so updateListAdapter restores the same position once
			// the expanded playlist arrives.
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlaybackOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps the list to the current track only when the service has started on this
				// playlist; otherwise a toast says no current track is available.
				if (isPlayingPlaylist() && audioService.isStarted()) {
					setSelection(playlist.getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}

			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled) {
			handled = ThemeHelper.handleOptionsItem(this, item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.pause();
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		// The scroll position and playlist cursor are saved each time the screen leaves the
		// foreground.
		savePlaylistPosition();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the saved trackInfo fields, and dialog 3 starts the fetch for
	 * trackInfoItem. Each optional section (artist, album, year, shoutcast, description) shows its
	 * heading, divider and text only when its value is non-empty, and hides all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						// The title falls back to the no-title string when it is null or empty.
						titleText.setText(getString(R.string.no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so that it runs on the scroll view after the
							// text set above has been laid out.
							Runnable scrollPosition = new ScrollToPositionRunnable(this, scrollView);
							scrollView.post(scrollPosition);
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// There are three fetch paths: assets through an asset file descriptor, other non-live
			// items through FileDownloadTask, and live streams through RingtoneSetTask with a
			// status listener. Each task is kept in pendingTask so that onDestroy can cancel it.
			AudioItem audioItem = trackInfoItem;

			if (audioItem != null) {
				boolean isLive = audioItem.getTrackType().isLive();

				if (!isLive) {
					TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
					trackInfoItem = audioItem;

					if (audioItem.isAsset()) {
						pendingTask = new AssetRingtoneSetTask(callback);

						try {
							String filename = audioItem.getUrl();

							// After a rotation the fetch restarts before the manager has handed back the playlist.
							String folder = playlist != null ? playlist.getFolder() : "Radio32514/radio_playlist_269762_274283_32514";

							// Asset paths are relative to the playlist folder: folder
							// Radio32514/radio_playlist_269762_274283_32514 and URL a.mp3 open
							// Radio32514/radio_playlist_269762_274283_32514/a.mp3. A null or empty
							// folder opens the URL as it is.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							((AssetRingtoneSetTask) pendingTask).execute(afd);
						}
						catch (IOException e) {
							// An asset that can't be opened clears the pending state and posts
							// ShowTrackInfoRunnable for the item instead of running a task.
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						pendingTask = new FileDownloadTask(callback);
						((FileDownloadTask) pendingTask).execute(audioItem.getUrl());
					}
				}
				else {
					trackInfoItem = audioItem;
					StatusDialogListener callback = new StatusDialogListener(this, audioItem);
					pendingTask = new RingtoneSetTask(callback);
					((RingtoneSetTask) pendingTask).execute(audioItem.getUrl());
				}
			}
			else {
				// With no item to fetch, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new ShowTrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// ActivityTracker is told of a restart only for expandable playlists.
		if (playlistExpandable) {
			ActivityTracker.restart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it to the list once.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list scroll, track info fields, refresh flags and status text are all saved so
		// onCreate can rebuild the same state; the dialog's scroll Y is saved only while the
		// dialog is showing.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);

				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		ThemeHelper.updateActionBar(getSupportActionBar(), themeColor);
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens once per start; the flags prevent a repeat while a bind is in flight.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceStartIntent = new Intent("com.mivorio.dev274283.app269762.audio.action.START");
			serviceStartIntent.putExtra("com.mivorio.dev274283.app269762.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed, and the connection is called back
			// once the binding is made.
			bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when none is held, which pairs with the
		// unregister-and-null in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev274283.app269762.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev274283.app269762.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev274283.app269762.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev274283.app269762.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev274283.app269762.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio32514$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev274283.app269762.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev274283.app269762.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio32514$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio32514$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls in line with the service, since broadcasts sent while the activity
		// was stopped were not received.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding, then undoes what
		// onStart set up and drops the cached views.
		if (playlistExpandable) {
			if (!Radio32514_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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

		// Nulling trackTitleView makes the next updatePlaybackUi take the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner and any deferred spinner request.
		hideRefreshProgress();
		ActivityTracker.stop();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Makes position the current index, hands this playlist to the service and sends a play intent
	 * carrying TRACK_INDEX. Nothing is sent while audioService is null or the adapter returns no
	 * item.
	 */
	private void playTrack(int position) {
		AudioItem audioItem;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		audioItem = (AudioItem) getListAdapter().getItem(position);

		if (audioItem != null) {
			AudioService service = audioService;

			if (service != null) {
				service.setPlaylist(playlist);
				service.refreshPlaylist();
				service.setAutoResume(false);
				Intent serviceStartIntent = new Intent(service.getPlayAction());
				serviceStartIntent.putExtra("com.mivorio.dev274283.app269762.extra.TRACK_INDEX", position);
				startService(serviceStartIntent);
				// Forces updatePlaybackUi to refresh the title from the service.
				trackTitleView = null;

				// If the binding was lost it binds again with the play intent; otherwise the
				// controls are refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards swaps the playlist into it. It then
	 * restores the scroll saved by savePlaylistPosition, which defaults to index 0 with offset 0,
	 * the top.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio32514));
			}
			else {
				PlaylistAdapter audioListAdapter = (PlaylistAdapter) getListAdapter();

				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, top);
			}
		}
	}

	// Hands the new playlist to the service, keeping whatever is playing at its position in the new playlist.
	void attachPlaylistToService(Playlist attachedPl) {
		AudioService service = audioService;

		// Nothing happens without a service or a playlist.
		if (service != null && attachedPl != null) {
			Playlist audioServicePlaylist = service.getPlaylist();

			if (audioServicePlaylist != null) {
				// When the service holds a playlist other than the activity's, the new one is
				// handed over only if it is the same logical playlist; otherwise the method
				// returns and the service keeps what it plays.
				if (!audioServicePlaylist.isSameAs(playlist)) {
					boolean matching = audioServicePlaylist.isSamePlaylist(attachedPl);

					if (!matching) {
						return;
					}

					int playingPosition = audioServicePlaylist.getCurrentIndex();

					// The service's index is kept only when it points at the item the service is
					// actually playing; otherwise that item is looked up in the new playlist,
					// first as an item and then by URL. For example, if the service sits at index
					// 4 but is playing an item found at 2 in attachedPl, index 2 becomes current.
					if (playingPosition == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(playingPosition), service.getCurrentItem())) {
						AudioItem nowPlaying = service.getCurrentItem();

						if (nowPlaying != null) {
							playingPosition = attachedPl.indexOf(nowPlaying);

							if (playingPosition == -1) {
								playingPosition = attachedPl.indexOfUri(nowPlaying.getUrl());
							}
						}
						else {
							playingPosition = -1;
						}
					}

					// An index of -1 or one out of range leaves attachedPl's current index
					// unchanged.
					if (attachedPl.isValidIndex(playingPosition)) {
						attachedPl.setCurrentIndex(playingPosition);
					}
				}

				// The new playlist takes the service's playback state whenever the service had a
				// playlist.
				attachedPl.setState(service.getState());
			}

			service.setPlaylist(attachedPl);
			service.refreshPlaylist();
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at its
	 * cache path.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * False when either the service or the playlist is missing; otherwise compares the service's
	 * playlist with this activity's.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Also drops a deferred request, so a later onCreateOptionsMenu does not start the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Before the menu exists, the request is deferred through startProgressWhenReady.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Does nothing unless the service is playing this activity's playlist. A started service
	 * updates the title (only when the title view was dropped) and the clock, and while playing it
	 * schedules progressUpdater one second later. A service that has not started shows 0:00.
	 */
	final void updatePlaybackUi() {
		AudioService service = audioService;

		if (service != null) {
			if (isPlayingPlaylist()) {
				if (service.isStarted()) {
					if (trackTitleView == null) {
						setTrackTitle(service.getNowPlayingText());
					}

					int seekPosition = service.getPosition();

					// A position of -1 means none is known and shows as 0:00.
					if (seekPosition != -1) {
						setTimeText(FormatUtil.getDurationText(seekPosition));
					}
					else {
						setTimeText("0:00");
					}

					if (service.isPlaying()) {
						// setTimeText has just looked up the time view, so the post is skipped
						// only when the layout lacks it.
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
				else {
					setTimeText("0:00");
				}

				boolean isPlaying = service.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * The order comes from the activity's playlist, else from the service, else it is SEQUENTIAL.
	 */
	final PlaybackOrder getPlaylistShuffleMode() {
		PlaybackOrder mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaybackOrder();
			}
			else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			}
			else {
				mode = PlaybackOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the order to the local playlist and to the service's playlist, then stores its name
	 * under PLAYLIST_MODE in the shared preferences. mode must be non-null because its name is
	 * written. A null or empty message shows no toast.
	 */
	private void setShuffleMode(PlaybackOrder mode, String msg) {
		if (playlist != null) {
			playlist.setPlaybackOrder(mode);
		}

		AudioService service = audioService;
		Playlist servicePlaylist = null;

		if (service != null) {
			servicePlaylist = service.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlaybackOrder(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev274283.app269762.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is stored before the toast appears.
				prefsEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Works like setShuffleMode, but the service is told through setRepeatMode and the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		AudioService service = audioService;

		if (service != null) {
			service.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev274283.app269762.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of the current one instead of
	 * queueing another.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause only when the caller reports playing and the service is on this playlist, and
	 * shows play otherwise; buttons are looked up if not yet cached.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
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
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even without a view, so it is still saved and compared by the
	 * receivers.
	 */
	void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setRingtoneOf is called with; any other
	 * value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
	 * with an item, the item is not a live stream, and, for the ringtone type, that the device has
	 * a phone radio. Each failure shows a toast. When every check passes, the item, folder and
	 * type go to SetRingtoneService.
	 */
	private void setRingtoneOf(int position, int ringtoneType) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (mounted) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}

				if (item != null) {
					boolean isLive = item.getTrackType().isLive();

					if (isLive) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					}
					else {
						// Without a TelephonyManager the device is treated as a phone.
						boolean isPhone = true;
						TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

						if (tm != null) {
							isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						}

						if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent bgIntent = new Intent(this, SetRingtoneService.class);
							bgIntent.putExtra("com.mivorio.dev274283.app269762.SetRingtoneService.AUDIO_ITEM", item);
							bgIntent.putExtra("com.mivorio.dev274283.app269762.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							bgIntent.putExtra("com.mivorio.dev274283.app269762.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(bgIntent);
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
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With a started service, the text is its now-playing title, skipping the no-track
	 * placeholder, plus the current item's shareable URL. Otherwise the playlist's current item
	 * goes through buildStatusText. An empty result becomes listening_to plus the app name.
	 */
	private Intent createShareIntent() {
		String statusText = "";
		AudioService service = audioService;

		if (service != null && service.isStarted()) {
			String title = service.getNowPlayingText();

			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				statusText = getString(R.string.listening_to) + " " + title;
			}

			AudioItem item = service.getCurrentItem();

			if (item != null) {
				if (item.hasShareableUrl()) {
					String url = item.getUrl();

					if (statusText.length() > 0) {
						statusText += " ";
					}

					statusText += url;
				}
			}
		}
		else {
			// A current index of -1 means no item, which leaves the text empty for the fallback.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				statusText = buildStatusText(playlist.getCurrentItem());
			}
		}

		if (statusText.length() == 0) {
			String appName = ThemeHelper.getAppName(this, themeColor);
			statusText = getString(R.string.listening_to) + " " + appName;
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
		return sendIntent;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays into a new shell carrying
	 * the folder, the current order and repeat OFF, and to save it afterwards under the file that
	 * LOAD reads. The spinner stays until the manager's expanded or error broadcast hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.action.EXPAND", null, this,
				Radio32514_PlaylistManager.class);
		Playlist attachedPl = new PlaylistBuilder(this).setFolder("Radio32514/radio_playlist_269762_274283_32514")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaybackOrder(getPlaylistShuffleMode()).setRepeatMode(RepeatMode.OFF)
				.setPlaylistName(this.getClass().getName()).build();

		if (attachedPl != null) {
			intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST", attachedPl);
			intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32514_track_files);
			intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32514_track_titles);
			intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio32514_track_descriptions);
			intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32514_track_types);
			intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", "Radio32514_playlist.json");
			intent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			// A failed build shows a toast and reapplies the adapter with the current playlist.
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Stores the first visible row and its pixel offset: row 7 scrolled 30 px up gives listIndex 7
	 * and listTop -30, which setSelectionFromTop(7, -30) restores. When there is a playlist, its
	 * state and current index are stored too.
	 */
	private void savePlaylistPosition() {
		View topItem = getListView().getChildAt(0);
		int listIndex = getListView().getFirstVisiblePosition();
		int top = 0;

		// An empty list has no child, so the offset is 0.
		if (topItem == null) {
			top = 0;
		}
		else {
			top = topItem.getTop();
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Sends the current playlist to the manager to be written to the same file that LOAD reads.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev274283.app269762.Radio32514.PlaylistManager.action.SAVE", null, this,
				Radio32514_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.FILENAME", "Radio32514_playlist.json");
		saveIntent.putExtra("com.mivorio.dev274283.app269762.PlaylistManager.extra.PLAYLIST", playlist);
		startService(saveIntent);
	}

	/**
	 * Helpers for the callbacks and connections, as Radio32526 has them. Each clear helper clears a
	 * field and returns the cleared value.
	 */
	static AudioItem clearTrackInfoItem(Radio32514 radio) {
		radio.trackInfoItem = null;
		return null;
	}

	static int clearTrackInfoScrollY(Radio32514 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static RingtoneTask clearPendingTask(Radio32514 radio) {
		radio.pendingTask = null;
		return null;
	}

	/**
	 * Always false for this screen.
	 */
	static boolean usesAudioCache() {
		return false;
	}

	/**
	 * Dropping the reference makes the cache operations above fall back to intents or skip their
	 * work.
	 */
	final void releaseCacheService() {
		audioCacheService = null;
	}

	/**
	 * An auto-cached file may stay while its item is in this screen's playlist.
	 */
	final boolean isInPlaylist(String url) {
		return playlist != null && playlist.indexOfUri(url) != -1;
	}
}
