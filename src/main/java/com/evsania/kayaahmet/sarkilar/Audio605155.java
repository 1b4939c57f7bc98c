/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, which is
 * driven by intents carrying a track index. onStart binds the audio and cache services and
 * registers local broadcast receivers, and onStop undoes all of it. When the audio service
 * connects, its playlist and the activity's playlist are reconciled and any pending auto-play
 * starts. Broadcasts from the audio service and the playlist manager update the seek bar, title
 * and rows. Shuffle and repeat modes are saved in shared preferences and copied onto both
 * playlists. Ringtone, notification and alarm sounds go through permission prompts before
 * SetRingtoneService starts.
 */
package com.evsania.kayaahmet.sarkilar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio605155 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared theme checker; isParentReachable asks it whether this activity uses the "material"
	 * theme.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	/**
	 * String resource id of the app name, resolved once in onCreate through AppTextProvider while
	 * it is still -1; share text falls back to it when no track can be described.
	 */
	int appNameResId = -1;
	/**
	 * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1 when
	 * nothing is pending. It is set and cleared together with pendingIndex.
	 */
	private int requestCode = -1;
	/**
	 * Playlist row whose sound is waiting on a permission; onRequestPermissionsResult and
	 * onActivityResult read it back and then reset it to -1.
	 */
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Contents of track info dialog 2. They are written by showTrackInfo, saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog can be refilled after a
	 * configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata lookup is running behind progress dialog 3; non-null means a lookup is
	 * pending, and it is saved as "GettingTrackInfo".
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata lookup; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * Compared with an item's uri by isDifferentFromLastHtml; when they are equal, a live stream
	 * lookup is skipped and the info dialog opens with empty Shoutcast data.
	 */
	volatile String lastHtml;
	/**
	 * True while dialog 2 is open; its OK button and cancel listener clear it. When a restored
	 * state has it set, onCreate asks for the playlist with a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays. When true, the playlist
	 * is loaded and expanded by the PlaylistManager service and saved again in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once both the service and the playlist are ready;
	 * refreshPlaylistView and the service connection clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainedForConfigChange;
	/**
	 * Refresh action in the options menu; it is null until onCreateOptionsMenu runs, and stays
	 * null when refresh is disabled.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshSpinner runs before the menu exists, so onCreateOptionsMenu can show the
	 * spinner later; it is also saved across configuration changes.
	 */
	private boolean progressPending;
	private boolean refreshEnabled;
	private CacheController cacheHolder;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Colour for the play, pause, previous and next buttons, the time and title labels, and for
	 * active shuffle or repeat indicators. applyToolbarTheme replaces it.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Colour for inactive shuffle and repeat indicators, derived from the toolbar theme in
	 * applyToolbarTheme.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBinding becomes true when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private LocalBroadcastManager broadcastManager;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareOnActionBar = false;
	/**
	 * Visibility the blinker applies on its next tick to the current time label; it flips on each
	 * tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private View trackInfoView;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once by
	 * refreshPlaylistView or by the service connection, whichever finds both the service and the
	 * playlist first.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	private boolean cacheBound;

	/**
	 * Receives the bound AudioService. On connect it refreshes the playback views, adopts or
	 * supplies the playlist, and runs any pending auto-play request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's reference, and the code below checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Draws the current service state first; if the service is paused on this playlist,
			// the time label starts blinking.
			updatePlaybackUi();
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same list is adopted as the activity's
				// own instance, so rows show the service's current track and state. A different
				// list is left playing in the service. With no playlist or an empty one, the
				// service gets this list without auto-play.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// A track index taken from the launch intent wins over the generic auto-play flag;
				// both are cleared so that a later reconnect does not start playback again. As when
				// the playlist is shown, the track does not interrupt this list's playback or pause.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn from the saved preferences, which may differ from what
			// the service reported.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service switches to the shared "audio_cache.dat" file and merges this
			// screen's own cache file into it. Then CacheSyncTask reconciles the entries with the
			// files on disk and with playback state.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeCache("Audio605155_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The owner must be set before execute because doInBackground reads every field
			// through it.
			cacheSyncTask.owner = Audio605155.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	// Toggles the current time label to make it blink while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The label is looked up lazily by setCurrentTimeText, so the blinker may tick before
			// it exists.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and shows it on the seek bar and the time label. It
	 * reposts itself only while the service is playing, so polling stops by itself after a pause
	 * or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar then receives -1 and
					// the label shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	public Audio605155() {
		super();
	}

	/**
	 * Stores the request, then checks the storage permission. Without it, a rationale dialog or a
	 * direct request follows, and the method returns with the request still stored for the
	 * permission callback. With it, the sound type maps to the RingtoneManager type (1 ringtone, 2
	 * notification, 3 alarm), setSound runs at once and the request is cleared.
	 */
	private void setSoundWithPermission(int soundType, int index) {
		requestCode = soundType;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored sound type is used as the request code, so
								// onRequestPermissionsResult can switch on the same values 1 to 3.
								ActivityCompat.requestPermissions(Audio605155.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel and any other button drop the pending request, so a later
								// callback cannot act on a stale row.
								requestCode = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						requestCode = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
			return;
		} else {
			switch (soundType) {
				case 1:
					setSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
		}
		requestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON playlist. The answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 * Callers pass 86400000 (24 hours in milliseconds) or 0 as the max-age extra.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.action.LOAD", null, this, Audio605155_PlaylistManager.class);
		intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", "Audio605155_playlist.json");
		intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the share text for an item. The title is followed by whichever of album, artist and
	 * year are present, in that order and comma separated, inside parentheses. A remote item also
	 * gets its uri after a space. Example: title "Song", album "A", no artist, year "1990" gives
	 * "Song (A, 1990)". With no title the uri alone is used, and a null item leaves the text
	 * empty; the result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Receives a metadata result and clears the pending lookup. On the handler's thread it removes
	 * progress dialog 3, fills the track info fields and shows dialog 2. Artist, album and year
	 * are reset to empty here, so this path shows only the title, Shoutcast status and
	 * description.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title = "";
					String shoutcastHtml = "";
					// ShoutcastInfo.empty() is compared by reference, so only that exact instance
					// counts as "no Shoutcast data".
					if (info != null && info != ShoutcastInfo.empty()) {
						String br = System.getProperty("line.separator");
						title = item.title;
						// The current song title goes below the station title, after two line
						// separators.
						if (info.getSongTitle().length() > 0) {
							title += br + br + info.getSongTitle();
						}
						// A non-zero status reads as online. The listener, peak, max and bitrate
						// lines follow, one per line separator.
						shoutcastHtml = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
								getString(R.string.metadata_max_listeners, info.maxListeners) + br +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastHtml;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup has ended, so its task and item are no longer pending.
	 */
	void resetProgressDialog() {
		metadataTask = null;
		trackInfoItem = null;
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void showTrackInfoLabel() {
		trackInfoScrollY = 0;
	}

	/**
	 * Dialog 2 keeps its one button, which closes it; onPrepareDialog fills the rest.
	 */
	void hideOkButton() {
	}

	/**
	 * SHUFFLE keeps the current drawable and colours it with the accent. SEQUENTIAL and any other
	 * value reset the shuffle drawable and use the tint colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (order) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist. The service list
	 * is reshuffled only when there is no activity playlist or when sharesOrderWith reports that
	 * it does not share the activity list's order. The mode is saved under "PLAYLIST_MODE" with a
	 * synchronous commit, and the optional message is toasted.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				if (playlist != null ? !audioServicePlaylist.sharesOrderWith(playlist) : true) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", order.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are drawn in the accent
	 * colour, while OFF and any other value use the plain repeat drawable in the tint colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, redraws the indicator, and
	 * saves it under "REPEAT_MODE" so getRepeatMode reads it back on the next launch.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the `which` argument. The
	 * cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause is shown only when the flag is true and the service holds this playlist; in every
	 * other case Play is shown. Example: flag true while the service plays another list shows
	 * Play. The buttons are looked up once and then kept.
	 */
	private void updatePlayPauseButtons(boolean forceShowPlay) {
		boolean phase = forceShowPlay && isPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (phase) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (phase) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and a file exists there. It
	 * takes the activity as a parameter so CacheSyncTask can call it with its owner.
	 */
	private static boolean isCachedFile(Audio605155 outer, String filepath) {
		return outer.cacheService != null && filepath != null && filepath.length() > 0
				&& new File(filepath).exists();
	}

	/**
	 * True when the uri is non-null and differs from lastHtml; a null lastHtml counts as
	 * different.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Stores the request and explains why system settings access is needed. OK opens the write
	 * settings screen for this package with request code 50, and onActivityResult resumes through
	 * setSoundWithPermission once access is granted.
	 */
	private void requestWriteSettingsThenSetSound(int soundType, int index) {
		requestCode = soundType;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evsania.kayaahmet.sarkilar"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						requestCode = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				requestCode = -1;
				pendingIndex = -1;
			}
		});
	}

	// Keeps the current track of the service when the same playlist is reloaded
	private void syncPlaylists(Playlist newPlaylist) {
		// The service keeps its own list when that list is not the same as the new one. When the
		// service list differs from the activity's instance but is the same list as the reloaded
		// one, the current track carries over. The service's index is used while it still points
		// at the service's current item; otherwise the item is looked up in the new list, first as
		// an item and then by uri. The service state is copied and the new list is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that stays -1 or falls outside the new list leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			// A service without a playlist also reaches this point and receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast instance is reused and only its text is replaced, so quick successive messages use
	 * the same toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * A colour of -1 means "derive it": the contrast colour of the toolbar theme becomes the
	 * accent, and if no theme resolves, the previous accent stays. The tint starts as the accent
	 * and becomes the theme's secondary text colour when a theme exists. Each control present in
	 * the layout is then coloured, and missing ones are skipped.
	 */
	private void applyToolbarTheme(int color) {
		int toolbarStyle;
		if (color == -1) {
			toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.themedContext(this, toolbarStyle));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;
		toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			tintColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarStyle), accentColor);
		}
		ImageView controlButton = findViewById(R.id.play);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = findViewById(R.id.pause);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		controlButton = findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = findViewById(R.id.indicator_shuffle);
		if (controlButton != null) {
			controlButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = findViewById(R.id.indicator_repeat);
		if (controlButton != null) {
			controlButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and, for ringtones only, that the device has a
	 * phone. Each failed check shows a long toast, most naming the sound type. When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSound(int index, int type) {
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			Playlist playlist = this.playlist;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// A device without telephony is treated as Wi-Fi only, and ringtones are
						// refused there.
						boolean wifi = !hasTelephony();
						if (wifi && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evsania.kayaahmet.sarkilar.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evsania.kayaahmet.sarkilar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evsania.kayaahmet.sarkilar.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist cursor and then plays only if the adapter has an item at that index and
	 * the service exists. The service gets this playlist and a play intent carrying the index. The
	 * title view is dropped so the next setTrackTitle looks it up again. Without a live
	 * connection, the same intent is used to bind; otherwise the UI refreshes at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted and any other value throws; the callers
	 * here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		final int stringResourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResourceId);
	}

	/**
	 * statusText is kept apart from the view so it can be saved, restored, and compared with the
	 * no_track string.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes a new playlist carrying only the name, expand mode and current modes as the
	 * manager's current playlist. The manager is then asked to expand it from the resource arrays
	 * and save it to the JSON file. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio605155_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio605155/playlist_1044912_905754_605155";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio605155_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605155_track_files);
		i.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605155_track_titles);
		i.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605155_track_descriptions);
		i.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605155_track_types);
		i.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", "Audio605155_playlist.json");
		i.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row saved by savePlaybackPosition. With both the playlist and the service present, a
	 * launch-intent track or the generic auto-play flag starts playback once.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio605155));
		} else {
			PlaylistAdapter wrapper = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (wrapper != null) {
				wrapper.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist == null || audioService == null) {
			// do nothing
		} else if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// An auto-play request starts playback only when the service is stopped, or paused on
			// another playlist, so a paused track of this list is not restarted.
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (!autoPlayPending) {
			// do nothing
		} else {
			// The generic flag plays the first track under the same rule as the launch-intent
			// track.
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.evsania.kayaahmet.sarkilar.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved name must match a RepeatMode constant or valueOf throws. The playlist, then the
	 * service, then OFF are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * The same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistOrder playlistOrder = prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
		if (playlistOrder == null) {
			if (playlist != null) {
				playlistOrder = playlist.order;
			} else {
				if (audioService != null) {
					playlistOrder = audioService.getShuffleMode();
				} else {
					playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
				}
			}
		}
		return playlistOrder;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist state and current index, in the activity-private preferences; refreshPlaylistView
	 * scrolls back to that row.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whatever its playback state; the UI and
	 * receivers use it to decide whether service events concern this screen.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The write settings permission exists only from Android 6.0 (API 23); older versions are
	 * always allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as having a phone, so only a reported PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh action with a progress bar. If the menu is not yet created, it records
	 * the request so onCreateOptionsMenu can apply it.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop drops it. The active branch runs
	 * only while the service holds this playlist. A prepared track sets the bar's maximum to the
	 * duration, the position and total labels, the title when none is shown, and the one-second
	 * poll while playing. Otherwise every control returns to its idle state and the rows are
	 * redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when none is shown yet or it
					// still reads no_track, so an error or status message stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					String durationStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(durationStr);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so the programmatic setProgress calls above do not
						// feed back into the service; the label follows even when the service
						// holds another list.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Publishes the current playlist to the manager and asks it to write the JSON file; the
	 * manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.action.SAVE", null, this, Audio605155_PlaylistManager.class);
		intent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", "Audio605155_playlist.json");
		Audio605155_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The label is made visible again because the blinker may have stopped on an invisible
		// tick.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// RecyclerView reports NO_POSITION (-1) for a row that is no longer bound, so negative
		// positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The cache and playback items that apply to this row, from the cache entry and the
			// service's current track.
			if (item != null && cacheService != null) {
				CacheItem entry = cacheService.getItem(item.uri);
				boolean cached = cacheService.isCached(item.uri);
				// An entry that is queued or downloading offers only cancel, never a second
				// download.
				boolean downloading = entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING;
				boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(position) && audioService.isPrepared();
				if (item.isCacheable() && !item.type.isLiveStream() && !cached && !downloading) {
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				if (!current || !audioService.isPlaying()) {
					// Group 15 means the track is cached and 14 that it will stream;
					// onContextItemSelected treats both the same through playTrack.
					menu.add(cached ? 15 : 14, position, Menu.NONE, cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_play);
				}
				if (current && audioService.isPlaying()) {
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (current) {
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				}
				// Reset appears for the current track or for any track with saved progress in the
				// cache entry.
				if (current || entry.progress > 0) {
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset);
				}
				if (cached) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio605155_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only under the "material" theme.
		return parentChecker.matchesTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int permissionRequestCode, int resultCode, Intent data) {
		switch (permissionRequestCode) {
			case 50:
				if (canWriteSettings()) {
					if (requestCode != -1 && pendingIndex != -1) {
						setSoundWithPermission(requestCode, pendingIndex);
					}
				} else {
					requestCode = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(permissionRequestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the service this playlist's current index, or 0 without a playlist. Previous and
	 * next go to the service while it holds this list; otherwise they only move the activity's
	 * cursor and redraw the rows. Shuffle toggles between the two orders, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position, set by onCreateItemContextMenu; NO_POSITION and
		// unknown groups go to the base class.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6: {
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// trackInfoItem to start the lookup.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1:
				if (ringtoneEnabled) {
					// Without system settings access the request detours through the settings
					// screen, then through the storage permission, before setSound runs.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsThenSetSound(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsThenSetSound(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsThenSetSound(3, position);
					}
				}
				break;
			case 4: {
				// share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							// The app name is the fallback when the description comes back empty.
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppTextProvider.getText(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 11: {
				// download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so it
						// stays distinct from earlier ones built from similar intents. The play
						// intent carries the position, playlist id, manager prefix, title and a
						// nested PendingIntent that reloads this playlist's JSON file. The cache
						// service receives it as the autoplay intent for this download.
						int identifier = IdGenerator.next();
						Playlist playlistParameter = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.evsania.kayaahmet.sarkilar.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
						if (playlistParameter != null) {
							playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYLIST_ID", playlistParameter.id);
						}
						playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYLIST_MANAGER_PREFIX", Audio605155_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TITLE", title);
						}
						Intent loadIntent = Audio605155_PlaylistManager.createLoadIntent(this, "Audio605155_playlist.json");
						playIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, identifier, playIntent, 0);
						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								// When the cache service is not bound, the same download with its
								// autoplay intent is started through an intent instead.
								Intent downloadIntent = new Intent("com.evsania.kayaahmet.sarkilar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// Consumes the selection without starting a download when no
							// PendingIntent was created.
							return true;
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				// download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				// cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: {
				// pause
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				// stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				// reset to the beginning
				boolean reset = false;
				// The current track is rewound in the service, and its cache progress is zeroed
				// when the cache service is bound. Any other track only has its cache progress
				// zeroed, which needs the cache service. The rows are redrawn when either
				// happened.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("com.evsania.kayaahmet.sarkilar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio605155_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id set in its own layout
			// file.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppTextProvider.getTextResId(this);
		}
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored open dialog or a pending lookup both count as pending track info.
			trackInfoPending = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio605155_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio605155_track_types, R.array.Audio605155_track_files);
			if (playlistExpandable) {
				refreshEnabled = true;
				// One day (86400000 ms) is the usual max age; 0 is passed while track info is
				// being restored.
				long maxAge =
						!showingTrackInfo
								&& !trackInfoPending
								? 86400000L :
								0L;
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio605155/playlist_1044912_905754_605155";
				builder = builder.fromResources(
						this,
						R.array.Audio605155_track_files,
						R.array.Audio605155_track_titles,
						R.array.Audio605155_track_descriptions,
						R.array.Audio605155_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.order = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Flags restored from a saved state are kept; only a fresh start recomputes them while
			// the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio605155_track_types, R.array.Audio605155_track_files);
				refreshEnabled = playlistExpandable;
			}
			if (Audio605155_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOnActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before expanding so refreshPlaylistView can scroll
				// back after the reload.
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share: {
				String description = "";
				// A prepared service supplies the now-playing text, and a remote current item adds
				// its uri. Without one, the activity's current item is described through
				// describeTrack, and the app name is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (description.length() > 0) {
								description += " ";
							}
							description += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppTextProvider.getText(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_on:
				// The shuffle items change the mode but are reported unhandled, so the base class
				// also receives them.
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled && super.onOptionsItemSelected(item)) {
			return true;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View lineView;
				TextView textView;
				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				lineView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				lineView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				lineView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				lineView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Scrolling is posted so it runs after the new text is laid out; an
							// immediate scroll would have no content height to scroll into.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream is queried for Shoutcast data only when its uri differs from
				// lastHtml; otherwise the info dialog opens at once with empty data.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						trackInfoItem = item;
						TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
						metadataTask = new ShoutcastInfoTask(listener);
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					// The listener fills artist, album and year from the file's tags.
					TrackMetadataListener listener = new TrackMetadataListener(this, item);
					// An asset is opened from the app's assets, under the playlist folder when one
					// is set; a missing asset clears the lookup, removes the dialog and shows an
					// error toast. Other items are read by uri.
					if (item.isAsset()) {
						metadataTask = new AssetMetadataTask(listener);
						try {
							String filename = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + item.uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							metadataTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio605155.this, getString(R.string.error_getting_track_info, item.title),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						metadataTask = new FileMetadataTask(listener);
						metadataTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item, the progress dialog is removed and an error is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio605155.this, R.string.error_getting_track_info_or_is_live, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle mode
		MenuItem menuModeItem = menu.findItem(R.id.shuffle_mode);
		if (menuModeItem != null) {
			SubMenu subMenu = menuModeItem.getSubMenu();
			if (subMenu != null) {
				int checkedModeId = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(checkedModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// repeat mode
		menuModeItem = menu.findItem(R.id.repeat_mode);
		if (menuModeItem != null) {
			SubMenu subMenu = menuModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						checkedModeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkedModeId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(checkedModeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		boolean prepared = super.onPrepareOptionsMenu(menu);
		return prepared;
	}

	@Override
	public void onRequestPermissionsResult(int permissionRequestCode, String permissions[], int[] grantResults) {
		switch (permissionRequestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
				break;
		}
		requestCode = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			final PlaylistStatus status = Audio605155_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.evsania.kayaahmet.sarkilar.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evsania.kayaahmet.sarkilar.broadcast.STATE_CHANGED");
			filter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.POSITION_CHANGED");
			filter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.TRACK_CHANGED");
			filter.addAction("com.evsania.kayaahmet.sarkilar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evsania.kayaahmet.sarkilar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evsania.kayaahmet.sarkilar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio605155_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection is released too, so the next start binds again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int fontColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(fontColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evsania.kayaahmet.sarkilar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evsania.kayaahmet.sarkilar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * For LOADED and EXPANDED, serviceRunning is worked out before the playlist is replaced.
		 * It is true when the service has no playlist or holds the same list as the old one. The
		 * manager's playlist then takes over with the saved modes, is synced and redrawn, and is
		 * handed to the service when serviceRunning is true. LOADED also saves it again and
		 * refreshes playback, while EXPANDED hides the spinner. NOT_LOADED falls back to expanding
		 * from resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceRunning = false;
			if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				serviceRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist savedPlaylist = Audio605155_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncPlaylists(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (serviceRunning) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				serviceRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();
				Playlist savedPlaylist = Audio605155_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncPlaylists(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceRunning) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant or valueOf throws; only
					// an expanding error changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored while the service holds another playlist. State changes update
		 * the buttons, blinking and rows, position broadcasts move the seek bar, and text and
		 * error broadcasts replace the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.evsania.kayaahmet.sarkilar.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.STATE");
				intent.getIntExtra("com.evsania.kayaahmet.sarkilar.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant or valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title only when it shows something other than
						// no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;
				}
				RecyclerView.Adapter wrapper = recyclerView.getAdapter();
				if (wrapper != null) {
					wrapper.notifyDataSetChanged();
				}
			} else if ("com.evsania.kayaahmet.sarkilar.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int trackPosition = intent.getIntExtra("com.evsania.kayaahmet.sarkilar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackPosition);
					setCurrentTimeText(TimeFormatter.format(trackPosition));
				}
			} else if ("com.evsania.kayaahmet.sarkilar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. A stopped service blanks the title instead of showing
				// stale text, unless no_track is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.evsania.kayaahmet.sarkilar.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.evsania.kayaahmet.sarkilar.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runs off the main thread once the cache service connects and reconciles every playlist entry
	 * in the cache with the files on disk. A saved entry whose file check fails is unsaved. An
	 * unsaved DOWNLOADED entry becomes saved when its file exists and returns to NONE when it does
	 * not. With the audio service present, queued downloads resume and playback statuses are
	 * corrected. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio605155 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheHasChanged = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean metered = NetworkUtils.isCacheAvailable();
				boolean backgroundAllowed = NetworkUtils.isNetworkAvailable();
				if (owner.audioService != null) {
					boolean isPodcastPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = isPodcastPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = owner.playlist.size(); i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String url = playlistItem.uri;
						boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
						if (owner.cacheService.contains(url)) {
							CacheItem item = owner.cacheService.getItem(url);
							if (item.saved) {
								// The file check passes only when `metered`, the result of
								// NetworkUtils.isCacheAvailable, is true.
								boolean exists = metered && isCachedFile(owner, item.fileName);
								if (!exists) {
									owner.cacheService.setSaved(url, false);
									cacheHasChanged = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = metered && isCachedFile(owner, item.fileName);
								if (exists) {
									owner.cacheService.setSaved(url, true);
								} else {
									owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								cacheHasChanged = true;
							}
							CacheItem.CacheState state = item.state;
							// Queued entries restart only when NetworkUtils.isNetworkAvailable
							// allows it and the item can be cached.
							if (backgroundAllowed && state == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
									owner.cacheService.downloadFile(playlistItem.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING status left on a track other than the
								// service's current one is reset to STOPPED.
								if (!isPodcastPlaylist || !isCurrentTrack) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									cacheHasChanged = true;
								}
							}
						}
						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isPodcastPlaylist && isCurrentTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								cacheHasChanged = true;
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								cacheHasChanged = true;
							}
						}
					}
				} else {
					for (int i = 0, count = owner.playlist.size(); i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String url = playlistItem.uri;
						if (owner.cacheService.contains(url)) {
							CacheItem item = owner.cacheService.getItem(url);
							if (item.saved) {
								boolean exists = metered && isCachedFile(owner, item.fileName);
								if (!exists) {
									owner.cacheService.setSaved(url, false);
									cacheHasChanged = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = metered && isCachedFile(owner, item.fileName);
								if (exists) {
									owner.cacheService.setSaved(url, true);
								} else {
									owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								cacheHasChanged = true;
							}
						}
					}
				}
			}
			// The result travels as an Object because the task is a raw AsyncTask.
			return new Boolean(cacheHasChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object object) {
			Boolean hasChanged = (Boolean) object;
			// Rows are redrawn only when the task was not cancelled and some entry changed.
			if (!isCancelled() && hasChanged && owner.recyclerView != null) {
				RecyclerView.Adapter wrapper = owner.recyclerView.getAdapter();
				if (wrapper != null) {
					wrapper.notifyDataSetChanged();
				}
			}
		}
	}
}
