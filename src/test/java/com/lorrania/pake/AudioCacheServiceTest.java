/*
 * End-to-end tests of the audio cache service, driven through AudioCacheHost. Each test gets its
 * own local HttpServer on a free loopback port, which serves generated bytes with a 404 for paths
 * under /missing and an HTML type for .html paths, plus a freshly created and bound service. Tests
 * act through the binder API, commands or direct service calls and then call settle until all work
 * is done. They then check the recorded broadcasts, item states, files on disk and foreground
 * state.
 */
package com.lorrania.pake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final AudioCacheHost host = new AudioCacheHost();
    private HttpServer server;
    /**
     * Scheme, loopback host and chosen port with no trailing slash; appending a path that starts
     * with a slash gives the item's key.
     */
    private String base;

    /** The bytes served for a path: the path repeated, about 20 kB, so that they arrive in parts. */
    private static byte[] served(String path) {
        // /first.mp3 has 10 characters and is repeated 2000 times, giving 20000 bytes; /second.ogg
        // has 11 and is repeated 1818 times, giving 19998 bytes.
        return path.repeat(20000 / path.length()).getBytes();
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below through getAddress.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        this.host.create();
    }

    @After
    public void tearDown() {
        this.host.destroy();
        this.server.stop(0);
    }

    private List<String> broadcasts(String name) {
        List<String> lines = new ArrayList<>();
        for (Intent intent : this.host.broadcasts) {
            // The dot matters: without it, LOADED would also match DOWNLOADED.
            if (intent.getAction().endsWith("." + name)) {
                lines.add(AudioCacheHost.describe(intent));
            }
        }
        return lines;
    }

    private String download(String path) throws InterruptedException {
        this.host.command("DOWNLOAD", "FROM_URI", this.base + path);
        // Returns the full URL, which is the item's key in the cache.
        return this.base + path;
    }

    @Test
    public void startAndSetItemAreAcceptedAndChangeNothing() throws Exception {
        // 2 is Service.START_NOT_STICKY; both actions are accepted and leave broadcasts and
        // foreground state untouched.
        assertEquals(2, this.host.command("START", null, null));
        assertEquals(2, this.host.command("SET_ITEM", null, null));
        NotificationManager manager = (NotificationManager) this.host.service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is expected to have created the audio_cache channel that
        // WorkerService.startForeground posts to.
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
        assertTrue(this.host.broadcasts.isEmpty());
        assertFalse(this.host.isForeground());
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndSavesTheCurrentFile() throws Exception {
        // Makes two.json the current file, so the downloads below are recorded and saved there.
        this.host.service.setCurrentFile("two.json", false);
        this.host.settle();
        final List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.lorrania.pake.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        final NotificationManager manager = (NotificationManager) this.host.service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes a snapshot of the download notification on each FileDownloader PROGRESS broadcast,
        // as title, text and progress value.
        LocalBroadcastManager.getInstance(this.host.service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                shown.add(shadowOf(notification).getContentTitle() + " " + shadowOf(notification).getContentText()
                        + " " + notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progress);

        String first = this.base + "/first.mp3";
        // One key goes through downloadDefault and the other through the DOWNLOAD command, so both
        // entry points are covered.
        assertTrue(this.host.api.downloadDefault(first));
        String second = download("/second.ogg");

        for (String key : new String[]{first, second}) {
            String path = this.host.api.getFilePath(key);
            // The stored file name keeps the URL's extension, .mp3 or .ogg.
            assertTrue(path.endsWith(key.substring(key.lastIndexOf('.'))));
            // The bytes on disk must be exactly what the server sent for that path.
            assertArrayEquals(served(key.substring(this.base.length())), Files.readAllBytes(new File(path).toPath()));
            assertTrue(this.host.api.hasFile(key));
            assertEquals(CacheItem.Status.DOWNLOADED, this.host.api.getItem(key).status);
            // The cache service's DOWNLOADING and DOWNLOADED broadcasts carry the URL and the
            // item's file path.
            assertTrue(broadcasts("DOWNLOADING").contains("DOWNLOADING FROM_URI=" + key + " TO_PATH=" + path));
            assertTrue(broadcasts("DOWNLOADED").contains("DOWNLOADED FROM_URI=" + key + " TO_PATH=" + path));
        }
        List<String> statuses = broadcasts("STATUS_CHANGE");
        // For the second key the status must go from QUEUED to DOWNLOADING and then to DOWNLOADED.
        assertTrue(statuses.indexOf("STATUS_CHANGE FILE=" + second + " STATUS=QUEUED")
                < statuses.indexOf("STATUS_CHANGE FILE=" + second + " STATUS=DOWNLOADING"));
        assertTrue(statuses.indexOf("STATUS_CHANGE FILE=" + second + " STATUS=DOWNLOADING")
                < statuses.indexOf("STATUS_CHANGE FILE=" + second + " STATUS=DOWNLOADED"));
        File firstFile = new File(this.host.api.getFilePath(first));
        // Some progress notification showed the file's full size, 20000 for /first.mp3.
        assertTrue(shown.contains("Downloading audio " + firstFile.getName() + " " + firstFile.length()));
        // With all work finished, the service must have left the foreground.
        assertFalse(this.host.isForeground());
        assertTrue(broadcasts("SAVED").contains("SAVED FILENAME=two.json"));
        // A separate map with room for 1024 items reads the saved file back to check that both
        // items were recorded as downloaded.
        AudioCacheMap saved = new AudioCacheMap(1024, null);
        saved.load(this.host.service, "two.json");
        assertTrue(saved.isDownloaded(first) && saved.isDownloaded(second));

        this.host.broadcasts.clear();
        // A key that is already downloaded gets ALREADY_IN_CACHE with its existing path, and no
        // new download starts.
        download("/second.ogg");
        assertEquals(List.of("ALREADY_IN_CACHE FROM_URI=" + second + " TO_PATH=" + this.host.api.getFilePath(second)),
                broadcasts("ALREADY_IN_CACHE"));
        assertTrue(broadcasts("DOWNLOADING").isEmpty());
        assertFalse(this.host.isForeground());

        String before = this.host.api.getFilePath(second);
        // OVERWRITE forces a new download of the same key; the command is sent directly, so the
        // host's start counter is not used.
        this.host.service.onStartCommand(new Intent("com.lorrania.pake.AudioCache.action.DOWNLOAD")
                .putExtras(AudioCacheHost.extras("FROM_URI", second, "OVERWRITE", true)), 0, 99);
        this.host.settle();
        // Broadcasts were cleared before the repeat, so exactly one DOWNLOADED means only the
        // forced download finished.
        assertEquals(1, broadcasts("DOWNLOADED").size());
        // The forced download gets a new file name, so the path changes and the new file exists.
        assertNotEquals(before, this.host.api.getFilePath(second));
        assertTrue(new File(this.host.api.getFilePath(second)).exists());
    }

    @Test
    public void downloadErrorsLeaveNoFile() throws Exception {
        // The HTML type must be refused, with status ERROR and a single ERROR broadcast whose
        // message is FileDownloader's and includes the full type.
        String page = download("/page.html");
        assertEquals(CacheItem.Status.ERROR, this.host.api.getItem(page).status);
        assertEquals(List.of("ERROR FILE=" + page + " ERROR_MESSAGE=Unacceptable content type text/html; charset=utf-8"), broadcasts("ERROR"));
        // FileDownloader deletes its target on failure, so no file is left at the item's path.
        assertFalse(new File(this.host.api.getFilePath(page)).exists());

        this.host.broadcasts.clear();
        String missing = download("/missing.mp3");
        assertEquals(CacheItem.Status.ERROR, this.host.api.getItem(missing).status);
        // The message follows FileDownloader's format for the 404 this server sends.
        assertEquals(List.of("ERROR FILE=" + missing + " ERROR_MESSAGE=HTTP 404 Not Found"), broadcasts("ERROR"));
        assertFalse(this.host.api.hasFile(missing));
        assertFalse(this.host.isForeground());

        // An empty key is refused outright.
        assertFalse(this.host.api.downloadDefault(""));
        // With storage reported as removed, downloadDefault returns false and no service start is
        // queued at all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(this.host.api.downloadDefault(this.base + "/unmounted.mp3"));
        assertNull(shadowOf(this.host.service.getApplication()).peekNextStartedService());
        assertFalse(this.host.isForeground());
    }

    @Test
    public void autoplaySendsThePendingIntentOnceDownloaded() throws Exception {
        // An immutable broadcast PendingIntent stands in for the player; the download is started
        // with AUTOPLAY so that it is sent once the file is there.
        PendingIntent play = PendingIntent.getBroadcast(this.host.service, 0, new Intent("com.lorrania.pake.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        this.host.service.onStartCommand(new Intent("com.lorrania.pake.AudioCache.action.DOWNLOAD").putExtras(
                AudioCacheHost.extras("FROM_URI", this.base + "/play.mp3", "AUTOPLAY", true, "AUTOPLAY_INTENT", play)), 0, 1);
        this.host.settle();
        assertTrue(this.host.api.hasFile(this.base + "/play.mp3"));
        // getBroadcastIntents records Context broadcasts but not local ones, so the first entry is
        // the autoplay intent.
        assertEquals("com.lorrania.pake.test.PLAY", shadowOf(this.host.service.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String key = download("/delete.mp3");
        String path = this.host.api.getFilePath(key);
        // Deleting a downloaded item removes its file, broadcasts DELETED with its URL and former
        // path, and resets the item to READY without a file.
        this.host.command("DELETE", "FROM_URI", key);
        assertFalse(new File(path).exists());
        assertEquals(List.of("DELETED FROM_URI=" + key + " TO_PATH=" + path), broadcasts("DELETED"));
        assertFalse(this.host.api.hasFile(key));
        assertEquals(CacheItem.Status.READY, this.host.api.getItem(key).status);

        String gone = download("/gone.mp3");
        // The file is removed outside the cache first; the delete is still accepted and ends with
        // the item READY.
        assertTrue(new File(this.host.api.getFilePath(gone)).delete());
        assertTrue(this.host.api.deleteAudio(gone));
        this.host.settle();
        assertFalse(this.host.api.hasFile(gone));
        assertEquals(CacheItem.Status.READY, this.host.api.getItem(gone).status);
        // Broadcasts were not cleared after the first delete, so the one DELETED counted here is
        // that earlier one.
        assertEquals(1, broadcasts("DELETED").size());

        String late = download("/late.mp3");
        path = this.host.api.getFilePath(late);
        // The delete is started and the service destroyed before settle, so the file must still be
        // removed after the service is gone.
        assertTrue(this.host.api.deleteAudio(late));
        this.host.destroy();
        this.host.settle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteThatFailsReportsUnableToDelete() throws Exception {
        String key = this.base + "/busy.mp3";
        // The cache field is used directly to give the item a name without downloading. A
        // directory holding a file is made at its path, so File.delete fails there.
        this.host.service.cache.setFileName(key, "busy");
        File busy = new File(this.host.api.getFilePath(key));
        assertTrue(new File(busy, "inside").mkdirs());
        this.host.api.markDownloaded(key, true);
        assertTrue(this.host.api.deleteAudio(key));
        this.host.settle();
        // The failure is reported as an ERROR that names the path, and the item keeps its file.
        assertEquals(List.of("ERROR FILE=" + key + " ERROR_MESSAGE=Unable to delete file " + busy), broadcasts("ERROR"));
        assertTrue(this.host.api.hasFile(key));
    }

    @Test
    public void saveCacheWritesTheMapWhenAsked() throws Exception {
        // With ONLY_IF_CHANGED and nothing changed yet, no file is written.
        this.host.service.onStartCommand(new Intent("com.lorrania.pake.AudioCache.action.SAVE_CACHE")
                .putExtras(AudioCacheHost.extras("FILENAME", "five.json", "ONLY_IF_CHANGED", true)), 0, 1);
        this.host.settle();
        assertFalse(this.host.service.getFileStreamPath("five.json").exists());

        // One change followed by an unconditional save writes the file with the QUEUED item.
        this.host.api.setStatus("five-key", CacheItem.Status.QUEUED);
        this.host.command("SAVE_CACHE", "FILENAME", "five.json");
        assertEquals(List.of("SAVED FILENAME=five.json"), broadcasts("SAVED"));
        AudioCacheMap saved = new AudioCacheMap(1024, null);
        saved.load(this.host.service, "five.json");
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("five-key").status);

        // A change made while the saver runs is still unsaved when SAVED arrives.
        this.host.service.onStartCommand(new Intent("com.lorrania.pake.AudioCache.action.SAVE_CACHE")
                .putExtras(AudioCacheHost.extras("FILENAME", "five.json")), 0, 2);
        // The saver's work runs here, so that the change falls between its write and its SAVED.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        // Taking the queued saver intent off the started-services list keeps settle from starting
        // a second saver for it; onHandleIntent runs on the test thread.
        saver.onHandleIntent(shadowOf(this.host.service.getApplication()).getNextStartedService());
        SystemClock.sleep(1000);
        this.host.api.setStatus("five-late", CacheItem.Status.READY);
        this.host.settle();
        // This ONLY_IF_CHANGED save must still write, since five-late was added after the last
        // write, and the reloaded file shows it.
        this.host.service.onStartCommand(new Intent("com.lorrania.pake.AudioCache.action.SAVE_CACHE")
                .putExtras(AudioCacheHost.extras("FILENAME", "five.json", "ONLY_IF_CHANGED", true)), 0, 3);
        this.host.settle();
        saved.load(this.host.service, "five.json");
        assertTrue(saved.containsKey("five-late"));
    }

    @Test
    public void setCurrentFileAndLoadCacheAnswerFromTheFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        // A saved file holding one DOWNLOADED item is made current, which must load it and report
        // LOADED.
        map.setStatus("six-key", CacheItem.Status.DOWNLOADED);
        map.save(this.host.service, "six.json");
        this.host.service.setCurrentFile("six.json", false);
        this.host.settle();
        assertEquals(List.of("LOADED FILENAME=six.json"), broadcasts("LOADED"));
        assertTrue(this.host.api.isCached("six-key"));
        assertEquals(CacheItem.Status.DOWNLOADED, this.host.api.getItem("six-key").status);

        this.host.command("LOAD_CACHE", "FILENAME", "six-missing.json");
        // LOAD_CACHE for a file that does not exist gives an ERROR whose FILE extra is empty.
        assertEquals(List.of("ERROR FILE="), broadcasts("ERROR"));

        // A file loaded while not current can be loaded again once it is.
        map.save(this.host.service, "six-later.json");
        this.host.command("LOAD_CACHE", "FILENAME", "six-later.json");
        this.host.service.setCurrentFile("six-later.json", false);
        this.host.command("LOAD_CACHE", "FILENAME", "six-later.json");
        // The LOAD_CACHE sent before six-later.json became current gave no LOADED and the one
        // after did, so with six.json there are two.
        assertEquals(List.of("LOADED FILENAME=six.json", "LOADED FILENAME=six-later.json"), broadcasts("LOADED"));
    }

    @Test
    public void mergeAndDeleteJoinsAnOldFileToTheCurrentMap() throws Exception {
        this.host.api.setStatus("current-key", CacheItem.Status.READY);
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setStatus("old-key", CacheItem.Status.DOWNLOADED);
        old.save(this.host.service, "seven.json");
        for (String name : new String[]{"seven.json", "seven-missing.json"}) {
            // The loader is started directly with MERGE_AND_DELETE, once for an existing old file
            // and once for a file that never existed.
            this.host.service.startService(new Intent(this.host.service, AudioCacheLoader.class)
                    .putExtras(AudioCacheHost.extras("FILENAME", name, "MERGE_AND_DELETE", true)));
            this.host.settle();
            // wasNotFound is expected to answer true for both names afterwards.
            assertTrue(AudioCacheService.wasNotFound(this.host.service, name));
        }
        assertTrue(this.host.api.isCached("current-key"));
        // The old file's item joins the current map and the current item stays, the old file is
        // deleted, and the missing file caused no ERROR.
        assertEquals(CacheItem.Status.DOWNLOADED, this.host.api.getItem("old-key").status);
        assertFalse(this.host.service.getFileStreamPath("seven.json").exists());
        assertEquals(List.of("LOADED FILENAME=seven.json"), broadcasts("LOADED"));
        assertTrue(broadcasts("ERROR").isEmpty());
    }

    @Test
    public void downloadThatEndsAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        this.host.service.setCurrentFile("eight-a.json", false);
        this.host.settle();
        String key = this.base + "/eight.mp3";
        // The download starts under eight-a.json, and the current file changes before it finishes.
        this.host.api.downloadDefault(key);
        this.host.service.setCurrentFile("eight-b.json", false);
        this.host.settle();
        assertTrue(broadcasts("DOWNLOADED").get(0).startsWith("DOWNLOADED FROM_URI=" + key + " TO_PATH="));
        // The key is not in the new current map, but eight-a.json records it as downloaded and its
        // file exists.
        assertFalse(this.host.api.isCached(key));
        AudioCacheMap recorded = new AudioCacheMap(1024, null);
        recorded.load(this.host.service, "eight-a.json");
        assertTrue(recorded.isDownloaded(key));
        assertTrue(new File(recorded.getFilePath(key)).exists());
        assertFalse(this.host.isForeground());
    }

    @Test
    public void binderAnswersForTheItemsAndBroadcastsEachChange() throws Exception {
        String key = "nine-key";
        this.host.api.setStatus(key, CacheItem.Status.QUEUED);
        this.host.api.setProgress2(key, 40);
        this.host.api.setProgressStatus(key, 60, CacheItem.Status.DOWNLOADING);
        this.host.api.markDownloaded(key, true);
        this.host.settle();
        // Each of the four setters broadcasts the item's status at that moment, so setProgress2
        // repeats QUEUED and markDownloaded repeats DOWNLOADING.
        assertEquals(List.of("STATUS_CHANGE FILE=nine-key STATUS=QUEUED", "STATUS_CHANGE FILE=nine-key STATUS=QUEUED",
                "STATUS_CHANGE FILE=nine-key STATUS=DOWNLOADING", "STATUS_CHANGE FILE=nine-key STATUS=DOWNLOADING"),
                broadcasts("STATUS_CHANGE"));
        assertEquals(60, this.host.api.getItem(key).progress);
        // markDownloaded alone makes hasFile true, although no file name was ever set.
        assertTrue(this.host.api.isCached(key) && this.host.api.hasFile(key));
        assertFalse(this.host.api.isCached("nine-other"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorrania.pake/audio").getPath(),
                this.host.api.getAudioCacheDir());
        assertEquals("", this.host.api.getFileName(key));

        AudioCacheService.registerCache("nine.json", this.host.service.cache);
        assertEquals(this.host.service.cache, AudioCacheService.getCache("nine.json"));
        // Registering null under a name leaves getCache answering null for it.
        AudioCacheService.registerCache("nine.json", null);
        assertNull(AudioCacheService.getCache("nine.json"));
    }

    @Test
    public void oneItemMoreThanTheLimitDropsTheLeastRecentlyUsed() throws Exception {
        // getFilePath reads the oldest key once, then the loop adds exactly the default size of
        // new keys. With a limit of N the map then holds N plus one items. The oldest key is still
        // the least recently used, so it alone is evicted, its file deleted and one DELETED sent.
        String oldest = download("/oldest.mp3");
        String path = this.host.api.getFilePath(oldest);
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            this.host.api.setStatus("ten-" + i, CacheItem.Status.READY);
        }
        this.host.settle();
        assertFalse(this.host.api.isCached(oldest));
        assertTrue(this.host.api.isCached("ten-0"));
        assertFalse(new File(path).exists());
        assertEquals(List.of("DELETED FROM_URI=" + oldest + " TO_PATH=" + path), broadcasts("DELETED"));
    }

    @Test
    public void mapRulesFreshNamesMergeOrderAndUnknownPaths() throws Exception {
        String key = this.base + "/fresh.mp3";
        // Two forced downloads of one key give two different names, both ending in .mp3.
        this.host.api.download(key, true, false, null);
        this.host.settle();
        String first = this.host.api.getFileName(key);
        this.host.api.download(key, true, false, null);
        this.host.settle();
        assertNotEquals(first, this.host.api.getFileName(key));
        assertTrue(first.endsWith(".mp3") && this.host.api.getFileName(key).endsWith(".mp3"));
        // A key never seen has no path, only the empty string.
        assertEquals("", this.host.api.getFilePath(this.base + "/unknown.mp3"));

        AudioCacheMap registered = new AudioCacheMap(1024, null);
        registered.setStatus("both", CacheItem.Status.ERROR);
        registered.setStatus("registered-only", CacheItem.Status.READY);
        AudioCacheService.registerCache("rules.json", registered);
        this.host.api.setStatus("both", CacheItem.Status.QUEUED);
        // rules.json is registered with ERROR for both. Making it current with true must keep the
        // current map's QUEUED for both and keep the items of both maps.
        this.host.service.setCurrentFile("rules.json", true);
        assertEquals(CacheItem.Status.QUEUED, this.host.api.getItem("both").status);
        assertTrue(this.host.api.isCached("registered-only") && this.host.api.isCached(key));
    }
}
