/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in the
 * volatile field and in a private SharedPreferences file, so the static readStatus, isExpanding
 * and similar helpers can check progress from other components. Results go out as local
 * broadcasts. The static currentPlaylist is the input for expand and save, and a successful load
 * or expand replaces it. A cancel intent is caught in onStartCommand on the main thread, which
 * marks the active store and expander cancelled while the worker may still be running.
 */
package com.evsania.kayaahmet.sarkilar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in the background
 * and reports the outcome with local broadcasts.
 */
public class Audio605157_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the last status under PREF_STATUS; setStatus writes it and
	 * readStatus reads it, so the status can be read without a reference to the running service.
	 */
	private static final String PREFS_NAME = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager";
	private static final String PREFERENCE_ACTION_PREFIX = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.evsania.kayaahmet.sarkilar.Audio605157.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread in setStatus and read on the main thread in onDestroy;
	 * broadcastError and the not-loaded broadcast send its current name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and checked by the worker in onHandleIntent between
	 * steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, so onStartCommand and onDestroy can mark whichever store is
	 * in use as cancelled.
	 */
	private volatile Playlist.PlaylistStore store;
	/**
	 * Created per expand request, so cancel and onDestroy can stop a running or pending expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so it outlives the service instance; expand and save read it, and load, expand and
	 * setCurrentPlaylist replace it.
	 */
	private static volatile Playlist currentPlaylist;
	

	public Audio605157_PlaylistManager() {
		super("Audio605157_PlaylistManager");
	}

	/**
	 * Create an intent to load the playlist
	 * @param context the context creating the intent
	 * @param filename the filename of the playlist to load
	 * @return the initialized intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio605157_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra
		// onHandleIntent falls back to one day.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Load the playlist from a saved playlist file.
	 * A maxAgeMillisecs that is not positive accepts a saved file of any age.
	 * @param filename playlist filename
	 * @param maxAgeMillisecs maximum age of the saved playlist file
	 * @return the loaded playlist or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		store = new Playlist.PlaylistStore();
		Playlist loadedPlaylist = null;
		if (store != null) {
			try {
				// The read time is taken before the file is opened, so the age is measured from
				// the start of the load. Example: store.timestamp 1000 and read time 61000 give an
				// age of 60000 ms, which a one-day limit of 86400000 accepts; a timestamp later
				// than the read time gives a negative age, which is rejected unless
				// maxAgeMillisecs is 0 or less.
				long playlistReadTime = System.currentTimeMillis();
				store.open(this, filename);
				// A cancelled store sets no status here; onHandleIntent notices the cancellation
				// afterwards through store.isCancelled.
				if (!store.isCancelled()) {
					if (!store.hasFailed()) {
						// Note: if maxAgeMillisecs is not positive a saved playlist of any age is used.
						long playlistAgeMillisecs = playlistReadTime - store.timestamp;
						if (maxAgeMillisecs <= 0 ||
								(playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
							loadedPlaylist = store.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist here, before
							// handlePlaylistLoadcoIntent makes it the current playlist.
							AudioService.onPlaylistLoaded(loadedPlaylist);
						} else {
							// file found but too old
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// no saved playlist file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored text must be the name of a PlaylistStatus constant, because valueOf
			// throws IllegalArgumentException for any other name.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getPreferenceActionPrefix() {
		return PREFERENCE_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING and the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				// Returning here keeps a successful save from reaching the error status and error
				// broadcast below.
				return;
			} catch (IOException ex) {
				// A failed write falls through to ERROR_SAVING and the error broadcast.
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the task status. Saved in SharedPreferences so it can be queried with readStatus
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the new status can be read through readStatus as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status field as it stands, so callers set the error status
		// before calling this method.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is not marked cancelled when the service is destroyed, so an
		// interrupted save is not also flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isLoading() || store.isSaving())) {
				// cancel processing
				store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// cancel processing
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename sets ERROR_LOADING and sends an error broadcast without
				// touching the store.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation counts from any source: the flag set by onStartCommand, the
					// store state, or an expander left from an earlier request.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						handlePlaylistLoadcoIntent(filename, loadedPlaylist);
						return;
					}
					// no playlist loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static playlist is used for the rest of the request, even if
				// setCurrentPlaylist replaces the static field meanwhile.
				Playlist playlistData = currentPlaylist;
				String playlistId = null;
				if (playlistData != null) {
					playlistId = playlistData.id;
					// Each of the four string array resource ids must be supplied; a missing extra
					// gives 0, which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist playlist = null;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the extra set to true and a filename that is
					// not the empty string.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistData.id);
						return;
					} else if (playlistData != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, copies
							// its description, metadata, source and tags, and addTracks takes the
							// four resource arrays as parallel lists of track data.
							expander = new Playlist.PlaylistExpander(playlistData.id, playlistData.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] playlistTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								expander.description = playlistData.description;
								expander.metadata = playlistData.metadata;
								expander.source = playlistData.source;
								expander.tags = playlistData.tags;
								playlist = expander.addTracks(filenames, playlistTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during addTracks is reported
					// as CANCELLED_EXPANDING rather than as a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// The order is status, then AudioService, then the current playlist and
						// broadcast, then the optional save, so the saved file holds the expanded
						// playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						handlePlaylistExpansioCoIntent(playlistId, playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and writes the current playlist; a null playlist
				// or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may still be
				// working, so these flags let the running step stop; stopSelf then ends the
				// service, which calls onDestroy.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent, so a cancel intent also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Make the loaded playlist the current one and broadcast that it was loaded
	 * @param filename the filename of the loaded playlist
	 * @param loadedPlaylist the loaded playlist
	 */
	private void handlePlaylistLoadcoIntent(String filename, Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {		
			Intent doneIntent = new Intent();
			doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast is sent, so receivers that
			// call getCurrentPlaylist see the loaded playlist.
			currentPlaylist = loadedPlaylist;
			doneIntent.putExtra(EXTRA_FILENAME, filename);
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(doneIntent);
		}
	}

	/**
	 * Make the expanded playlist the current one and broadcast that it was expanded
	 * @param playlistId the id of the playlist before expanding
	 * @param expandedPlaylist the expanded playlist
	 */
	private void handlePlaylistExpansioCoIntent(String playlistId, Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {		
			Intent doneIntent = new Intent();
			doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the static playlist is replaced before the broadcast; the broadcast
			// id comes from the expanded playlist.
			currentPlaylist = expandedPlaylist;
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(doneIntent);
		}
	}
}
