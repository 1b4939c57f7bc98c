/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * and reports each step through local broadcasts and a status kept in private shared preferences.
 * onHandleIntent handles three actions. LOAD reads a stored playlist. EXPAND rebuilds the current
 * playlist from four string-array resources and can go on to save it. SAVE writes the current
 * playlist. The static currentPlaylist is the shared state: LOAD and EXPAND replace it on success
 * and also tell AudioService, while EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must
 * come before them. CANCEL is handled in onStartCommand on the main thread, where it marks the
 * live store and expander cancelled while a request is still running.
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
 * onHandleIntent runs on a single worker thread while onStartCommand and onDestroy run on the main
 * thread, which is why the fields these share are volatile.
 */
public class Audio605155_PlaylistManager extends IntentService {
	// Current playlist
	private static volatile Playlist currentPlaylist = null;
	
	// PlaylistStore
	private volatile Playlist.PlaylistStore loader;
	
	// PlaylistExpander
	private volatile Playlist.PlaylistExpander expander;
	
	// Status
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, read by broadcastError for its STATUS extra and by
	 * onDestroy; the static methods cannot see it, so they read the copy that setStatus persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// LocalBroadcastManager
	private LocalBroadcastManager broadcastManager;
	
	public Audio605155_PlaylistManager() {
		super("Audio605155_PlaylistManager");
	}
	
	/*
	 * Methods for clients to call to start the service
	 */
	
	// Load
	static Intent createLoadIntent(Context context, String filename) {
		// Sets a max age of 0, which turns off the age test in loadPlaylist, so this intent reads
		// the stored file however old it is.
		Intent i = new Intent("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.action.LOAD",
				null, context, Audio605155_PlaylistManager.class);
		i.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/*
	 * Action methods
	 */
	
	// Load
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A store that was cancelled but did not fail passes through both branches and
				// leaves the status at LOADING; onHandleIntent then sees the cancellation and
				// reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Age is the time since the store's timestamp. With a max age of 86400000, a
					// timestamp two days back gives 172800000, and a future timestamp gives a
					// negative age; both mark the playlist STALE without reading it.
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation and before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a read error; this catch
				// must come before IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	// Status
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager",
						Context.MODE_PRIVATE);
		// With the key absent, as before the first setStatus, the result is UNKNOWN; otherwise
		// valueOf maps the stored name back, so it must match a PlaylistStatus constant.
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	// Action prefix
	public static String getActionPrefix() {
		// Common start of this service's action and broadcast names.
		return "com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.";
	}
	
	// Current playlist
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	// Save
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an ERROR
		// broadcast. An IOException from save ends up in the same place. Success returns early
		// with SAVED and a PLAYLIST_SAVED broadcast.
		if (p != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in loader so that a CANCEL during the write can reach it, though onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistStore(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Status
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and a receiver that calls getStatus sees the new value.
				editor.commit();
			}
		}
	}
	
	// Broadcast error
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the field, so callers set the status before calling this; the filename
		// and playlist id are added only when they are non-null.
		broadcastIntent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Expanding
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	// Loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// These checks read the persisted status, so they report the last step recorded even after
		// the service has stopped.
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	// Saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	// Service lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Init broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; a load in progress
		// is cancelled, and so is a running or pending expansion.
		if (status != PlaylistStatus.SAVING) {
			// Stop loader
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
		}
		// Stop expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Get the action
			String action = intent.getAction();
			if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.action.LOAD".equals(action)) {
				// Load
				
				// Report loading
				setStatus(PlaylistStatus.LOADING);
				
				// Get params
				String filename = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME");
				// The one-day default (86400000 ms) applies only when the extra is absent;
				// createLoadIntent sets 0, which turns off the age test.
				long maxAgeMilliSecs = intent.getLongExtra(
						"com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
					);
				
				// Load
				Playlist p = null;
				// A null or empty filename fails at once with ERROR_LOADING, and no load is
				// attempted.
				if (filename != null && ! "".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load so that a CANCEL arriving meanwhile wins over any result,
				// even one already passed to AudioService.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Broadcast status
				if (p != null) {
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						broadcastIntent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast state of getting playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand
				
				// Report expanding
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get params
				Playlist p = currentPlaylist;
				// EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must have set
				// it first.
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = p.id;
				// Each id must name a string-array resource, since all four are read with
				// getStringArray and passed to addTracks together.
				int filesResId = intent.getIntExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME");
				// An empty filename turns the save off. A null filename still reads the flag, and
				// the later save then fails with ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ?
						false :
						intent.getBooleanExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Expand
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else {
					if (p != null) {
						Resources prefs = getResources();
						if (prefs != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = prefs.getStringArray(filesResId);
								String[] titles = prefs.getStringArray(titlesResId);
								String[] descriptions = prefs.getStringArray(descriptionsResId);
								String[] trackTypes = prefs.getStringArray(trackTypesResId);
								// The expanded playlist keeps the description, metadata, source
								// and tags of the current one.
								expander.description = p.description;
								expander.metadata = p.metadata;
								expander.source = p.source;
								expander.tags = p.tags;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked first, so a cancelled build never replaces
				// currentPlaylist; a null result without cancellation is reported as
				// ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Inform AudioService
					AudioService.onPlaylistExpanded(newPlaylist);
					
					// Broadcast status
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Save
					if (saveAfterExpanding) {
						// The status then moves from EXPANDED to SAVING, and on to SAVED or
						// ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.action.SAVE".equals(action)) {
				// Save
				
				// Report saving
				setStatus(PlaylistStatus.SAVING);
				
				// Get params
				Playlist p = currentPlaylist;
				// Saves currentPlaylist, not a playlist carried in the intent; with no current
				// playlist the result is ERROR_SAVING.
				String filename = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.PlaylistManager.extra.FILENAME");
				
				// Save
				savePlaylist(p, filename);
			} else if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would reach it only after the
			// running request had finished; the intent still goes through super, where
			// onHandleIntent ignores it.
			if ("com.evsania.kayaahmet.sarkilar.Audio605155.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
