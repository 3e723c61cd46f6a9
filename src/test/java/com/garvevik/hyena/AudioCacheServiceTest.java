/*
 * Runs AudioCacheService end to end under Robolectric against a local HTTP server, with AppHost
 * delivering every started service and recording every local broadcast. setUp fills the audio
 * body, starts the server, clears the service's static map registry and starts the service once.
 * Each test then starts intents or calls the service directly, and checks the items, files and
 * broadcasts that result. The server logs each request with its Accept header, so tests can count
 * fetches.
 */
package com.garvevik.hyena;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefixes of the service's broadcast actions and of all intent extras.
     */
    private static final String CACHE = "com.garvevik.hyena.AudioCache.broadcast.";
    private static final String EXTRA = "com.garvevik.hyena.extra.";
    /**
     * 150000 bytes is more than twice the downloader's 65536-byte buffer, so one download takes at
     * least three reads and three PROGRESS broadcasts.
     */
    private static final byte[] AUDIO = new byte[150_000];

    /**
     * The server's handler thread adds while the test thread reads, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AppHost host;
    private Application app;
    private AudioCacheService service;

    /** Serves *.mp3 as audio, *.html as a page, and nothing else. */
    @Before
    public void setUp() throws Exception {
        // Byte i holds i*31 cut to a byte, so the body varies and a lost or misplaced chunk fails
        // the byte comparison.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        // Port 0 makes the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Only .mp3 and .html get 200; anything else, such as missing.mp4, gets 404 with the
            // HTML body and type.
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // cacheMaps is static and outlives one test in the same JVM, so it is cleared before each
        // test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // A new host also resets LocalBroadcastManager, so the receivers of earlier tests get
        // nothing.
        host = new AppHost();
        app = host.app;
        // START goes through AppHost, which creates the instance that host.service then returns.
        start(action("START"));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent action(String name) {
        // An explicit intent to AudioCacheService, with the action name under its action prefix.
        return new Intent("com.garvevik.hyena.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /**
     * All intents are started before run, so AppHost hands each service its intents as one batch.
     */
    private void start(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.run();
    }

    private void download(String url) throws Exception {
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    }

    private Intent last(String action) {
        // The latest broadcast with this action, or null when none came.
        List<Intent> received = host.received(action);
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    @Test
    public void startAndBindGiveTheServiceWithItsChannel() {
        // Binding returns the instance that START created, and after START the audio_cache channel
        // used by the saver's and updater's notifications exists.
        ServiceBinder<?> binder = (ServiceBinder<?>) host.bind(AudioCacheService.class);
        assertSame(service, binder.getService());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadFetchesIntoTheCacheAndSavesTheMap() throws Exception {
        // Names the map file that the SAVED check below expects back.
        service.switchCache("current.map", false);
        Intent play = new Intent("com.garvevik.hyena.test.PLAY");
        String url = url("track.mp3");
        // AUTOPLAY comes with an immutable broadcast PendingIntent; its PLAY action must be the
        // first broadcast the app sends outside LocalBroadcastManager.
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));

        assertEquals("/track.mp3 audio/*", requests.get(0));
        File file = new File(service.getItemPath(url));
        // The file sits directly in the cache directory and holds exactly the served bytes.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // A finished download is kept, so eviction skips it.
        assertTrue(item.keep);
        assertNotNull(last(CACHE + "DOWNLOADING"));
        assertEquals(file.getPath(), last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("DOWNLOADED", last(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // The last PROGRESS total equals the body length, so every byte read was counted.
        assertEquals(AUDIO.length, last("com.garvevik.hyena.FileDownloader.broadcast.PROGRESS")
                .getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(play.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("current.map", last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Read back from the file rather than the live map, so this checks what was written.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.readFile(app, "current.map").getItem(url).status);
        // The service has left the foreground once its work is done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsAreReported() throws Exception {
        download(url("missing.mp4"));
        // missing.mp4 gets 404, so FILE in the ERROR broadcast carries the downloader's HTTP
        // message, and the item ends in ERROR.
        assertTrue(last(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains("HTTP 404"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("missing.mp4")).status);

        download(url("page.html"));
        // page.html comes as text/html and is refused by type, and no file remains at the item's
        // path.
        assertTrue(last(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(service.getItemPath(url("page.html"))).exists());
    }

    @Test
    public void alreadyCachedDownloadStartsNothingAndLeavesTheCountAlone() throws Exception {
        service.switchCache("current.map", false);
        download(url("one.mp3"));
        // The repeat of a cached URL makes no request and sends ALREADY_IN_CACHE with the URL.
        download(url("one.mp3"));
        assertEquals(url("one.mp3"), last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, requests.size());

        download(url("two.mp3"));
        // Only the two real downloads led to a SAVED; the repeat saved nothing.
        assertEquals(2, host.received(CACHE + "SAVED").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String url = url("gone.mp3");
        download(url);
        String path = service.getItemPath(url);
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));

        // DELETE removes the file, reports its path in TO_PATH and resets the item to READY and
        // unkept.
        assertFalse(new File(path).exists());
        assertEquals(path, last(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
        assertFalse(service.getCacheItem(url).keep);

        service.setItemKeep(url, true);
        // Deleting the now file-less item again returns true and clears keep, yet the DELETED
        // count stays at one.
        assertTrue(service.deleteCache(url));
        host.run();
        assertFalse(service.getCacheItem(url).keep);
        assertEquals(1, host.received(CACHE + "DELETED").size());
    }

    @Test
    public void savedMapLoadsAgainAndALoadWaitsForTheSave() throws Exception {
        service.switchCache("saved.map", false);
        // Runs any work the switch started before the item is set.
        host.run();
        // Creates the item with size 7, which must survive the save and load below.
        service.setItemStateWithSize("http://a/x.mp3", 7, CacheItem.Status.DOWNLOADED);
        start(action("SAVE_CACHE"));
        assertEquals("saved.map", last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A change made after the saver wrote, but before its SAVED arrived, is saved later.
        service.onStartCommand(action("SAVE_CACHE"), 0, 100);
        // Runs a saver by hand outside AppHost, so the file is written while the service has not
        // yet had the SAVED broadcast.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        // A short pause, so the change below comes after the write in time.
        Thread.sleep(5);
        service.setItemState("http://a/x.mp3", CacheItem.Status.QUEUED);
        start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // The file holds QUEUED, so the ONLY_IF_CHANGED save still wrote.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFile(app, "saved.map").getItem("http://a/x.mp3").status);

        AudioCacheService.registerCache("saved.map", null);
        service.setItemState("http://a/x.mp3", CacheItem.Status.ERROR);
        service.onStartCommand(action("SAVE_CACHE"), 0, 101);
        // Sent right after SAVE_CACHE for the same file, while no map is registered under it.
        service.onStartCommand(action("LOAD_CACHE"), 0, 102);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Only the saver starts at once, so the load is held until the save finishes; the loaded
        // map then shows the ERROR state and size 7 that the save wrote.
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        host.run();
        assertEquals("saved.map", last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("http://a/x.mp3").status);
        assertEquals(7, service.getCacheItem("http://a/x.mp3").size);

        int errors = host.received(CACHE + "ERROR").size();
        // A file that does not exist adds exactly one ERROR broadcast.
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent.map"));
        assertEquals(errors + 1, host.received(CACHE + "ERROR").size());
    }

    @Test
    public void mergeTakesAnOldFilesItemsAndDeletesIt() throws Exception {
        try (OutputStream out = app.openFileOutput("old.map", Context.MODE_PRIVATE)) {
            // One line in readFile's format: key, path, size, keep and status, separated by tabs.
            out.write("http://a/old.mp3\t/x/old.mp3\t3\ttrue\tDOWNLOADED\n".getBytes(StandardCharsets.UTF_8));
        }
        service.switchCache("current.map", false);
        service.setItemState("http://a/new.mp3", CacheItem.Status.READY);
        // The loader is started directly with MERGE_AND_DELETE, which its LOADED broadcast passes
        // back to the service.
        start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.map")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("old.map", last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // After the merge, the old item has joined the current map beside the existing one.
        assertEquals("/x/old.mp3", service.getItemPath("http://a/old.mp3"));
        assertTrue(service.isItemCached("http://a/new.mp3"));
        // old.map is deleted, the service then treats it as not found, and no map stays registered
        // under its name.
        assertFalse(app.getFileStreamPath("old.map").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old.map"));
        assertNull(AudioCacheService.getCache("old.map"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCache("first.map", false);
        host.run();
        String url = url("late.mp3");
        // Queued while first.map is current; the switch below happens before run delivers the
        // download.
        assertTrue(service.download(url));
        service.switchCache("second.map", false);
        host.run();

        assertEquals(url, last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The result is in first.map's file, kept and DOWNLOADED with its file present, while the
        // current map has no item for the URL.
        CacheItem recorded = AudioCacheMap.readFile(app, "first.map").getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.status);
        assertTrue(recorded.keep);
        assertTrue(new File(recorded.path).exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void itemsAreQueriedAndSetThroughTheBinder() throws Exception {
        // The binder hands back the same service object.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) host.bind(AudioCacheService.class)).getService();
        List<String> changes = new ArrayList<>();
        // Records each change as "key STATUS", in order.
        bound.setStatusListener((key, status) -> changes.add(key + " " + status));
        bound.setItemStateWithSize("http://a/b.mp3", 42, CacheItem.Status.QUEUED);
        // Size changes fire nothing, so only the QUEUED set here and the CANCELLED from SET_ITEM
        // are recorded.
        bound.setItemSize("http://a/b.mp3", 43);
        start(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "http://a/b.mp3").putExtra(EXTRA + "STATUS", "CANCELLED"));

        assertEquals(List.of("http://a/b.mp3 QUEUED", "http://a/b.mp3 CANCELLED"), changes);
        // The later size, 43, replaced 42.
        assertEquals(43, bound.getCacheItem("http://a/b.mp3").size);
        assertTrue(bound.isItemCached("http://a/b.mp3"));
        // An item made by setters has no path, so it has no file.
        assertFalse(bound.hasItemFile("http://a/b.mp3"));
        // An unknown key yields the empty item's status, READY.
        assertEquals(CacheItem.empty().status, bound.getCacheItem("http://a/unknown.mp3").status);

        download(url("c.mp3"));
        assertTrue(bound.hasItemFile(url("c.mp3")));
        // The file name is the last component of the item's path.
        assertEquals(new File(bound.getItemPath(url("c.mp3"))).getName(), bound.getItemFileName(url("c.mp3")));
    }

    @Test
    public void oneItemTooManyEvictsTheOldestUnkeptItem() throws Exception {
        // Setting keep on an unknown key creates a kept item, which eviction skips.
        service.setItemKeep("http://a/kept.mp3", true);
        String url = url("old.mp3");
        download(url);
        String path = service.getItemPath(url);
        // Unkept again, the downloaded item is the oldest item that eviction may take.
        service.setItemKeep(url, false);
        // The kept item, the download and size minus 2 more items fill the map exactly to the
        // default size.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 2; i++) {
            service.setItemState("http://a/" + i + ".mp3", CacheItem.Status.READY);
        }
        // At exactly the default size, nothing is evicted yet.
        assertTrue(service.isItemCached(url));
        // One more item goes over the size: the older kept item is skipped, so old.mp3 is evicted
        // and its file deleted.
        service.setItemState("http://a/last.mp3", CacheItem.Status.READY);
        // Lets the deletion's broadcast reach the recorder.
        host.run();

        assertFalse(service.isItemCached(url));
        assertTrue(service.isItemCached("http://a/kept.mp3"));
        assertFalse(new File(path).exists());
        assertEquals(url, last(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
