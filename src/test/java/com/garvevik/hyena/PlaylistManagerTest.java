/*
 * Drives the playlist manager's load, expand, save and cancel jobs under Robolectric, then checks
 * the broadcasts and static state they leave behind. Each test writes JSON into the app's private
 * files and starts the manager's intents through an AppHost. It then reads the outcome from the
 * last broadcast returned by start, from readStatus, isLoading and isSaving, and from the current
 * playlist. After a load or expand, that playlist must be the very object held in
 * AudioService.playlist. Both of those references are static, so setUp clears them before every
 * test.
 */
package com.garvevik.hyena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action the tests compare is this prefix plus a name such as PLAYLIST_LOADED, so one
     * change in the prefix shows up in every assertion.
     */
    private static final String PREFIX = Audio71599_PlaylistManager.getNamePrefix() + "broadcast.";

    private AppHost host;
    private Application app;

    @Before
    public void setUp() {
        host = new AppHost();
        app = host.app;
        // These references outlive a single test, so without clearing them a playlist loaded in
        // one test would still be current in the next.
        Audio71599_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private void writeFile(String name, String text) throws Exception {
        // MODE_PRIVATE writes into the app's own files, and the tests then load these files by
        // bare name.
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writePlaylist(String name, long timestamp) throws Exception {
        // Every field and one track are filled so the load test can check title, comments and
        // track file, and the expand test can check that author and category survive; the caller
        // picks the timestamp to make the file fresh or aged.
        writeFile(name, "{\"id\":\"pl-7\",\"title\":\"Plains\",\"description\":\"Day sounds\","
                + "\"author\":\"Ana\",\"category\":\"nature\",\"comments\":\"quiet\","
                + "\"timestamp\":" + timestamp + ",\"tracks\":[{\"file\":\"dawn.mp3\","
                + "\"title\":\"Dawn\",\"description\":\"Birds\",\"type\":\"ambient\"}]}");
    }

    /** Starts the intents together and returns the last broadcast they led to. */
    private Intent start(Intent... intents) throws Exception {
        // All intents are started before host.run, so a cancel passed after a load is already
        // waiting while the load is still pending.
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.run();
        // If nothing was broadcast, the index here is -1 and the test fails instead of checking a
        // result.
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audio71599_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadMakesTheFilesPlaylistCurrent() throws Exception {
        writePlaylist("plains.json", System.currentTimeMillis());
        Intent loaded = start(Audio71599_PlaylistManager.createLoadIntent(app, "plains.json"));

        assertEquals(PREFIX + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("plains.json", loaded.getStringExtra(Audio71599_PlaylistManager.EXTRA_FILENAME));
        assertEquals("pl-7", loaded.getStringExtra(Audio71599_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, Audio71599_PlaylistManager.readStatus(app));
        Playlist playlist = Audio71599_PlaylistManager.getCurrentPlaylist();
        assertEquals("Plains", playlist.title);
        assertEquals("quiet", playlist.comments);
        assertEquals("dawn.mp3", playlist.tracks.get(0).file);
        // assertSame, not assertEquals: the manager must hand AudioService the same object it
        // keeps as current.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        Intent missing = start(Audio71599_PlaylistManager.createLoadIntent(app, "absent.json"));
        // A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty name
        // below gets the ERROR action instead.
        assertEquals(PREFIX + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        Intent noName = start(Audio71599_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PREFIX + "ERROR", noName.getAction());
        assertEquals("ERROR_LOADING", status(noName));

        // Worked case: the file is 25 hours old (90,000,000 ms) against a limit of 24 hours
        // (86,400,000 ms), so it is 3,600,000 ms over and must come back STALE.
        writePlaylist("old.json", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Intent tooOld = Audio71599_PlaylistManager.createLoadIntent(app, "old.json");
        tooOld.putExtra("com.garvevik.hyena.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);
        Intent stale = start(tooOld);
        assertEquals(PREFIX + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        // Unterminated JSON, so parsing fails rather than the file being missing.
        writeFile("garbled.json", "{\"id\": [unclosed");
        Intent unreadable = start(Audio71599_PlaylistManager.createLoadIntent(app, "garbled.json"));
        assertEquals(PREFIX + "PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", status(unreadable));
        // After all these failures the loading flag is off and no playlist became current, so a
        // failed load leaves nothing half set.
        assertFalse(Audio71599_PlaylistManager.isLoading(app));
        assertNull(Audio71599_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandKeepsTheDetailsAddsATrackPerEntryAndSaves() throws Exception {
        writePlaylist("plains.json", System.currentTimeMillis());
        start(Audio71599_PlaylistManager.createLoadIntent(app, "plains.json"));
        // With the save flag true and a filename, the last broadcast is PLAYLIST_SAVED, so
        // PLAYLIST_EXPANDED has to be looked up among the earlier broadcasts.
        Intent saved = start(Audio71599_PlaylistManager.createExpandIntent(app, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types,
                "expanded.json", true));

        Intent expanded = host.received(PREFIX + "PLAYLIST_EXPANDED").get(0);
        assertEquals("pl-7", expanded.getStringExtra(Audio71599_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audio71599_PlaylistManager.getCurrentPlaylist();
        assertEquals("Ana", playlist.author);
        assertEquals("nature", playlist.category);
        // The file's single track plus one track per array entry makes three, so the arrays hold
        // two entries and index 2 is the second of them.
        assertEquals(3, playlist.tracks.size());
        assertEquals("night.mp3", playlist.tracks.get(2).file);
        assertEquals("Sounds at night", playlist.tracks.get(2).description);
        assertEquals("ambient", playlist.tracks.get(2).type);
        assertSame(playlist, AudioService.playlist);
        assertEquals(PREFIX + "PLAYLIST_SAVED", saved.getAction());
        assertEquals("expanded.json", saved.getStringExtra(Audio71599_PlaylistManager.EXTRA_FILENAME));

        // An empty filename with the save flag set still expands, as the status shows, but sends
        // no second PLAYLIST_SAVED, so the count stays at 1.
        start(Audio71599_PlaylistManager.createExpandIntent(app, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types,
                "", true));
        assertEquals(PlaylistStatus.EXPANDED, Audio71599_PlaylistManager.readStatus(app));
        assertEquals(1, host.received(PREFIX + "PLAYLIST_SAVED").size());
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand.
        Intent error = start(Audio71599_PlaylistManager.createExpandIntent(app, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types,
                "", false));
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", status(error));
    }

    @Test
    public void savedFileLoadsAsTheSamePlaylist() throws Exception {
        writePlaylist("plains.json", System.currentTimeMillis());
        start(Audio71599_PlaylistManager.createLoadIntent(app, "plains.json"));
        Playlist original = Audio71599_PlaylistManager.getCurrentPlaylist();
        Intent saved = start(Audio71599_PlaylistManager.createSaveIntent(app, "copy.json"));
        assertEquals(PREFIX + "PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, Audio71599_PlaylistManager.readStatus(app));
        assertFalse(Audio71599_PlaylistManager.isSaving(app));

        // Clearing the playlist before reloading proves the copy comes from copy.json and not from
        // memory.
        Audio71599_PlaylistManager.setCurrentPlaylist(null);
        start(Audio71599_PlaylistManager.createLoadIntent(app, "copy.json"));
        Playlist copy = Audio71599_PlaylistManager.getCurrentPlaylist();
        assertEquals(original.id, copy.id);
        assertEquals(original.description, copy.description);
        assertEquals(original.tracks.get(0).title, copy.tracks.get(0).title);

        // Saving fails both for an empty name and, below, for a valid name when no playlist is
        // current.
        assertEquals("ERROR_SAVING", status(start(Audio71599_PlaylistManager.createSaveIntent(app, ""))));
        Audio71599_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", status(start(Audio71599_PlaylistManager.createSaveIntent(app, "none.json"))));
    }

    @Test
    public void cancelEndsALoadAndAnExpansion() throws Exception {
        writePlaylist("plains.json", System.currentTimeMillis());
        // Both intents are started before the host runs, so the cancel reaches the pending load;
        // no PLAYLIST_LOADED may appear at all.
        Intent cancelledLoad = start(Audio71599_PlaylistManager.createLoadIntent(app, "plains.json"),
                Audio71599_PlaylistManager.createCancelIntent(app));
        assertEquals(PREFIX + "ERROR", cancelledLoad.getAction());
        assertEquals("CANCELLED_LOADING", status(cancelledLoad));
        assertTrue(host.received(PREFIX + "PLAYLIST_LOADED").isEmpty());

        Audio71599_PlaylistManager.setCurrentPlaylist(null);
        start(Audio71599_PlaylistManager.createLoadIntent(app, "plains.json"));
        Playlist loaded = Audio71599_PlaylistManager.getCurrentPlaylist();
        Intent cancelledExpand = start(Audio71599_PlaylistManager.createExpandIntent(app,
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types, "", false), Audio71599_PlaylistManager.createCancelIntent(app));
        assertEquals("CANCELLED_EXPANDING", status(cancelledExpand));
        // A cancelled expansion keeps the same object current, not a partly expanded replacement.
        assertSame(loaded, Audio71599_PlaylistManager.getCurrentPlaylist());
        List<Intent> expanded = host.received(PREFIX + "PLAYLIST_EXPANDED");
        assertTrue(expanded.isEmpty());
    }
}
