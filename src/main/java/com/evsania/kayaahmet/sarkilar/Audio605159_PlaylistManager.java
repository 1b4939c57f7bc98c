/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the action. LOAD opens a Playlist.PlaylistStore and accepts the stored playlist
 * only if it is young enough. EXPAND builds a larger playlist from the current one plus four
 * string-array resources. SAVE writes the current playlist to a file. The loaded or expanded
 * playlist lives in a static field shared with other callers, and every progress step is persisted
 * to SharedPreferences so the static status helpers can query it from any Context. CANCEL is
 * intercepted in onStartCommand, ahead of the queue, and flags whatever store or expander is
 * running.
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

public class Audio605159_PlaylistManager extends IntentService
{
    /**
     * Ends with a dot so the action and broadcast suffixes below can be appended directly;
     * receivers must match these constants exactly.
     */
    private static final String  ACTION_PREFIX = Audio605159_PlaylistManager.class.getPackage().getName() + ".Audio605159.PlaylistManager.";

    static final String          ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String          ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String          ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String          ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String          BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String          BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String          BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String          BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String          BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Unlike ACTION_PREFIX, this prefix omits the Audio605159 segment, so extra keys and action
     * names stay in separate namespaces.
     */
    private static final String  EXTRA_PREFIX =  Audio605159_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.";

    static final String          EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String          EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String          EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String          EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String          EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String          EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String          EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String          EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String          EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms, used as the maximum playlist age when a LOAD intent carries no age extra.
     */
    private static final long    ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * ACTION_PREFIX without its trailing dot; setStatus and readStatus both open this preferences
     * file, so they must keep using the same name.
     */
    private static final String  PREF_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String  PREF_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it as their input.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Last value passed to setStatus; the error and NOT_LOADED broadcasts report its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible there. Shown code only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * The store and expander of the operation in progress, published so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Without the age extra, onHandleIntent would fall back to ONE_DAY_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio605159_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero accepts the stored playlist regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than a live field, so they work from other
     * components and after the service has stopped. A value left by an earlier run stays until the
     * next setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

        if (sp != null)
        {
            if (sp.contains(PREF_KEY_STATUS))
                result = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The name labels the IntentService worker thread. The status starts as UNKNOWN rather than
     * null because broadcasts call status.name().
     */
    public Audio605159_PlaylistManager()
    {
        super("Audio605159_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts sent through LocalBroadcastManager reach only receivers registered in this
        // app's process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * LOAD or EXPAND is still running in onHandleIntent. Marking the store and cancelling the
     * expander lets those operations stop. The intent is still passed to super, so it is queued
     * and later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                this.cancelled = true;

                if (this.store != null)
                    this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;

                if (this.expander != null)
                    this.expander.cancel();

                stopSelf();
            }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A store that is loading or saving is cancelled, except while the status is SAVING, so
        // destruction does not flag an in-progress save.
        if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && (this.store.isLoading() || this.store.isSaving()))
            this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;

        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist result;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                // A null or empty filename ends in ERROR_LOADING; broadcastError leaves out the
                // filename extra when it is null.
                if ((filename != null) && !("".equals(filename)))
                {
                    result = loadPlaylist(filename, maxAgeMillisecs);

                    // The cancel check comes before the result check, so even a successfully read
                    // playlist is reported as CANCELLED_LOADING. this.expander may still hold the
                    // expander from an earlier EXPAND handled by this instance.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null)
                    {
                        if (result != null)
                        {
                            final Intent returnIntent = new Intent();

                            returnIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before sending, so a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = result;
                            returnIntent.putExtra(EXTRA_FILENAME, filename);
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            localBroadcastManager.sendBroadcast(returnIntent);
                        }
                    }
                    else
                    {
                        final Intent returnIntent = new Intent();

                        returnIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        returnIntent.putExtra(EXTRA_STATUS, this.status.name());
                        returnIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(returnIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand;

                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
                // mid-expansion.
                playlistToExpand = currentPlaylist;

                if (playlistToExpand != null)
                {
                    result = null;

                    final String playlistId = (playlistToExpand != null) ? playlistToExpand.id : null;
                    // Each id defaults to 0 when absent, and Resources.getStringArray throws
                    // NotFoundException for an invalid id, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the save flag is true,
                    // savePlaylist then rejects the null filename and reports ERROR_SAVING after
                    // the expansion succeeds.
                    final boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation seen before building returns at once, without creating an
                    // expander.
                    if (this.cancelled)
                    {
                        result = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        final Resources res = getResources();

                        if (res != null)
                        {
                            // Stored in the field before addTracks and build run, so a CANCEL
                            // arriving during the build can reach it through onStartCommand.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (this.expander != null)
                            {
                                final String[] compositeFiles = res.getStringArray(filesResId);
                                final String[] compositeTitles = res.getStringArray(titlesResId);
                                final String[] compositeDescriptions = res.getStringArray(descriptionsResId);
                                final String[] compositeTrackTypes = res.getStringArray(trackTypesResId);

                                // The id and title go through the constructor; these four
                                // properties are copied from the source playlist onto the expanded
                                // one.
                                this.expander.description = playlistToExpand.description;
                                this.expander.metadata = playlistToExpand.metadata;
                                this.expander.source = playlistToExpand.source;
                                this.expander.tags = playlistToExpand.tags;

                                final Playlist compositePlaylist = this.expander.addTracks(compositeFiles, compositeTitles, compositeDescriptions, compositeTrackTypes).build();

                                result = compositePlaylist;
                            }
                        }
                    }

                    // As with LOAD, an expander cancellation wins over a built result.
                    if ((this.expander != null) && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (result != null)
                        {
                            // Let AudioService know that the playlist has been expanded
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and the
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(result);

                            if (result != null)
                            {
                                final Intent returnIntent = new Intent();

                                returnIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = result;
                                returnIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                                localBroadcastManager.sendBroadcast(returnIntent);
                            }

                            // Saves the expanded result itself, not currentPlaylist. savePlaylist
                            // then moves the status from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(result, filenameToSave);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If the playlist is null or the filename is null or empty, savePlaylist skips its
                // own SAVING step and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns null on cancellation, open failure, stale data, a missing file or an I/O error.
     * Every case except cancellation leaves a distinct status for the caller's NOT_LOADED
     * broadcast. The new store is published in the field so CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result;

        result = null;

        this.store = new Playlist.PlaylistStore();

        if (this.store != null)
        {
            try
            {
                // Captured before open, so the time spent opening does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                this.store.open(this, filename);

                // A cancelled open returns null without setting a status; the caller's cancel check
                // decides what is broadcast. A failed open reports ERROR_LOADING.
                if (this.store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.store.isCancelled() || this.store.hasFailed())
                    return null;

                // Example: with timestamp 1,000,000, now 87,400,000 and a maximum age of
                // 86,400,000, the age equals the maximum and the playlist is accepted; one
                // millisecond later it would be STALE. A negative age, from a timestamp in the
                // future, is STALE unless the maximum is 0 or less.
                long ageOfPlaylist = now - this.store.timestamp;

                if (maxAgeMillisecs <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMillisecs))
                {
                    result = store.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                }
            }
            catch (FileNotFoundException notFound)
            {
                // Caught before IOException because FileNotFoundException is its subclass;
                // reversed, this clause would be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

                result = null;
            }
        }

        return result;
    }

    /**
     * Validates the inputs, wraps the playlist in a fresh store and saves it. The result is
     * reported as a SAVED broadcast or an ERROR_SAVING error.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        boolean success = true;

        if ((playlistToSave == null) || (filename == null) || "".equals(filename))
            success = false;
        else
        {
            setStatus(PlaylistStatus.SAVING);

            Playlist.PlaylistStore newStore = new Playlist.PlaylistStore(playlistToSave);

            // Published so onStartCommand can mark it CANCELLED; onDestroy leaves it alone while
            // the status is SAVING.
            this.store = newStore;

            if (newStore != null)
            {
                try
                {
                    newStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();

                    // The status stays SAVING here until the failure branch below sets
                    // ERROR_SAVING.
                    success = false;
                }
            }
        }

        if (success)
        {
            final Intent returnIntent = new Intent();

            returnIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

            returnIntent.putExtra(EXTRA_FILENAME, filename);

            localBroadcastManager.sendBroadcast(returnIntent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together. commit() writes synchronously, so readStatus
     * on any thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null)
            {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status, so callers set the failure status before
     * calling; every caller in this class does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent returnIntent = new Intent();

        returnIntent.setAction(BROADCAST_ACTION_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

        returnIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            returnIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(returnIntent);
    }

}
