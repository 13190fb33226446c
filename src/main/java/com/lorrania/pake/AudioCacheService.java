/*
 * Keeps an in-memory map of audio items, keyed by source URI, for one named cache file, and runs
 * the background work around it. FileDownloader fetches the files, AudioCacheLoader and
 * AudioCacheSaver read and write the map's named file, and AudioCacheUpdater records downloads
 * that belong to a file other than the current one. Requests arrive as start-command actions or as
 * direct calls through the binder. Results come back as local broadcasts, which four inner
 * receivers turn into map updates and this service's own AudioCache broadcasts. Maps are shared by
 * name through a static registry, and a counter of started downloads keeps the service in the
 * foreground until the last one ends, when a changed map is saved.
 */
package com.lorrania.pake;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi over the current map; each accessor returns an empty result when the
 * map is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The map for currentFile. It is replaced by setCurrentFile and by a merge load, and set to
     * null in onDestroy.
     */
    AudioCacheMap cache;
    /**
     * Name of the cache file the map belongs to, where an empty string means none; SAVE_CACHE and
     * LOAD_CACHE fall back to it when their intent names no file.
     */
    String currentFile;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Downloads started by download() and not yet ended. Each end handler counts it down and
     * clamps it at zero, and at zero the handler saves the map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Change and save clocks in milliseconds: a save is needed while lastChangeTime is later than
     * lastSavedTime, and saveStartTime holds the start of the running save until the saver reports
     * it done.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private long saveStartTime;
    /**
     * Names of the load and save in progress, empty when idle; they drop repeated requests for the
     * same file and are matched against incoming result broadcasts.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * Keys of downloads in flight; the set is created lazily and set back to null when it empties.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * A file to load once the running save ends; empty means nothing is queued.
     */
    private String queuedFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * When non-null, receives every status change after the local broadcast has been sent.
     */
    private StatusListener externalListener;

    /**
     * Static registry of maps by cache file name, shared by every instance in the process and
     * created on first registration; as a ConcurrentHashMap it can be read and written from more
     * than one thread.
     */
    private static Map<String, AudioCacheMap> cacheByKey;

    /**
     * deleteCallback is already set here because field initializers run before the constructor
     * body; the status listener is attached only in onCreate.
     */
    public AudioCacheService() {
        this.currentFile = "";
        this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
    }

    /**
     * The number of items a map holds before it drops the least recently used one.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more started download; startForeground with the same notification id
     * replaces the shown notification rather than adding another.
     */
    private void showForeground(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty id is ignored, and a null map removes the entry, so registerCache(name,
     * null) unregisters a name.
     */
    public static void registerCache(String id, AudioCacheMap cacheMap) {
        if (id != null && id.length() > 0) {
            if (cacheByKey == null) {
                cacheByKey = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheByKey.put(id, cacheMap);
            } else {
                cacheByKey.remove(id);
            }
        }
    }

    /**
     * Reads the flag that markNotFound wrote for this name in private preferences; an empty name,
     * or a name never marked, gives false.
     */
    static boolean wasNotFound(Context ctx, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return prefs != null && prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Starts AudioCacheSaver for the given name and map, registering the map under the name first
     * so getCache(name) returns it. A request for the name already being saved is dropped.
     * savingFile and saveStartTime are set before the service starts so the SAVED result can be
     * matched and dated.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            saverIntent.putExtra("com.lorrania.pake.extra.FILENAME", fileName);
            this.savingFile = fileName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration has happened, or for a name
     * that is not registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheByKey != null) {
            return cacheByKey.get(filename);
        }
        return null;
    }

    /**
     * Sets the not-found flag for the name; apply writes the preference asynchronously, so the
     * method returns at once. Null or empty names are ignored.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves the current map under currentFile only when a change is newer than the start of the
     * last completed save.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(this.currentFile, this.cache);
        }
    }

    /**
     * Tells listeners that a requested key already has a file on disk, using the same extras as
     * DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrania.pake.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrania.pake.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorrania.pake.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private boolean isSaveNeeded() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Builds the notification once and reuses it. Later callers change its text and progress on
     * the shared builder, so each new download resets the text to empty. The channel id matches
     * the channel that onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * An ArraySet holds each key once, so a key added both at download start and on the
     * DOWNLOADING broadcast is still a single entry.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Attached to every map this service uses. Each status change stamps lastChangeTime, which
     * makes isSaveNeeded true, then rebroadcasts the status by its enum name with the key as FILE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorrania.pake.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.lorrania.pake.extra.STATUS", status.name());
            intent.putExtra("com.lorrania.pake.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Reports the map's deletion results: success as DELETED, and failure as ERROR with a message
     * naming the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(String key, String filePath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Saves the current map under the given name, which may differ from currentFile; startSaver
     * ignores null or empty names.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * This setter and the two after it forward to the current map and do nothing once the map is
     * null.
     */
    public final void setProgress2(String filename, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(filename, progress);
        }
    }

    public final void setProgressStatus(String filename, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(filename, progress, status);
        }
    }

    public final void setStatus(String filename, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(filename, status);
        }
    }

    /**
     * Announces a finished download, with the source key as FROM_URI and the file location as
     * TO_PATH.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrania.pake.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrania.pake.extra.FROM_URI", key);
        intent.putExtra("com.lorrania.pake.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes newFile the current cache file. If no map is registered under it, a fresh map is
     * created, registered and filled by an asynchronous load, so it starts empty. If one is
     * registered, it takes this service's listeners and, with merge set, absorbs the map in use.
     * Example: with current map A and map B registered under newFile and merge true,
     * B.mergeFrom(A) runs and the cache becomes B.
     */
    final void setCurrentFile(String newFile, boolean merge) {
        AudioCacheMap existing = getCache(newFile);
        if (existing == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
            this.cache.statusListener = this.statusListener;
            registerCache(newFile, this.cache);
            loadFile(newFile);
        }
        else {
            existing.deleteListener = this.deleteCallback;
            existing.statusListener = this.statusListener;
            if (merge && this.cache != null && existing != this.cache) {
                existing.mergeFrom(this.cache);
            }
            this.cache = existing;
        }
        this.currentFile = newFile;
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started.
     * Returns false for a missing map, an empty key, or when DownloadGate refuses. force skips the
     * on-disk check, so an existing file is downloaded again.
     */
    public final boolean download(String key, boolean force, boolean autoplay, PendingIntent autoplayCallback) {
        if (isPending(key)) {
            return true;
        }
        if (this.cache == null || key == null || key.length() <= 0) {
            return false;
        }
        // A downloaded flag whose file has vanished from disk falls through to a new download
        // instead of reporting READY.
        if (!force && this.cache.isDownloaded(key)) {
            String filePath = this.cache.getFilePath(key);
            if (new File(filePath).exists()) {
                this.cache.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, filePath);
                return true;
            }
        }
        if (!DownloadGate.isAvailable()) {
            return false;
        }
        // The foreground notification and the counter are raised only for a download that starts,
        // because only its end counts them down again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForeground(notification);
        // QUEUED is set before the downloader starts; the DOWNLOADING broadcast later moves the
        // status on.
        this.cache.setStatus(key, CacheItem.Status.QUEUED);
        // The target directory must exist before the downloader writes into it; mkdirs does
        // nothing when it already exists.
        new File(this.cache.getDirectory()).mkdirs();
        // The new file name is stored in the map before getFilePath is read, so TO_PATH below
        // points at the new location.
        String target = this.cache.createFileName(key);
        this.cache.setFileName(key, target);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.lorrania.pake.extra.FROM_URI", key);
        downloadIntent.putExtra("com.lorrania.pake.extra.TO_PATH", this.cache.getFilePath(key));
        downloadIntent.putExtra("com.lorrania.pake.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.lorrania.pake.extra.AUTOPLAY", autoplay);
        // The current file name at start time travels with the download and returns in every
        // downloader broadcast, where it decides whether the result belongs to the current map.
        downloadIntent.putExtra("com.lorrania.pake.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        downloadIntent.putExtra("com.lorrania.pake.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayCallback != null) {
            downloadIntent.putExtra("com.lorrania.pake.extra.AUTOPLAY_INTENT", autoplayCallback);
        }
        // OVERWRITE is always false here, whatever force was.
        downloadIntent.putExtra("com.lorrania.pake.extra.OVERWRITE", false);
        // Lists text/html as a response type the downloader must not accept.
        ArrayList<String> blocked = new ArrayList<>();
        blocked.add("text/html");
        downloadIntent.putStringArrayListExtra("com.lorrania.pake.extra.UNACCEPTABLE_MIME_TYPES", blocked);
        startService(downloadIntent);
        // The key is recorded as pending last, so a second call for the same key returns true at
        // once.
        addPendingDownload(key);
        return true;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getAudioCacheDir() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for the name unless it is null, empty or already loading.
     * loadingFile is set before the start so the loader's results can be matched. Loading the
     * queued file clears the queue.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.lorrania.pake.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            startService(loaderIntent);
            if (fileName.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    /**
     * Same extras as DOWNLOADED: FROM_URI is the key and TO_PATH is the removed file.
     */
    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrania.pake.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrania.pake.extra.FROM_URI", key);
        intent.putExtra("com.lorrania.pake.extra.TO_PATH", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets only the downloaded flag; the file on disk is not touched.
     */
    public final void markDownloaded(String key, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Generic error whose FILE is empty, so listeners cannot tie it to a key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorrania.pake.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrania.pake.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds the key that the message concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lorrania.pake.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrania.pake.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorrania.pake.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Plain download with no force, no autoplay and no callback.
     */
    public final boolean downloadDefault(String key) {
        return download(key, false, false, null);
    }

    /**
     * Deletes the key's file in the background and returns true when the key is marked downloaded
     * and DownloadGate allows it, false otherwise. A file already gone from disk is reset to not
     * downloaded and READY at once. An empty stored path still returns true, with nothing changed.
     */
    public final boolean deleteAudio(final String key) {
        if (this.cache == null || key == null || key.length() <= 0) {
            return false;
        }
        if (DownloadGate.isAvailable() && this.cache.isDownloaded(key)) {
            final String path = this.cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    final AudioCacheMap map = this.cache;
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                // The callback updates the map the deletion started on, which
                                // stays valid after the current file changes or the service ends.
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            }
                            else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    // The map changes only in the callback, once the task reports success; a
                    // failure leaves the key marked downloaded.
                    new FileDeleteTask(callback).execute(new String[]{path});
                }
                else {
                    this.cache.setDownloaded(key, false);
                    this.cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

    /**
     * True when the map has an entry for the key, whether or not its file is downloaded; hasFile
     * checks the downloaded flag instead.
     */
    public final boolean isCached(String key) {
        return this.cache != null && this.cache.containsKey(key);
    }

    public final boolean hasFile(String key) {
        return this.cache != null && this.cache.isDownloaded(key);
    }

    public final String getFilePath(String key) {
        return this.cache != null ? this.cache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return this.cache != null ? this.cache.getFileName(key) : "";
    }

    /**
     * Sent when a load result has been applied; FILENAME is the cache file that was loaded.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorrania.pake.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrania.pake.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled load or save of the named file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorrania.pake.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorrania.pake.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder around this service, through which clients call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 (API 26); on earlier versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so progress updates make no sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A map left by the constructor is kept; a null map or the shared EMPTY instance is
        // replaced with a fresh one, so the service writes to its own map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
        }
        // From here on, every status change of this map is stamped and rebroadcast.
        this.cache.statusListener = this.statusListener;
        // Each receiver is registered once, guarded by its field, and listens only for the actions
        // of its own background service.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrania.pake.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorrania.pake.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorrania.pake.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorrania.pake.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorrania.pake.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrania.pake.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorrania.pake.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorrania.pake.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            // Right after registration no earlier save or load result can be matched, so the
            // in-progress names start empty.
            this.savingFile = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrania.pake.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorrania.pake.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorrania.pake.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorrania.pake.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFile = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrania.pake.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorrania.pake.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorrania.pake.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result arrives while the service is being torn down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run while cache is still set, because startSaver needs the map and registers it for
        // the saver.
        saveIfChanged();
        // The map stays in the static registry after this, so its listeners are detached to stop
        // it calling back into the destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Always returns START_NOT_STICKY.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond starting the service, and
        // unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.lorrania.pake.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.lorrania.pake.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            // With ONLY_IF_CHANGED false the map is saved unconditionally; with it true, only when
            // a change is newer than the last save start.
            if (!intent.getBooleanExtra("com.lorrania.pake.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveFile(fileName);
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.lorrania.pake.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores an empty name or one that is already
            // loading.
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            loadFile(fileName);
            return START_NOT_STICKY;
        }
        if (action.equals("com.lorrania.pake.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.lorrania.pake.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.lorrania.pake.extra.FROM_URI");
            // OVERWRITE is passed on as force, so it skips the already-on-disk check.
            boolean overwrite = intent.getBooleanExtra("com.lorrania.pake.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorrania.pake.extra.AUTOPLAY", false);
            PendingIntent callback = intent.getParcelableExtra("com.lorrania.pake.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, callback);
            return START_NOT_STICKY;
        }
        if (action.equals("com.lorrania.pake.AudioCache.action.DELETE")) {
            deleteAudio(intent.getStringExtra("com.lorrania.pake.extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded into another cache file. Each
     * result for a pending key removes it and counts down the download counter, and the last one
     * saves and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrania.pake.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorrania.pake.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String filePath = intent.getStringExtra("com.lorrania.pake.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.lorrania.pake.extra.AUTOPLAY", false);
                // Autoplay fires before the bookkeeping; a callback already cancelled by its
                // sender is skipped silently.
                if (autoplay) {
                    PendingIntent callback = intent.getParcelableExtra("com.lorrania.pake.extra.AUTOPLAY_INTENT");
                    if (callback != null) {
                        try {
                            callback.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // A key that is not pending here still gets its DOWNLOADED broadcast but leaves
                // the counter alone, since only download() raises it.
                if (AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        // Dropping the empty set to null keeps isPending a plain null check when
                        // idle.
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, filePath);
                    AudioCacheService.this.activeDownloads--;
                    // The counter is clamped at zero, so an extra end never makes it negative. At
                    // zero a changed map is saved, and stopForeground(true) also removes the
                    // notification.
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, filePath);
                return;
            }
            // A cancel or error from the updater ends a pending download without sending a
            // broadcast of its own.
            if ("com.lorrania.pake.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lorrania.pake.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.lorrania.pake.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorrania.pake.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result applies when its AUDIO_CACHE_FILENAME equals the
     * current file or its key is already in the current map. download() stamped that name at
     * start, so after setCurrentFile switches files, older downloads match only by key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String audioFile = intent.getStringExtra("com.lorrania.pake.extra.AUDIO_CACHE_FILENAME");
            // isCurrentFile is false when the broadcast carries no cache file name.
            boolean isCurrentFile = audioFile != null && audioFile.equals(AudioCacheService.this.currentFile);

            if ("com.lorrania.pake.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.lorrania.pake.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.containsKey(key))) {
                    String filePath = intent.getStringExtra("com.lorrania.pake.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding the key again leaves a single entry; a key that download() never
                    // recorded becomes pending here, so its end counts down the counter.
                    AudioCacheService.this.addPendingDownload(key);
                    Intent i = new Intent();
                    i.setAction("com.lorrania.pake.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.lorrania.pake.extra.FROM_URI", key);
                    i.putExtra("com.lorrania.pake.extra.TO_PATH", filePath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(i);
                }
            }

            if ("com.lorrania.pake.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrania.pake.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.containsKey(fromUri)) {
                        String filePath = intent.getStringExtra("com.lorrania.pake.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean shouldAutoplay = intent.getBooleanExtra("com.lorrania.pake.extra.AUTOPLAY", false);
                        if (shouldAutoplay) {
                            PendingIntent callback = intent.getParcelableExtra("com.lorrania.pake.extra.AUTOPLAY_INTENT");
                            if (callback != null) {
                                try {
                                    callback.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Whether to count down is decided before the key leaves the pending set,
                        // since removing it first would make isPending false.
                        boolean countsDown = isCurrentFile || AudioCacheService.this.isPending(fromUri);
                        // The key leaves the pending set even when it does not count down.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, filePath);
                        if (countsDown) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.lorrania.pake.extra.TO_PATH");
                        // Forwarding needs both the cache file name and the saved path; without
                        // them the result is not recorded for that file. A key in the current map
                        // but stamped with another file passes both this branch and the one above.
                        if (audioFile != null && !audioFile.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            // The updater gets every downloader extra plus the cache file name,
                            // KEY and PATH. These are the names AudioCacheUpdaterReceiver reads
                            // back, along with AUTOPLAY and AUTOPLAY_INTENT.
                            Intent i = new Intent("com.lorrania.pake.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.lorrania.pake.extra.AUDIO_CACHE_FILENAME", audioFile);
                            i.putExtra("com.lorrania.pake.extra.KEY", fromUri);
                            i.putExtra("com.lorrania.pake.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }
            if ("com.lorrania.pake.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrania.pake.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.containsKey(fromUri))) {
                    long progress = intent.getLongExtra("com.lorrania.pake.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.lorrania.pake.extra.TOTAL_BYTES", 0L);
                    // The notification shows only the last path segment. For TO_PATH
                    // /data/audio/track.mp3, lastIndexOf('/') is 11, giving track.mp3; a path with
                    // neither separator is shown whole.
                    String fileName = "";
                    String filePath = intent.getStringExtra("com.lorrania.pake.extra.TO_PATH");
                    if (filePath != null) {
                        fileName = filePath;
                        int pos = filePath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filePath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = filePath.substring(pos + 1);
                        }
                    }
                    // Byte counts are narrowed to int for setProgress. With both byte extras
                    // missing, max and progress are 0, and setProgress(0, 0, false) shows no
                    // progress bar.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification
                    // instead of adding one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    return;
                }
                return;
            }
            if ("com.lorrania.pake.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrania.pake.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.containsKey(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Only a download of the current file or of a pending key counts down; any
                    // other key just gets the CANCELLED status.
                    if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.lorrania.pake.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorrania.pake.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.containsKey(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // The downloader's error message is forwarded in ERROR_MESSAGE, with the key in
                    // FILE. When it is missing or empty, the generic error with an empty FILE is
                    // sent instead.
                    String errorMessage = intent.getStringExtra("com.lorrania.pake.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Counting down follows the same rule as for a cancellation.
                    if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load applies only to the current file. A load with
     * MERGE_AND_DELETE folds the loaded map into the current one and removes the loaded file.
     * Failures are reported only for plain loads of the name in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrania.pake.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioFile = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
                if (audioFile != null && audioFile.length() > 0) {
                    // The load of this name has ended, whichever branch below takes it.
                    if (audioFile.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.loadingFile = "";
                    }
                    boolean merge = intent.getBooleanExtra("com.lorrania.pake.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache into the current one, then delete its file.
                        AudioCacheMap sourceCache = null;
                        // Merging the current file into itself is skipped: sourceCache stays null
                        // and nothing else happens.
                        if (!audioFile.equals(AudioCacheService.this.currentFile)) {
                            sourceCache = getCache(audioFile);
                        }
                        if (sourceCache != null) {
                            sourceCache.deleteListener = AudioCacheService.this.deleteCallback;
                            sourceCache.statusListener = AudioCacheService.this.statusListener;
                            // The map in use is merged into the loaded map, which then replaces it
                            // and is registered under currentFile, so the current name now maps to
                            // the combined entries.
                            if (sourceCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                sourceCache.mergeFrom(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = sourceCache;
                            registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the file is deleted in the background only if it exists.
                            File sourceFile = AudioCacheService.this.getFileStreamPath(audioFile);
                            final String sourcePath = sourceFile.getAbsolutePath();
                            if (sourceFile.exists()) {
                                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        // The result is ignored.
                                    }
                                };
                                new FileDeleteTask(callback).execute(new String[]{sourcePath});
                            }
                            // Once the name is marked not found and unregistered, wasNotFound
                            // reports it and getCache no longer returns the merged map under the
                            // old name.
                            markNotFound(AudioCacheService.this, audioFile);
                            if (cacheByKey != null) {
                                cacheByKey.remove(audioFile);
                            }
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under currentFile.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(audioFile);
                            return;
                        }
                        return;
                    }
                    // A plain load for a file that is no longer current is dropped. For the
                    // current file, setCurrentFile picks up the map registered under the name and
                    // merges the map in use into it. If no map is registered, it creates an empty
                    // one and starts another load, since loadingFile was cleared above.
                    if (audioFile.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.setCurrentFile(audioFile, true);
                        if (audioFile.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(audioFile);
                        AudioCacheService.this.loadingFile = "";
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.lorrania.pake.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioFile = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
                // A cancel counts only for the name that is being loaded.
                if (audioFile != null && audioFile.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(audioFile);
                    AudioCacheService.this.loadingFile = "";
                    return;
                }
                return;
            }
            if ("com.lorrania.pake.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioFile = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lorrania.pake.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only remembered as not found; no error is
                // broadcast and loadingFile is not cleared here.
                if (merge) {
                    markNotFound(AudioCacheService.this, audioFile);
                    return;
                } else if (audioFile != null && audioFile.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                    return;
                } else {
                    return;
                }
            }
            if ("com.lorrania.pake.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioFile = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lorrania.pake.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported.
                if (!merge && audioFile != null && audioFile.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFile and ignores those for other
     * names. Each matched result clears savingFile and then starts loading a queued file, if there
     * is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrania.pake.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
                // Only results for the file being saved count. lastSavedTime is the time the save
                // started, so a change made while the saver ran still counts as unsaved.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // Example: a change at 100 ms, a save started at 150, then another change at
                    // 160; on SAVED, lastSavedTime becomes 150, and 160 > 150 keeps isSaveNeeded
                    // true.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorrania.pake.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.lorrania.pake.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFile = "";
                    // loadFile clears queuedFile itself when the name matches, and the next line
                    // clears it in any case.
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.lorrania.pake.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
                // A cancelled save leaves lastSavedTime unchanged, so the change stays unsaved and
                // the next saveIfChanged tries again.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.lorrania.pake.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lorrania.pake.extra.FILENAME");
                // A failed save is reported as the generic error and, like a cancel, leaves the
                // change unsaved.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }
}
