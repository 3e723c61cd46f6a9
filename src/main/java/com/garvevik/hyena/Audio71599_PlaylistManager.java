/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread, while
 * cancel requests are caught early in onStartCommand on the main thread. Each step records a
 * PlaylistStatus in a volatile field and in a private SharedPreferences entry, so other components
 * can poll it through readStatus, isLoading, isExpanding and isSaving. A loaded or expanded
 * playlist becomes the static current playlist, is passed to AudioService and is announced with a
 * LocalBroadcastManager broadcast. Failures and cancellations send an error broadcast carrying the
 * status name. Expanding starts from the current playlist, so a load or a setCurrentPlaylist call
 * must come first.
 */
package com.garvevik.hyena;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results with local broadcasts.
 */
public class Audio71599_PlaylistManager extends IntentService {

    /**
     * File object of the load or save in progress, written on the worker thread and marked
     * CANCELLED by onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only when an expand starts and kept afterwards for the life of this service instance, so
     * cancel handling and the load path can still see it after that expand ends.
     */
    private volatile Playlist.Expander expander;
    /**
     * Mirror of the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * read it, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing resets it to false, so once set, every later load or expand handled by the same
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;				// set to true when onStartCommand() receives a CANCEL action

    /**
     * Static, so it outlives a service instance: a playlist loaded in one run is the input of a
     * later expand.
     */
    private static Playlist currentPlaylist;

    /** Actions that can be used to fire intents with this class. */

    private static final String ACTION_LOAD =
            "com.garvevik.hyena.Audio71599.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.garvevik.hyena.Audio71599.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.garvevik.hyena.Audio71599.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.garvevik.hyena.Audio71599.PlaylistManager.action.CANCEL";

    /** Broadcast actions */
    static final String PLAYLIST_LOADED = getNamePrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * All broadcast actions share the getNamePrefix() prefix, so this one becomes
     * "com.garvevik.hyena.Audio71599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
     */
    static final String PLAYLIST_EXPANDED = getNamePrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_NOT_LOADED = getNamePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED = getNamePrefix() + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_ERROR = getNamePrefix() + "broadcast.ERROR";

    /** Extras that can be used with this class. */

    static final String EXTRA_FILENAME = "com.garvevik.hyena.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; onHandleIntent uses one day when the extra is absent, but createLoadIntent
     * always puts 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garvevik.hyena.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // for passing the resource ids of the string arrays that the Expander.expand()
    // method should use.

    private static final String EXTRA_FILES_RES_ID =
            "com.garvevik.hyena.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.garvevik.hyena.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garvevik.hyena.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garvevik.hyena.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garvevik.hyena.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.garvevik.hyena.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.garvevik.hyena.PlaylistManager.extra.PLAYLIST_ID";

    /** Shared preferences */

    private static final String preferencesName = "com.garvevik.hyena.Audio71599.PlaylistManager";
    /**
     * STATUS equals this prefix, so the single status entry is stored under this key.
     */
    private static final String PREFIX_STATUS = "STATUS";

    // labels used for particular saved preferences

    private static final String STATUS = PREFIX_STATUS;

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio71599_PlaylistManager() {
        super("Audio71599_PlaylistManager");
    }

    public static String getNamePrefix() {
        return "com.garvevik.hyena.Audio71599.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
     * a string that names no constant, but putStatus only ever stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Creates an Intent that will request this service create a new Playlist
     * from a text file.
     *
     * @param context The context the service should use.
     * @param filename The name of the text file containing playlist data.
     * @return An Intent that a component can start in order to request that the Playlist be created.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class routes the intent to this service whatever the action
        // string is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 means that the loaded data is never treated as stale.

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The four ids are later passed to Resources.getStringArray. An empty filename turns saving
     * off even when saveAfterExpanding is true; a null filename leaves it on, and the save then
     * ends in ERROR_SAVING.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId,
                                     String filename, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audio71599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * The playlist saved is whatever is current when the intent is handled, not when it is
     * created.
     */
    static Intent createSaveIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_SAVE, null, context, Audio71599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Takes effect in onStartCommand; the intent is then also queued, and onHandleIntent ignores
     * it.
     */
    static Intent createCancelIntent(Context context) {
        return new Intent(ACTION_CANCEL, null, context, Audio71599_PlaylistManager.class);
    }

    /**
     * Lets a caller give an expand a starting playlist without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and passed the age check.
     * Each other path sets its status, except a cancel, which leaves LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        try {
            // Taken before the load, so age is measured from when the request started running.
            long now = System.currentTimeMillis();

            playlistFile.load(this, filename);
            // FAILED sets ERROR_LOADING; a cancel is reported by the caller as CANCELLED_LOADING.
            // Either way null is returned.
            if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {

                // The load was cancelled or failed.

                if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now
                // give age > maxAge, hence STALE. A future timestamp gives a negative age and is
                // also stale. maxAge 0 skips the check entirely.
                long age = now - playlistFile.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {

                    // The file is not fresh enough to be used.

                    setStatus(PlaylistStatus.STALE);

                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist here, before the caller checks for
                    // cancellation, so a cancel that arrives afterwards still yields
                    // CANCELLED_LOADING after AudioService already received it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only success returns early, after the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel now targets this save's file object; onDestroy
            // leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(this, filename);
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

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private static void setPreference(ContextWrapper context,
                                      String key,
                                      String value) {
        SharedPreferences prefs =
                context.getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus loadingStatus = readStatus(context);
        return (loadingStatus == PlaylistStatus.LOADING ||
                loadingStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus loadingStatus = readStatus(context);
        return (loadingStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus savingStatus = readStatus(context);
        return (savingStatus == PlaylistStatus.SAVING ||
                savingStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the in-memory copy first, then the persisted one that other components read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String preferenceName, PlaylistStatus status) {
        setPreference(this,
                preferenceName,
                status.name());
    }

    /**
     * Sends the current status field, so callers must call setStatus before this. The filename and
     * id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy on the worker thread. A cancel
     * therefore reaches a running job at once, instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels a pending or running file operation unless a save is underway, and cancels a pending
     * or running expand in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING ||
                        playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.Expander.ExpandState.PENDING ||
                    expander.state == Playlist.Expander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is missing; createLoadIntent always
                // sets 0, which disables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any cancellation seen after the load overrides the status loadPlaylist set, even
                // when a playlist was returned.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {

                    // Make the loaded Playlist current and tell listeners about it.

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so receivers that call getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING (also when the file
                    // reported FAILED).
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expands the current Playlist with the string array resources named
                // in the Intent, makes the result the current Playlist and optionally
                // saves it.

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Local copy, so a concurrent setCurrentPlaylist cannot change the source partway
                // through the expand.
                Playlist priorPlaylist = currentPlaylist;
                if (priorPlaylist != null) {

                    final String priorPlaylistId = priorPlaylist.id;

                    // A missing id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // If this is an empty string, the expanded playlist will not be saved.

                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // For example, "" with true gives false; "out.txt" with true gives true; any
                    // name with false gives false.
                    boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, priorPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned before the arrays are read, so a cancel arriving from now
                            // on reaches this expander.
                            expander = new Playlist.Expander(priorPlaylist.id, priorPlaylist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = priorPlaylist.description;
                            expander.author = priorPlaylist.author;
                            expander.category = priorPlaylist.category;
                            expander.comments = priorPlaylist.comments;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }

                    // Checked after expand returns, so a cancel that lands mid-expand discards
                    // even a non-null result.
                    if (expander != null && expander.isCancelled()) {

                        // The expand operation was cancelled, so the result is not used.

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, priorPlaylistId);
                        return;
                    }

                    if (playlist != null) {

                        // set this as the current Playlist

                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current after AudioService is told and before the broadcast, so
                        // receivers see the expanded playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);

                        // Runs after the expanded broadcast; the status then moves from EXPANDED
                        // to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, savePlaylistFilename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, priorPlaylistId);
                        return;
                    }
                } else {
                    // Reached when no playlist was current, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves the current Playlist under the file name given in the Intent.

                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist moves the status straight to
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
}
