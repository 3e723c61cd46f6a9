/*
 * Runs the app's playlist and cache jobs on input given as system properties, in a single
 * Robolectric test, and prints every broadcast they send. The playlist part copies the given file
 * into app storage and loads it. It then optionally expands, saves under saveAs and repeats a load
 * with a cancel, and finally prints the manager's status and flags. The cache part starts
 * AudioCacheService and binds to it for direct calls. It then always takes its steps in one order:
 * switch cache file, merge, download, set item, delete, then save and reload, and finally reports
 * each touched item. step and printBroadcasts share the printed counter, so each broadcast is
 * printed exactly once.
 */
package com.garvevik.hyena;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start: runs the app's jobs under Robolectric on the input given as system properties (see
 * README.md), sending the app's own intents and binder calls, and prints what they did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Extra keys are this prefix plus a name such as FILENAME, FROM_URI or STATUS.
     */
    private static final String EXTRA = "com.garvevik.hyena.extra.";

    private AppHost host;
    /**
     * Index of the first broadcast in host.broadcasts not yet printed.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        host = new AppHost();
        Context app = host.app;
        String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            String name = copyIntoFiles(playlist);
            step("load " + name, Audio71599_PlaylistManager.createLoadIntent(app, name));
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case.
            if (Boolean.getBoolean("expand")) {
                step("expand", Audio71599_PlaylistManager.createExpandIntent(app, R.array.playlist_files,
                        R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, "", false));
            }
            String saveAs = System.getProperty("saveAs", "");
            if (!saveAs.isEmpty()) {
                step("save as " + saveAs, Audio71599_PlaylistManager.createSaveIntent(app, saveAs));
            }
            if (Boolean.getBoolean("cancel")) {
                step("load " + name + " and cancel", Audio71599_PlaylistManager.createLoadIntent(app, name),
                        Audio71599_PlaylistManager.createCancelIntent(app));
            }
            System.out.println("status " + Audio71599_PlaylistManager.readStatus(host.app)
                    + " loading " + Audio71599_PlaylistManager.isLoading(host.app)
                    + " expanding " + Audio71599_PlaylistManager.isExpanding(host.app)
                    + " saving " + Audio71599_PlaylistManager.isSaving(host.app));
        }

        String cacheFile = System.getProperty("cacheFile", "");
        String urls = System.getProperty("urls", "");
        String delete = System.getProperty("delete", "");
        String merge = System.getProperty("merge", "");
        String setItem = System.getProperty("setItem", "");
        // With none of the cache properties set, the run ends here and the cache service is never
        // started.
        if (cacheFile.isEmpty() && urls.isEmpty() && delete.isEmpty() && merge.isEmpty() && setItem.isEmpty()) {
            return;
        }
        // A LinkedHashSet keeps the keys in the order they were touched and drops repeats, so a
        // URL that is downloaded and then deleted is reported once.
        Set<String> keys = new LinkedHashSet<>();
        step("start the cache service", cacheAction("START"));
        // Binding yields the service object itself, so switchCache, getCacheItem and getItemPath
        // can be called directly instead of through intents.
        AudioCacheService service = (AudioCacheService)
                ((ServiceBinder<?>) host.bind(AudioCacheService.class)).getService();
        if (!cacheFile.isEmpty()) {
            System.out.println("== switch to " + cacheFile);
            // This is a direct call rather than a step, so the host is run and the broadcasts are
            // printed here, just as step does.
            service.switchCache(cacheFile, true);
            host.run();
            printBroadcasts();
        }
        if (!merge.isEmpty()) {
            String name = copyIntoFiles(merge);
            step("merge " + name, new Intent(app, AudioCacheLoader.class)
                    .putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        // urls is comma separated, and empty pieces from ",," or a trailing comma are skipped.
        for (String url : urls.split(",")) {
            if (!url.isEmpty()) {
                keys.add(url);
                step("download " + url, cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
            }
        }
        if (!setItem.isEmpty()) {
            String url = setItem.substring(0, setItem.lastIndexOf('='));
            keys.add(url);
            step("set item " + setItem, cacheAction("SET_ITEM").putExtra(EXTRA + "FROM_URI", url)
                    .putExtra(EXTRA + "STATUS", setItem.substring(setItem.lastIndexOf('=') + 1)));
        }
        if (!delete.isEmpty()) {
            keys.add(delete);
            step("delete " + delete, cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", delete));
        }
        if (!cacheFile.isEmpty()) {
            // Save and load are started together before the host runs, and the saved file is then
            // printed raw.
            step("save and load " + cacheFile, cacheAction("SAVE_CACHE"),
                    cacheAction("LOAD_CACHE").putExtra(EXTRA + "FILENAME", cacheFile));
            System.out.println("cache file " + cacheFile + ":");
            System.out.print(new String(Files.readAllBytes(app.getFileStreamPath(cacheFile).toPath()),
                    StandardCharsets.UTF_8));
        }
        for (String key : keys) {
            CacheItem item = service.getCacheItem(key);
            System.out.println("item " + key + " status " + item.status + " keep " + item.keep
                    + " size " + item.size + " path " + service.getItemPath(key));
        }
    }

    private Intent cacheAction(String name) {
        return new Intent("com.garvevik.hyena.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    private String copyIntoFiles(String path) throws Exception {
        File file = new File(path);
        // Only the base name is kept, so inputs with the same file name from different folders
        // overwrite each other in app storage.
        try (OutputStream out = host.app.openFileOutput(file.getName(), Context.MODE_PRIVATE)) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        return file.getName();
    }

    private void step(String title, Intent... intents) throws Exception {
        System.out.println("== " + title);
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.run();
        printBroadcasts();
        Playlist playlist = Audio71599_PlaylistManager.getCurrentPlaylist();
        // The playlist is printed only when the step's first intent targets the playlist manager,
        // so cache steps do not repeat it; every caller passes at least one intent with a
        // component set.
        if (playlist != null && intents[0].getComponent().getClassName().equals(Audio71599_PlaylistManager.class.getName())) {
            System.out.println("current playlist " + playlist.id + " \"" + playlist.title + "\" by "
                    + playlist.author + ", " + playlist.category + ": " + playlist.description);
            for (Playlist.Track track : playlist.tracks) {
                System.out.println("  track " + track.file + " \"" + track.title + "\" " + track.type
                        + ": " + track.description);
            }
        }
    }

    private void printBroadcasts() {
        // The counter persists across calls, so only broadcasts added since the last print are
        // shown.
        for (; printed < host.broadcasts.size(); printed++) {
            Intent broadcast = host.broadcasts.get(printed);
            StringBuilder line = new StringBuilder("broadcast " + broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Each key is cut to the text after its last dot, so
                    // "com.garvevik.hyena.extra.FILENAME" prints as FILENAME.
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
            }
            System.out.println(line);
        }
    }
}
