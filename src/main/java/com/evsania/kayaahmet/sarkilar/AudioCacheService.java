/*
 * Keeps a map of audio downloads keyed by source URI and stores it in a named cache file. It does
 * this by driving four helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater). Requests come in as onStartCommand actions or as direct calls through the
 * binder. Each request starts a helper with an intent, and the helper's result comes back as a
 * local broadcast to one of the four inner receivers. Those receivers update cacheMap and
 * rebroadcast the result as one of the service's own BROADCAST_* events. The guard names
 * savingFile, loadingFile and pendingFile, the queuedFiles set and the activeDownloads count are
 * shared across these paths. activeDownloads keeps the service in the foreground while downloads
 * run, and when it drops to zero the map is saved if it changed.
 */
package com.evsania.kayaahmet.sarkilar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evsania.kayaahmet.sarkilar.AudioCacheMap.DeletionListener;
import com.evsania.kayaahmet.sarkilar.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

	/**
	 * Handles FileDownloader broadcasts. A URI is acted on only when the broadcast names the
	 * current cache file or cacheMap already holds the URI. The receiver updates the map state,
	 * queuedFiles and activeDownloads, then relays the event as this service's own broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra(
				"com.evsania.kayaahmet.sarkilar.extra.AUDIO_CACHE_FILENAME");
			// A missing AUDIO_CACHE_FILENAME extra gives false, so such broadcasts match only
			// through cacheMap.contains.
			boolean isForCurrentFile = cacheFileName != null &&
				cacheFileName.equals(currentFile);

			// Download started
			if ("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.evsania.kayaahmet.sarkilar.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0 &&
					(isForCurrentFile ||
						cacheMap.contains(fromUri))) {

					String path = intent.getStringExtra(
						"com.evsania.kayaahmet.sarkilar.extra.TO_PATH");

					cacheMap.setState(fromUri, CacheState.DOWNLOADING);

					// Downloads started elsewhere are tracked too, once they match the current
					// file or a key in the map. They count in activeDownloads until their
					// completion goes through finishDownload.
					if (!isQueued(fromUri)) {
						activeDownloads++;
					}
					trackQueued(fromUri);

					// The TO_PATH extra is passed on as is, so listeners may receive a null path
					// if the downloader left it out.
					broadcastDownloading(fromUri, path);
				}
			}
			// Download finished
			if ("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.evsania.kayaahmet.sarkilar.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0) {

					if (isForCurrentFile ||
						cacheMap.contains(fromUri)) {

						String path = intent.getStringExtra(
							"com.evsania.kayaahmet.sarkilar.extra.TO_PATH");

						cacheMap.setSaved(fromUri, true);
						cacheMap.setState(fromUri, CacheState.DOWNLOADED);

						boolean hasAutoplay = intent.getBooleanExtra(
							"com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", false);
						// A cancelled PendingIntent is swallowed so that the queue and count
						// bookkeeping below still runs.
						if (hasAutoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ignore) { }
							}
						}

						// ignore background downloads (unless in the queue)
						boolean queued = isForCurrentFile || isQueued(fromUri);

						removeQueued(fromUri);

						broadcastDownloaded(fromUri, path);

						// Only downloads counted in activeDownloads decrement it: those queued
						// here or matching the current file. Others would push the count down for
						// no reason.
						if (queued) {
							finishDownload();
						}
					}

					// Downloads that belong to another cache file, or carry no file name, are
					// handed to AudioCacheUpdater so that file's map records them.
					// sendSetDownloaded does nothing when cacheFileName, fromUri or path is null
					// or empty. This runs whether or not cacheMap holds the key.
					if (!isForCurrentFile) {
						String path = intent.getStringExtra(
							"com.evsania.kayaahmet.sarkilar.extra.TO_PATH");

						sendSetDownloaded(AudioCacheService.this, cacheFileName, fromUri, path, intent);
					}
				}
			}
			// Download progress
			else if ("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.evsania.kayaahmet.sarkilar.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0 &&
					(isForCurrentFile ||
						cacheMap.contains(fromUri))) {

					long progress = intent.getLongExtra(
						"com.evsania.kayaahmet.sarkilar.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra(
						"com.evsania.kayaahmet.sarkilar.extra.TOTAL_BYTES", 0L);

					String path = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.TO_PATH");
					// The notification shows only the last path segment, or an empty text when
					// TO_PATH is missing.
					String fileName = path != null ? getFileName(path) : "";

					// Byte counts are cast to int for the bar maximum and position. For example,
					// 512000 of 1024000 bytes fills half of it.
					Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) total, (int) progress, false)
						.build();

					// Uses the same id as startForeground in download, so this replaces the
					// foreground notification's content rather than adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Download cancelled
			else if ("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.evsania.kayaahmet.sarkilar.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0) {

					if (isForCurrentFile ||
						cacheMap.contains(fromUri)) {

						// Cancelled entries stay in the map in the CANCELLED state and keep their
						// saved flag unchanged.
						cacheMap.setState(fromUri, CacheState.CANCELLED);

						// ignore background downloads (unless in the queue)
						if (isForCurrentFile || isQueued(fromUri)) {
							removeQueued(fromUri);
							finishDownload();
						}
					}
				}
			}
			// Download error
			else if ("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.evsania.kayaahmet.sarkilar.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0) {

					if (isForCurrentFile ||
						cacheMap.contains(fromUri)) {

						cacheMap.setState(fromUri, CacheState.ERROR);

						String error = intent.getStringExtra(
							"com.evsania.kayaahmet.sarkilar.extra.ERROR_MESSAGE");
						// With a non-empty message, the error broadcast carries it in the FILE
						// extra. Otherwise sendError sends the same action with an empty FILE
						// extra.
						if (error != null && error.length() > 0) {
							Intent iError = new Intent();
							iError.setAction(BROADCAST_ERROR);
							iError.addCategory(Intent.CATEGORY_DEFAULT);
							iError.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILE", error);
							broadcastManager.sendBroadcast(iError);
						}
						else {
							sendError();
						}

						// ignore background downloads (unless in the queue)
						if (isForCurrentFile || isQueued(fromUri)) {
							removeQueued(fromUri);
							finishDownload();
						}
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheSaver results, but only for savingFile, the save this service started
	 * last. Each outcome clears savingFile and then starts loading pendingFile if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evsania.kayaahmet.sarkilar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String saved = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME");
				if (saved != null && saved.equals(savingFile)) {
					// Only a successful save moves lastSaveTime. After a cancelled or failed save
					// the map still counts as changed and is written again by the next
					// saveIfChanged.
					updateSaveTime();

					broadcastSaved(saved);

					// Clearing this lets startSave run again for the same name, since startSave
					// skips a name equal to savingFile.
					savingFile = "";

					// load pending file if there was one
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.evsania.kayaahmet.sarkilar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cancelled = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME");
				if (cancelled != null && cancelled.equals(savingFile)) {
					broadcastCancelled(cancelled);

					savingFile = "";

					// load pending file if there was one
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.evsania.kayaahmet.sarkilar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					sendError();

					savingFile = "";

					// load pending file if there was one
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE (started by
	 * mergeCache), another file is folded into the current map. Without it, the result belongs to
	 * a load started by loadFile or setCurrentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
						"com.evsania.kayaahmet.sarkilar.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// mergeCacheFile returns true only when a map is registered for fileName
						// and fileName is not currentFile. The merged map then counts as a change.
						if (mergeCacheFile(AudioCacheService.this, fileName)) {
							updateChangeTime();

							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFile)) {
						// loadingFile still equals fileName during this call. So if setCurrentFile
						// finds no registered map and calls loadFile, that equal name stops a
						// second load from starting.
						setCurrentFile(fileName, true);

						if (fileName.equals(pendingFile)) {
							// pending file was loaded!
							pendingFile = "";
						}

						// Marking a change makes the next saveIfChanged write the loaded map,
						// including any entries merged into it.
						updateChangeTime();

						broadcastLoaded(fileName);

						loadingFile = "";
					}
					else if (fileName.equals(loadingFile)) {
						// Another file's map is now registered; its load has ended.
						loadingFile = "";
					}
				}
			}
			else if ("com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);

					loadingFile = "";
				}
			}
			else if ("com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.evsania.kayaahmet.sarkilar.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// For merges, a missing file is recorded in preferences so that mergeCache
					// skips that name on later calls.
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFile)) {
					sendError();

					loadingFile = "";
				}
			}
			else if ("com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.evsania.kayaahmet.sarkilar.extra.MERGE_AND_DELETE", false);
				// Merge-mode errors are dropped without setting the not-found flag, so a later
				// mergeCache for the same file starts the loader again.
				if (!mergeAndDelete &&
					fileName != null && fileName.equals(loadingFile)) {

					sendError();

					loadingFile = "";
				}
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater results, which follow sendSetDownloaded for downloads of other
	 * cache files. It leaves cacheMap alone. It runs autoplay, relays BROADCAST_DOWNLOADED and
	 * releases queued keys.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String path = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.PATH");

					boolean hasAutoplay = intent.getBooleanExtra(
						"com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", false);
					if (hasAutoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
							"com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ignore) { }
						}
					}

					// finish tracked downloads
					if (isQueued(fromUri)) {
						removeQueued(fromUri);
						broadcastDownloaded(fromUri, path);
						finishDownload();
					}
					else {
						broadcastDownloaded(fromUri, path);
					}
				}
			}
			else if ("com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.KEY");
				if (key != null && key.length() > 0) {
					// finish tracked downloads
					if (isQueued(key)) {
						removeQueued(key);
						finishDownload();
					}
				}
			}
			else if ("com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.KEY");
				if (key != null && key.length() > 0) {
					// finish tracked downloads
					if (isQueued(key)) {
						removeQueued(key);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Actions handled by onStartCommand.
	 */
	public static final String ACTION_START =
		"com.evsania.kayaahmet.sarkilar.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE =
		"com.evsania.kayaahmet.sarkilar.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE =
		"com.evsania.kayaahmet.sarkilar.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD =
		"com.evsania.kayaahmet.sarkilar.AudioCache.action.DOWNLOAD";
	public static final String ACTION_SET_ITEM =
		"com.evsania.kayaahmet.sarkilar.AudioCache.action.SET_ITEM";
	public static final String ACTION_DELETE =
		"com.evsania.kayaahmet.sarkilar.AudioCache.action.DELETE";

	/**
	 * Actions of the local broadcasts this service sends.
	 */
	public static final String BROADCAST_SAVED =
		"com.evsania.kayaahmet.sarkilar.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED =
		"com.evsania.kayaahmet.sarkilar.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING =
		"com.evsania.kayaahmet.sarkilar.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
		"com.evsania.kayaahmet.sarkilar.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED =
		"com.evsania.kayaahmet.sarkilar.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE =
		"com.evsania.kayaahmet.sarkilar.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_CANCELLED =
		"com.evsania.kayaahmet.sarkilar.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"com.evsania.kayaahmet.sarkilar.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE =
		"com.evsania.kayaahmet.sarkilar.AudioCache.broadcast.STATUS_CHANGE";

	private static final String TAG = AudioCacheService.class.getSimpleName();

	/**
	 * Maps a cache file name to its AudioCacheMap. It is created lazily by putCacheMap as a
	 * ConcurrentHashMap. startSave registers a map here before starting the saver, LOADED handling
	 * looks loaded maps up here, and getCachedPath reads from it.
	 */
	private static Map<String, AudioCacheMap>              cacheMaps;

	private AudioCacheSaverReceiver                        saverReceiver;
	private AudioCacheLoaderReceiver                       loaderReceiver;
	private AudioCacheUpdaterReceiver                      updaterReceiver;
	private FileDownloaderReceiver                         downloaderReceiver;

	/**
	 * isChangedSinceSave compares these two: the change time is set by updateChangeTime, and the
	 * save time by updateSaveTime.
	 */
	private long                                           lastChangeTime;
	private long                                           lastSaveTime;
	/**
	 * Start time of the save in progress. It becomes lastSaveTime only when that save reports
	 * SAVED.
	 */
	private long                                           saveStartTime;
	/**
	 * Name of the cache file cacheMap belongs to. It is empty until a file is set.
	 */
	private String                                         currentFile = "";
	/**
	 * Name of the save in progress, or "" when none. It is null until onCreate registers the saver
	 * receiver.
	 */
	private String                                         savingFile;
	/**
	 * A file to load once the running save ends. It is cleared when that load starts or completes.
	 */
	private String                                         pendingFile = "";
	/**
	 * Name of the load in progress, or "" when none. It is null until onCreate registers the
	 * loader receiver.
	 */
	private String                                         loadingFile;
	/**
	 * Keys this service waits on for a completion. removeQueued sets it back to null when it
	 * empties.
	 */
	private Set<String>                                    queuedFiles;
	/**
	 * Downloads keeping the service in the foreground. download and the DOWNLOADING handler add to
	 * it, and finishDownload takes away and clamps at zero.
	 */
	private int                                            activeDownloads;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Set in onCreate. Every broadcast this service sends or receives stays within the process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Relays deletions done by a map as a DELETED broadcast, or as an ERROR broadcast with a
	 * localized message.
	 */
	private DeletionListener mapListener = new DeletionListener() {
		@Override
		public void onDeleted(String filename, String path, boolean success) {
			if (success) {
				broadcastDeleted(filename, path);
			}
			else {
				broadcastError(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Replaced in onCreate only when null or AudioCacheMap.EMPTY, and swapped by setCurrentFile
	 * and mergeCacheFile.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Attached to each map that becomes current. Every state change marks the map changed,
	 * broadcasts STATUS_CHANGE and forwards to listener.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fileName, CacheState status) {
			updateChangeTime();

			broadcastStatusChange(fileName, status);

			if (listener != null) {
				listener.onStatusChanged(fileName, status);
			}
		}
	};
	/**
	 * Extra receiver of status changes. It is skipped while null.
	 */
	private StatusListener listener;

	private void updateChangeTime() {
		lastChangeTime = System.currentTimeMillis();
	}
	/**
	 * Example: a save starts at 100, a change lands at 150 and SAVED arrives at 200. lastSaveTime
	 * becomes 100, which is below 150, so the map still counts as changed.
	 */
	private void updateSaveTime() {
		// Changes made while the saver was writing may be missing from the file, so they stay unsaved.
		lastSaveTime = saveStartTime;
	}

	/**
	 * Ignores a null or empty name. A null map removes that name's entry.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name, an unknown name, or before the first putCacheMap.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap cacheMap = null;

		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				cacheMap = cacheMaps.get(filename);
			}
		}

		return cacheMap;
	}

	/**
	 * Saves only after a change newer than the last successful save. With an empty currentFile,
	 * startSave does nothing.
	 */
	private void saveIfChanged() {
		boolean changed = isChangedSinceSave();
		if (changed) {
			long now = System.currentTimeMillis();
			saveCache(currentFile);
		}
	}

	/**
	 * Stored in the preferences file named by TAG under "notfound_" plus the name, and read by
	 * mergeCache. No shown code clears it.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Pairs the given name with the current cacheMap. ACTION_SAVE_CACHE with another name writes
	 * the current map under that name.
	 */
	private void saveCache(String filename) {
		startSave(filename, cacheMap);
	}
	/**
	 * Skipped while a save of the same name runs. A different name replaces savingFile, so the
	 * saver receiver then ignores results for the earlier name. The map is registered before the
	 * saver starts, and the saver runs as a foreground service.
	 */
	private void startSave(String currentFile, AudioCacheMap cacheMap) {
		if (currentFile != null && currentFile.length() > 0 && cacheMap != null) {
			if (!currentFile.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(currentFile, cacheMap);
				intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME", currentFile);
				savingFile = currentFile;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	/**
	 * With no map registered for filename, this keeps the current map when merging (else starts
	 * with an empty one), registers it and loads the file. The later LOADED broadcast calls this
	 * again with merge=true, which finds the loaded map and merges in entries gathered in the
	 * meantime.
	 */
	private void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			if (!merge || cacheMap == null) {
				cacheMap = new AudioCacheMap(mapListener);
			}
			cacheMap.setStatusListener(statusListener);
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		else {
			map.setDeletionListener(mapListener);
			map.setStatusListener(statusListener);
			// The identity check keeps a map from being merged into itself when the registered map
			// is already current.
			if (merge && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}

		// Set even when only a load has been started, so LOADED for this name takes the
		// currentFile branch of the loader receiver.
		currentFile = filename;
	}
	/**
	 * Strictly greater: a change with the same timestamp as the save start counts as saved.
	 */
	private boolean isChangedSinceSave() {
		boolean changed = lastChangeTime > lastSaveTime;
		return changed;
	}

	/**
	 * Starts AudioCacheLoader unless the same name is already loading. A different name replaces
	 * loadingFile, so CANCELLED and error results for the earlier name are then ignored.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}
	/**
	 * Runs after the loader has registered a map for filename. That map takes in the current map's
	 * entries and becomes cacheMap under currentFile's name. Then the merged file is deleted in
	 * the background, flagged not found, and unregistered. Example: merging "b.dat" while on
	 * "a.dat" leaves b's loaded map, merged with a's entries, registered as "a.dat", with no
	 * "b.dat" entry. Returns false when filename is currentFile or no map is registered.
	 */
	static boolean mergeCacheFile(AudioCacheService service, String filename) {
		boolean result = false;

		if (filename != null && filename.length() > 0) {
			if (!filename.equals(service.currentFile)) {
				AudioCacheMap map = getCacheMap(filename);
				if (map != null) {
					if (map != null) {
						map.setDeletionListener(service.mapListener);
						map.setStatusListener(service.statusListener);
						if (map != service.cacheMap && service.cacheMap != null) {
							map.mergeFrom(service.cacheMap);
						}
						service.cacheMap = map;
						putCacheMap(service.currentFile, service.cacheMap);
					}

					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					File f = service.getFileStreamPath(filename);
					String path = f.getAbsolutePath();
					if (f.exists()) {
						// Delete file
						FileDeleteTask task = new FileDeleteTask(
							new FileDeleteTask.DeleteCallback() {
								@Override
								public void onFileDeleted(boolean deleted) {
								}
							});
						task.execute(path);
					}

					markNotFound(service, filename);

					if (filename != null && filename.length() > 0) {
						if (cacheMaps != null) {
							cacheMaps.remove(filename);
						}
					}

					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Only asks the loader to read filename in MERGE_AND_DELETE mode; the merge itself happens in
	 * the loader receiver. Names flagged not found and the current file are skipped.
	 */
	public final void mergeCache(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			// skip files already known to be missing
			if (!notFound && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME", filename);
				intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	/**
	 * Does nothing for the current name. On the first switch (empty currentFile), the in-memory
	 * map is merged into the file's map, so entries gathered before any file was set survive.
	 * Otherwise the old map is registered and saved under the old name, and the new name gets its
	 * registered map or an empty one plus a load. Example: on "a", switching to "b" saves "a",
	 * then reuses or loads "b".
	 */
	public final void switchCacheFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				// keep and save the previous cache
				putCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			setCurrentFile(filename, false);
		}
	}

	/**
	 * Sends BROADCAST_ERROR with an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void sendError() {
		Intent iError = new Intent();
		iError.setAction(BROADCAST_ERROR);
		iError.addCategory(Intent.CATEGORY_DEFAULT);
		iError.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILE", "");
		broadcastManager.sendBroadcast(iError);
	}

	/**
	 * Acts only on keys in the QUEUED or DOWNLOADING state, asking FileDownloader to cancel. It
	 * passes currentFile as download does.
	 */
	public final void cancelDownload(String fileName) {
		if (cacheMap != null) {
			if (fileName != null && fileName.length() > 0) {
				CacheState status = cacheMap.getState(fileName);
				if (status == CacheState.QUEUED ||
					status == CacheState.DOWNLOADING) {

					Intent intent = new Intent(
						"com.evsania.kayaahmet.sarkilar.FileDownloader.action.CANCEL",
						null, this.getApplicationContext(), FileDownloader.class);

					intent.putExtra(
						"com.evsania.kayaahmet.sarkilar.extra.FROM_URI", fileName);
					intent.putExtra(
						"com.evsania.kayaahmet.sarkilar.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra(
						"com.evsania.kayaahmet.sarkilar.extra.AUDIO_CACHE_FILENAME", currentFile);

					startService(intent);
				}
			}
		}
	}
	/**
	 * This returns false when the map is absent, the name is empty or the key is not cached.
	 * Otherwise it returns true at once. The map is reset only after the delete task reports
	 * success.
	 */
	public final boolean deleteCache(String fileName) {
		boolean success = false;

		if (cacheMap != null) {
			if (fileName != null && fileName.length() > 0) {
				if (cacheMap.isCached(fileName)) {
					final String filename = fileName;
					final String path = cacheMap.getFilePath(filename);

					// file path based checks
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// Delete file
							FileDeleteTask task = new FileDeleteTask(
								new FileDeleteTask.DeleteCallback() {
									// Runs after the background delete. Only a confirmed deletion
									// resets the entry to not saved and READY.
									@Override
									public void onFileDeleted(boolean deleted) {
										if (deleted) {
											cacheMap.setSaved(filename, false);
											cacheMap.setState(filename, CacheState.READY);

											broadcastDeleted(filename, path);
										}
										else {
											broadcastError(
												filename,
												getString(R.string.unable_to_delete_file, path));

										}
									}
								});
							task.execute(path);
						}
						// already doesn't exist ?
						else {
							// A file already gone is reset at once, with no DELETED broadcast.
							cacheMap.setSaved(filename, false);
							cacheMap.setState(filename, CacheState.READY);
						}
					}

					success = true;
				}
			}
		}

		return success;
	}
	/**
	 * A plain download: no overwrite, no autoplay.
	 */
	public final boolean downloadFile(String fileName) {
		return download(fileName, false, false, null);
	}
	/**
	 * Returns true when the key is already queued, or is cached with its file present (which sends
	 * ALREADY_IN_CACHE), or when a download starts. Returns false for a missing map, an empty key
	 * or no network. A cached entry whose file is gone is downloaded again.
	 */
	public final boolean download(
		String fileName, boolean overwrite, boolean autoplay,
		PendingIntent autoplayIntent) {
		// isQueued accepts null, so this check is safe before the key is validated.
		if (isQueued(fileName)) {
			return true;
		}

		if (cacheMap != null) {
			if (fileName != null && fileName.length() > 0) {
				boolean ready;

				// overwrite OFF and already downloaded
				ready = !overwrite && cacheMap.isCached(fileName);
				if (ready) {
					String filePath = cacheMap.getFilePath(fileName);

					File file = new File(filePath);
					if (file.exists()) {
						cacheMap.setState(fileName, CacheState.READY);

						Intent alreadyIntent = new Intent();
						alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
						alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						alreadyIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", fileName);
						alreadyIntent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast(alreadyIntent);

						return true;
					}
				}

				if (NetworkUtils.isNetworkAvailable()) {
					// Start me as a foreground service with a progress notification
					Notification notification = getNotificationBuilder()
						.setContentText("")
						.setProgress(0, 0, false)
						.build();
					// Counted before going to the foreground. The matching finishDownload comes
					// with the DOWNLOADED, CANCELLED or ERROR broadcast.
					activeDownloads++;
					// Starts with an empty bar. PROGRESS broadcasts update this notification
					// through the same id.
					startForeground(R.id.audio_download_notification, notification);

					cacheMap.setState(fileName, CacheState.QUEUED);

					// touch cache directory
					File directory = new File(cacheMap.getCacheDir());
					directory.mkdirs();

					// assign file location
					String filePath = cacheMap.createFilePath(fileName);
					cacheMap.setFilePath(fileName, filePath);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", fileName);
					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TO_PATH", cacheMap.getFilePath(fileName));
					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.OVERWRITE", false);

					// reject HTML pages
					ArrayList<String> mimeTypes = new ArrayList<String>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra(
						"com.evsania.kayaahmet.sarkilar.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

					// fire intent
					startService(intent);

					// Because the key is queued here, the DOWNLOADING handler does not count it a
					// second time.
					trackQueued(fileName);

					return true;
				}
				else {
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * The set ignores duplicates, so tracking a key twice needs only one removeQueued.
	 */
	private void trackQueued(String filename) {
		if (queuedFiles == null) {
			queuedFiles = new ArraySet<String>();
		}
		queuedFiles.add(filename);
	}
	final boolean isQueued(String filename) {
		return queuedFiles != null &&
			filename != null &&
			queuedFiles.contains(filename);
	}
	/**
	 * Dropping the empty set makes isQueued false, the same as before any key was tracked.
	 */
	private void removeQueued(String filename) {
		if (queuedFiles != null) {
			queuedFiles.remove(filename);
			if (queuedFiles.isEmpty()) {
				queuedFiles = null;
			}
		}
	}

	/**
	 * Each helper below sends a process-local broadcast with CATEGORY_DEFAULT. Loaded, saved and
	 * cancelled events use the FILENAME extra; download and delete events use FROM_URI and
	 * TO_PATH.
	 */
	final void broadcastLoaded(String filename) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_LOADED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(ibroadcast);
	}
	final void broadcastSaved(String filename) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_SAVED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(ibroadcast);
	}
	final void broadcastDownloading(String filename, String path) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_DOWNLOADING);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", filename);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(ibroadcast);
	}
	final void broadcastDownloaded(String filename, String path) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_DOWNLOADED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", filename);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(ibroadcast);
	}
	final void broadcastCancelled(String filename) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_CANCELLED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(ibroadcast);
	}
	final void broadcastError(String filename, String error) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_ERROR);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.ERROR_MESSAGE", error);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILE", filename);
		broadcastManager.sendBroadcast(ibroadcast);
	}
	final void broadcastDeleted(String filename, String path) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_DELETED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI", filename);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(ibroadcast);
	}
	/**
	 * The status goes out as its enum constant name string.
	 */
	final void broadcastStatusChange(String filename, CacheState status) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_STATUS_CHANGE);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.STATUS", status.name());
		ibroadcast.putExtra("com.evsania.kayaahmet.sarkilar.extra.FILE", filename);
		broadcastManager.sendBroadcast(ibroadcast);
	}

	/**
	 * Bound clients reach the public methods through the ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	/**
	 * Returning true asks the system to call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Example: at 2 the count drops to 1 and the service stays in the foreground. At 1 it drops to
	 * 0, the map is saved if changed, and stopForeground(true) also removes the notification.
	 * Clamping keeps extra completions from driving the count below zero.
	 */
	private void finishDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;

			saveIfChanged();

			// No need to remain in the foreground anymore
			stopForeground(true);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));

		// From API 26 a channel is needed for the download notification. Its id "audio_cache"
		// matches getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			serviceChannel.setShowBadge(false);
			serviceChannel.enableLights(false);
			serviceChannel.enableVibration(false);
			notificationManager.createNotificationChannel(serviceChannel);
		}

		// Keeps a map already set on this instance and only replaces an absent map or the shared
		// EMPTY map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.setStatusListener(statusListener);

		// downloads
		if (downloaderReceiver == null) {
			IntentFilter ifDownloaded = new IntentFilter("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.DOWNLOADED");
			ifDownloaded.addAction("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.DOWNLOADING");
			ifDownloaded.addAction("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.PROGRESS");
			ifDownloaded.addAction("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.CANCELLED");
			ifDownloaded.addAction("com.evsania.kayaahmet.sarkilar.FileDownloader.broadcast.ERROR");
			ifDownloaded.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(
					downloaderReceiver, ifDownloaded);
			}
		}

		// save
		if (saverReceiver == null) {
			IntentFilter ifSaved = new IntentFilter("com.evsania.kayaahmet.sarkilar.AudioCacheSaver.broadcast.SAVED");
			ifSaved.addAction("com.evsania.kayaahmet.sarkilar.AudioCacheSaver.broadcast.CANCELLED");
			ifSaved.addAction("com.evsania.kayaahmet.sarkilar.AudioCacheSaver.broadcast.ERROR");
			ifSaved.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(
					saverReceiver, ifSaved);

				// The guard names start as "" here, replacing their initial null.
				savingFile = "";
			}
		}

		// load
		if (loaderReceiver == null) {
			IntentFilter ifLoaded = new IntentFilter("com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.LOADED");
			ifLoaded.addAction("com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			ifLoaded.addAction("com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.CANCELLED");
			ifLoaded.addAction("com.evsania.kayaahmet.sarkilar.AudioCacheLoader.broadcast.ERROR");
			ifLoaded.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(
					loaderReceiver, ifLoaded);

				loadingFile = "";
			}
		}

		// cache updates
		if (updaterReceiver == null) {
			IntentFilter ifUpdated = new IntentFilter("com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.broadcast.SAVED");
			ifUpdated.addAction("com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.broadcast.CANCELLED");
			ifUpdated.addAction("com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.broadcast.ERROR");
			ifUpdated.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(
					updaterReceiver, ifUpdated);
			}
		}
	}

	/**
	 * START and SET_ITEM only start the service. A missing file name falls back to currentFile for
	 * saves and loads. START_NOT_STICKY means the system does not restart the service after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {

		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			boolean changedOnly = intent.getBooleanExtra(
				"com.evsania.kayaahmet.sarkilar.extra.ONLY_IF_CHANGED", false);
			// Example: ONLY_IF_CHANGED true with lastChangeTime 100 and lastSaveTime 100 skips the
			// save. A missing flag saves regardless.
			if (!changedOnly || isChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {

		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
				"com.evsania.kayaahmet.sarkilar.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(
				"com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
				"com.evsania.kayaahmet.sarkilar.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra("com.evsania.kayaahmet.sarkilar.extra.FROM_URI");
			deleteCache(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * The receivers are unregistered before saveIfChanged, so this instance never sees the outcome
	 * of that final save.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may stay reachable through cacheMaps, so its listeners are detached to stop
		// callbacks into this destroyed service.
		if (cacheMap != null) {
			cacheMap.setStatusListener(null);
			cacheMap.setDeletionListener(null);
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * These CacheController setters forward to cacheMap and do nothing once onDestroy has cleared
	 * it.
	 */
	@Override
	public final void setProgress(String filename, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(filename, percent);
		}
	}
	@Override
	public final void setSaved(String filename, boolean saved) {
		if (cacheMap != null) {
			cacheMap.setSaved(filename, saved);
		}
	}
	@Override
	public final void setStatus(String filename, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(filename, status);
		}
	}

	/**
	 * Without a map, the queries answer false, "" or CacheItem.empty().
	 */
	@Override
	public final boolean contains(String filename) {
		if (cacheMap != null) {
			return cacheMap.contains( filename );
		}

		return false;
	}
	@Override
	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached( key );
		}

		return false;
	}
	@Override
	public final String getFilePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getFilePath( key );
		}

		return "";
	}
	@Override
	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem( key );
		}

		return CacheItem.empty();
	}

	/**
	 * The cached file of a url track when the cache map of "audio_cache.dat" holds it as cached
	 * and the file exists; otherwise the url itself. AudioService plays url tracks through it.
	 */
	static String getCachedPath(String key) {
		AudioCacheMap map = getCacheMap("audio_cache.dat");
		String path = map != null && map.isCached(key) ? map.getFilePath(key) : "";
		// Example: a key cached at an existing file returns that file's path. If the file was
		// deleted, or the entry is absent, the key itself is returned.
		return path.length() > 0 && new File(path).exists() ? path : key;
	}
	/**
	 * Takes the part after the last '/', or after the last '\' if there is no '/', or the whole
	 * string. Example: "dir/sub/song.mp3" gives "song.mp3", and a trailing slash gives "". Null
	 * gives "".
	 */
	static String getFileName(String path) {
		String filename = "";

		if (path != null) {
			int slash = path.lastIndexOf('/');
			if (slash < 0) {
				slash = path.lastIndexOf('\\');
			}
			if (slash >= 0) {
				filename = path.substring(slash + 1);
			}
			else {
				filename = path;
			}
		}

		return filename;
	}
	/**
	 * One builder is reused for every download notification. Each use overwrites the content text
	 * and progress, so nothing from an earlier file remains visible.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Needs a non-empty cache file name, key and path, and does nothing otherwise. All extras of
	 * decorator are copied first, so autoplay settings from the downloader broadcast go along. The
	 * three extras set next override any copies with the same names. The updater is started as a
	 * foreground service.
	 */
	static void sendSetDownloaded(
		AudioCacheService service, String currentFile,
		String key, String path, Intent decorator) {

		boolean doThis = currentFile != null && !currentFile.isEmpty();
		if (doThis) {
			doThis = key != null && !key.isEmpty();
			if (doThis) {
				doThis = path != null && !path.isEmpty();
				if (doThis) {
					Intent intent = new Intent(
						"com.evsania.kayaahmet.sarkilar.AudioCacheUpdater.action.SET_DOWNLOADED",
						null, service.getApplicationContext(), AudioCacheUpdater.class);

					if (decorator != null) {
						intent.putExtras( decorator.getExtras() );
					}

					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.KEY", key);
					intent.putExtra("com.evsania.kayaahmet.sarkilar.extra.PATH", path);

					ContextCompat.startForegroundService(
						service, intent);
				}
			}
		}
	}

}
