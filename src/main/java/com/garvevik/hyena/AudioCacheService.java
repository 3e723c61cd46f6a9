/*
 * Keeps an in-memory audio cache map for one named cache file and coordinates separate downloader,
 * saver, loader and updater services through local broadcasts. Requests arrive as start intents or
 * as calls through the binder. queueDownload starts the downloader and enters the foreground. The
 * receivers then update item status, rebroadcast results under AudioCache actions, and leave the
 * foreground once the pending-download count falls to zero. Saves and loads are tracked by file
 * name so that only replies for the request in flight are acted on, and a load of a file being
 * saved waits until that save ends. A static registry maps file names to map instances, and change
 * and save timestamps decide when a save is needed.
 */
package com.garvevik.hyena;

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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {
	/**
	 * Registry of cache maps by file name, shared by all instances of the service. It stays null
	 * until the first registerCache call and is a ConcurrentHashMap, so receivers and callers can
	 * read it without extra locking.
	 */
	private static Map<String , AudioCacheMap> cacheMaps = null;
	android.support.v4.content.LocalBroadcastManager localBroadcaster;
	/**
	 * Name of the cache file the live cacheMap belongs to. It is empty until switchCache sets it.
	 * Downloads are tagged with it, so a later broadcast can be matched back to the current file.
	 */
	String currentFileName = "";
	/**
	 * Load that was asked for while the same file was being saved; the saver receiver starts it
	 * once that save ends.
	 */
	private String queuedLoadFileName = "";
	/**
	 * File whose save is in flight, or empty when none is. Saver replies carrying another name are
	 * ignored, and a second save of the same name is not started.
	 */
	private String savingFileName;
	/**
	 * File whose load is in flight, or empty when none is; loader replies for any other name are
	 * ignored.
	 */
	private String loadingFileName;
	/**
	 * lastChangeTime is stamped by status changes and loads. saveStartTime is captured when a save
	 * begins and copied into lastSaveTime only when that save reports SAVED.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	// Number of foreground starts; foreground is left when it drops to zero
	private int pendingDownloads;
	/**
	 * URLs with a download outstanding; the set is reset to null whenever it empties, so null and
	 * empty both mean nothing is pending.
	 */
	private Set<String> pendingUrls;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private CacheCallbacks.StatusListener statusListener;
	
	/**
	 * Turns deletions done by the map into a DELETED broadcast, or into an ERROR broadcast
	 * carrying a localized message that includes the path.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted (String cacheKey, String path, boolean success) {
			if (success) {
				broadcastDeleted(cacheKey, path);
			}
			else {
				broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built during construction with the default size. Its status callback is attached only in
	 * onCreate, so status changes before that are not broadcast.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
	
	/**
	 * Every map status change stamps lastChangeTime, which makes hasChanged true until a later
	 * save starts. The change is broadcast with the enum name as a string, then forwarded to the
	 * optional external listener.
	 */
	private CacheCallbacks.StatusListener mapStatusCallback = new CacheCallbacks.StatusListener() {
		@Override
		public final void onStatusChanged (String cacheKey, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.garvevik.hyena.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.garvevik.hyena.extra.STATUS", status.name());
			i.putExtra("com.garvevik.hyena.extra.FILE", cacheKey);
			localBroadcaster.sendBroadcast(i);
			if (statusListener != null) {
				statusListener.onStatusChanged(cacheKey, status);
			}
		}
	};
	/**
	 * Size passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize () {
		return 1024;
	}
	
	/**
	 * Each call adds one to pendingDownloads. Repeated calls reuse the same notification id, so
	 * the foreground notification is replaced rather than duplicated; the receivers decrement the
	 * count as downloads finish.
	 */
	private void startForegroundWith (Notification notification) {
		++pendingDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * A null or empty key is ignored. A null cache removes the entry, and a non-null cache
	 * replaces any map already stored under the key.
	 */
	public static void registerCache (String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cache != null) {
				cacheMaps.put(key, cache);
			}
			else {
				cacheMaps.remove(key);
			}
		}
	}
	/**
	 * Reads the flag that markNotFound writes under "notfound_" plus the key. It returns false for
	 * an empty key or when the flag was never set.
	 */
	static boolean isNotFound (android.content.Context context, String key) {
		boolean result = false;
		if (key.length() > 0) {
			android.content.SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + key, false);
			}
		}
		return result;
	}
	/**
	 * Does nothing when the same key is already being saved. The map is registered under the key
	 * before the saver is started, because the saver intent carries only the file name. The save
	 * start time is recorded here so the SAVED reply can use it.
	 */
	private void startSave (String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0 && cache != null) {
			boolean start = false;
			if (!key.equals(savingFileName)) {
				start = true;
			}
			if (start) {
				Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(key, cache);
				serviceIntent.putExtra("com.garvevik.hyena.extra.FILENAME", key);
				savingFileName = key;
				saveStartTime = System.currentTimeMillis();
				android.support.v4.content.ContextCompat.startForegroundService(this, serviceIntent);
			}
		}
	}
	/**
	 * Returns null for a null or empty key, when nothing has been registered yet, or when the key
	 * is unknown.
	 */
	public static AudioCacheMap getCache (String key) {
		AudioCacheMap cache = null;
		if (key != null && key.length() > 0) {
			if (cacheMaps != null) {
				cache = cacheMaps.get(key);
			}
		}
		return cache;
	}
	/**
	 * Persists the not-found flag for the key in the service's private preferences; apply writes
	 * the change asynchronously.
	 */
	private static void markNotFound (android.content.Context context, String key) {
		if (key != null && key.length() > 0) {
			android.content.SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Saves the current map under currentFileName, but only when something changed since the last
	 * completed save began.
	 */
	private void saveIfChanged () {
		if (hasChanged()) {
			startSave(currentFileName, cacheMap);
		}
	}
	private void broadcastAlreadyCached (String url, String path) {
		Intent i = new Intent();
		i.setAction("com.garvevik.hyena.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garvevik.hyena.extra.FROM_URI", url);
		i.putExtra("com.garvevik.hyena.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(i);
	}
	/**
	 * True when a status change or load happened after the start of the last completed save. Both
	 * start at zero, so a fresh service reports no change.
	 */
	private boolean hasChanged () {
		// For example, a save begun at t=900 that later reports SAVED sets lastSaveTime to 900, so
		// a status change stamped at 950 during that save keeps this true.
		return (lastChangeTime > lastSaveTime);
	}
	/**
	 * The builder is created once and reused, so progress updates only change its text and
	 * progress bar before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder () {
		if (notificationBuilder == null) {
			android.content.Context appContext = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(android.app.Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}
	/**
	 * Lazily creates the set; adding a URL that is already present changes nothing.
	 */
	private void addPendingUrl (String url) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<String>();
		}
		pendingUrls.add(url);
	}
	/**
	 * Handles the downloader's broadcasts. A broadcast is acted on when it is tagged with the
	 * current cache file, or when its URL is already cached in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.garvevik.hyena.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentFile = (fileName != null && fileName.equals(currentFileName));
			if ("com.garvevik.hyena.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.garvevik.hyena.extra.FROM_URI");
				// Marks the URL pending without changing pendingDownloads, so a download started
				// elsewhere for a cached URL is tracked but holds no foreground count.
				if (url != null && url.length() > 0 && (forCurrentFile || cacheMap.isCached(url))) {
					String path = intent.getStringExtra("com.garvevik.hyena.extra.TO_PATH");
					cacheMap.setState(url, CacheItem.Status.DOWNLOADING);
					addPendingUrl(url);
					Intent i = new Intent();
					i.setAction("com.garvevik.hyena.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.garvevik.hyena.extra.FROM_URI", url);
					i.putExtra("com.garvevik.hyena.extra.TO_PATH", path);
					localBroadcaster.sendBroadcast(i);
				}
			}
			if ("com.garvevik.hyena.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.garvevik.hyena.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (forCurrentFile || cacheMap.isCached(url)) {
						String path = intent.getStringExtra("com.garvevik.hyena.extra.TO_PATH");
						// The item is marked to keep before its state becomes DOWNLOADED.
						cacheMap.setKeep(url, true);
						cacheMap.setState(url, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.garvevik.hyena.extra.AUTOPLAY", false);
						// Autoplay fires the caller's PendingIntent; if it has been cancelled, the
						// exception is swallowed and processing continues.
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.hyena.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Pending status must be read before the URL is removed from pendingUrls,
						// because isPending would return false afterwards.
						boolean wasPending = (forCurrentFile || isPending(url));
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, path);
						// Only downloads this service counted release a foreground start. The
						// count is clamped at zero, and at zero any changes are saved and the
						// notification is removed.
						if (wasPending) {
							--pendingDownloads;
							if (pendingDownloads <= 0) {
								pendingDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file: let the updater record it there
					if (!forCurrentFile) {
						String path = intent.getStringExtra("com.garvevik.hyena.extra.TO_PATH");
						// The updater is started only when the file name, URL and path are all
						// non-empty. The original extras are copied first, and then the file name,
						// key and path are set explicitly.
						if (
								(fileName != null && !fileName.isEmpty()) 
								&& (url != null && !url.isEmpty()) 
								&& (path != null && !path.isEmpty())
						) {
							Intent i = new Intent("com.garvevik.hyena.AudioCacheUpdater.action.SET_DOWNLOADED"
									, null, getApplicationContext(), AudioCacheUpdater.class);
							Bundle extras = intent.getExtras();
							i.putExtras(extras);
							i.putExtra("com.garvevik.hyena.extra.AUDIO_CACHE_FILENAME", fileName);
							i.putExtra("com.garvevik.hyena.extra.KEY", url);
							i.putExtra("com.garvevik.hyena.extra.PATH", path);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}
			if ("com.garvevik.hyena.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.garvevik.hyena.extra.FROM_URI");
				if (url != null && url.length() > 0 && (forCurrentFile || cacheMap.isCached(url))) {
					long downloaded = intent.getLongExtra("com.garvevik.hyena.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.garvevik.hyena.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.garvevik.hyena.extra.TO_PATH");
					// The notification shows only the last path segment, split on '/' or else on
					// '\\'; for example "/data/cache/a.mp3" becomes "a.mp3", and a null path shows
					// as empty text.
					String displayName = "";
					if (path != null) {
						displayName = path;
						int separatorPos = displayName.lastIndexOf('/');
						if (separatorPos < 0) {
							separatorPos = path.lastIndexOf('\\');
						}
						if (separatorPos >= 0) {
							displayName = displayName.substring(separatorPos + 1);
						}
					}
					// The byte counts are cast to int for setProgress, and the same notification
					// id as the foreground notification is reused, so progress updates replace it
					// in place.
					Notification notification = getNotificationBuilder()
						.setContentText(displayName)
						.setProgress((int) total, (int) downloaded, false)
						.build()
					;
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.garvevik.hyena.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.garvevik.hyena.extra.FROM_URI");
				if (url != null && url.length() > 0 && (forCurrentFile || cacheMap.isCached(url))) {
					// A cancelled download is marked CANCELLED and, when pending, releases its
					// foreground start just like a completed one.
					cacheMap.setState(url, CacheItem.Status.CANCELLED);
					boolean wasPending = (forCurrentFile || isPending(url));
					if (wasPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--pendingDownloads;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.garvevik.hyena.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.garvevik.hyena.extra.FROM_URI");
				if (url != null && url.length() > 0 && (forCurrentFile || cacheMap.isCached(url))) {
					cacheMap.setState(url, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.garvevik.hyena.extra.ERROR_MESSAGE");
					// When the downloader supplied a message, it is sent in the FILE extra of the
					// ERROR broadcast; otherwise broadcastError sends an empty FILE.
					if (message != null && message.length() > 0) {
						Intent i = new Intent();
						i.setAction("com.garvevik.hyena.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.garvevik.hyena.extra.FILE", message);
						localBroadcaster.sendBroadcast(i);
					}
					else {
						broadcastError();
					}
					boolean wasPending = (forCurrentFile || isPending(url));
					if (wasPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--pendingDownloads;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
		
	}
	/**
	 * Handles replies from the updater, which was started for downloads belonging to another cache
	 * file. These replies identify items by the KEY extra rather than FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.garvevik.hyena.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.garvevik.hyena.extra.KEY");
				if (url != null && url.length() > 0) {
					String path = intent.getStringExtra("com.garvevik.hyena.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.garvevik.hyena.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.hyena.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// A SAVED reply always produces a DOWNLOADED broadcast, but only a URL this
					// service still holds as pending gives back a foreground start.
					if (isPending(url)) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, path);
						--pendingDownloads;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(url, path);
					}
				}
			}
			// Cancellation and error replies only adjust the pending bookkeeping; no broadcast is
			// sent for them.
			if ("com.garvevik.hyena.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.garvevik.hyena.extra.KEY");
				if (url != null && url.length() > 0) {
					if (isPending(url)) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--pendingDownloads;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.garvevik.hyena.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.garvevik.hyena.extra.KEY");
				if (url != null && url.length() > 0) {
					if (isPending(url)) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--pendingDownloads;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
		
	}
	/**
	 * Handles saver replies; a reply for any file other than savingFileName is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// lastSaveTime is only advanced for the save this service started, to the time that
			// save began, so changes made while it ran still make hasChanged true.
			if ("com.garvevik.hyena.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					lastSaveTime = saveStartTime;
					Intent i = new Intent();
					i.setAction("com.garvevik.hyena.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.garvevik.hyena.extra.FILENAME", fileName);
					localBroadcaster.sendBroadcast(i);
					savingFileName = "";
					// savingFileName was cleared just before this, so loadCache starts the
					// deferred load instead of queuing it again.
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
						loadCache(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("com.garvevik.hyena.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
						loadCache(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("com.garvevik.hyena.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
						loadCache(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
		}
		
	}
	/**
	 * Handles loader replies. MERGE_AND_DELETE loads fold another file into the current cache,
	 * while plain loads replace the current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvevik.hyena.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.garvevik.hyena.extra.MERGE_AND_DELETE", false);
					if (merge) {
						// Merge the loaded cache into the current one, then delete its file
						boolean success = false;
						// Merging a file into itself is skipped. When no map is registered under
						// the file name, success stays false and nothing is broadcast.
						if (!fileName.equals(currentFileName)) {
							AudioCacheMap cache = AudioCacheService.getCache(fileName);
							if (cache != null) {
								// The loaded map takes over this service's callbacks, and
								// transferFrom is called with the old current map before the
								// loaded map replaces it. It is then registered under
								// currentFileName, not under its own name.
								cache.deleteListener = mapDeleteListener;
								cache.statusCallback = mapStatusCallback;
								if (cache != cacheMap && cacheMap != null) {
									cache.transferFrom(cacheMap);
								}
								cacheMap = cache;
								registerCache(currentFileName, cacheMap);
								// The merged file is deleted in the background with an empty
								// callback, so a failed delete is not reported.
								File cacheFile = getFileStreamPath(fileName);
								final String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onDeleteFinished (boolean success) {
										}
									});
									deleteTask.execute(new String[]{path});
								}
								// The merged file is flagged as not found, and its registry entry
								// is dropped so getCache no longer returns it.
								markNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								success = true;
							}
						}
						if (success) {
							// Stamping the change time makes hasChanged true, so the merged cache
							// gets saved under the current file name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else {
						// A plain load only takes effect if its file is still the current one. A
						// load that finishes after a switch to another file is ignored, but ends.
						if (fileName.equals(currentFileName)) {
							// switchCache takes the map registered under this name and makes it
							// current, keeping the old map's entries. If no map is registered, it
							// creates an empty one and starts another load.
							switchCache(fileName, true);
							if (fileName.equals(queuedLoadFileName)) {
								queuedLoadFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
						else if (fileName.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.garvevik.hyena.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.garvevik.hyena.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.garvevik.hyena.extra.MERGE_AND_DELETE", false);
				if (merge) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.garvevik.hyena.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.garvevik.hyena.extra.MERGE_AND_DELETE", false);
				// Errors during merge loads are not reported.
				if (!merge) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
		
	}
	
	/**
	 * Saves the current map under the given name, which may differ from currentFileName.
	 */
	void saveCache (String cacheKey) {
		startSave(cacheKey, cacheMap);
	}
	/**
	 * The item setters forward to the current map and do nothing once onDestroy has cleared it.
	 */
	public final void setItemSize (String key, int size) {
		if (cacheMap != null) {
			cacheMap.setSize(key, size);
		}
	}
	public final void setItemStateWithSize (String key, int size, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setStateWithSize(key, size, state);
		}
	}
	@Override
	public final void setStatusListener (CacheCallbacks.StatusListener listener) {
		statusListener = listener;
	}
	public final void setItemState (String key, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setState(key, state);
		}
	}
	/**
	 * Tells local listeners that a URL's file now sits at the given path.
	 */
	final void broadcastDownloaded (String url, String path) {
		Intent i = new Intent();
		i.setAction("com.garvevik.hyena.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garvevik.hyena.extra.FROM_URI", url);
		i.putExtra("com.garvevik.hyena.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(i);
	}
	/**
	 * An existing map gets this service's callbacks and, with saveOld, receives the old map's
	 * entries through transferFrom. With no registered map, a new empty map is registered and a
	 * load is started, and the old entries are not carried over. currentFileName is updated last
	 * in both cases.
	 */
	final void switchCache (String fileName, boolean saveOld) {
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if (cache == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
			cacheMap.statusCallback = mapStatusCallback;
			registerCache(fileName, cacheMap);
			loadCache(fileName);
		}
		else {
			cache.deleteListener = mapDeleteListener;
			cache.statusCallback = mapStatusCallback;
			if (saveOld && cacheMap != null) {
				if (cache != cacheMap) {
					cache.transferFrom(cacheMap);
				}
			}
			cacheMap = cache;
		}
		currentFileName = fileName;
	}
	/**
	 * Returns true when the URL is already pending, already cached with its file on disk, or a
	 * download was started. It returns false for a null map, a null or empty URL, or no
	 * connectivity.
	 */
	public final boolean queueDownload (String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		boolean result = false;
		if (isPending(url)) {
			result = true;
		}
		else {
			NotificationCompat.Builder builder = getNotificationBuilder()
				.setContentText("")
			;
			Notification notification = builder.build();
			boolean proceed = false;
			if (cacheMap != null) {
				if (url != null && url.length() > 0) {
					// The existing file is reused only when overwrite is false, the map has a file
					// for the URL and that file still exists on disk; a recorded file missing from
					// disk is downloaded again.
					if (overwrite || !cacheMap.hasFile(url)) {
						proceed = true;
					}
					else {
						String path = cacheMap.getPath(url);
						File file = new File(path);
						if (file.exists()) {
							cacheMap.setState(url, CacheItem.Status.READY);
							broadcastAlreadyCached(url, path);
							result = true;
						}
						else {
							proceed = true;
						}
					}
					if (proceed) {
						// When offline, nothing is queued and the item's state is left as it was.
						if (ConnectivityCheck.isConnected()) {
							cacheMap.setState(url, CacheItem.Status.QUEUED);
							// The cache directory is created if needed. The temp path is stored in
							// the map first, so the downloader is told exactly the path the map
							// now holds.
							File cacheDir = new File(cacheMap.getDirectory());
							cacheDir.mkdirs();
							String path = cacheMap.getTempPath(url);
							cacheMap.setPath(url, path);
							Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
							i.putExtra("com.garvevik.hyena.extra.FROM_URI", url);
							i.putExtra("com.garvevik.hyena.extra.TO_PATH", cacheMap.getPath(url));
							String accept = "audio/*";
							i.putExtra("com.garvevik.hyena.extra.ACCEPT_HEADER", accept);
							i.putExtra("com.garvevik.hyena.extra.AUTOPLAY", autoplay);
							// Tagging the download with the current file name lets the receiver
							// match its completion to the file it was queued for, even after a
							// switch.
							i.putExtra("com.garvevik.hyena.extra.AUDIO_CACHE_FILENAME", currentFileName);
							i.putExtra("com.garvevik.hyena.extra.TIMESTAMP", System.currentTimeMillis());
							if (pendingIntent != null) {
								i.putExtra("com.garvevik.hyena.extra.AUTOPLAY_INTENT", pendingIntent);
							}
							// The downloader always gets OVERWRITE false; the overwrite argument
							// only decides whether an existing file is skipped above.
							i.putExtra("com.garvevik.hyena.extra.OVERWRITE", false);
							ArrayList<String> invalid = new ArrayList<String>();
							invalid.add("text/html");
							i.putStringArrayListExtra("com.garvevik.hyena.extra.UNACCEPTABLE_MIME_TYPES", invalid);
							// The downloader is started, one foreground start is counted and the
							// URL is added as pending; the receivers later undo both the count and
							// the pending entry.
							startService(i);
							startForegroundWith(notification);
							addPendingUrl(url);
							result = true;
						}
						else {
							result = false;
						}
					}
				}
				else {
					result = false;
				}
			}
			else {
				result = false;
			}
		}
		return result;
	}
	/**
	 * Returns an empty string when there is no current map.
	 */
	public final String getCacheDirectory () {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getDirectory();
		}
		return result;
	}
	/**
	 * A request for the load already in flight is ignored. For example, loadCache("a") while "a"
	 * is being saved only sets queuedLoadFileName to "a", and the SAVED, CANCELLED or ERROR reply
	 * for that save starts it later.
	 */
	final void loadCache (String fileName) {
		if (fileName != null && fileName.length() > 0) {
			boolean start = false;
			if (!fileName.equals(loadingFileName)) {
				start = true;
			}
			// A load of the file being saved is held back; the save's end starts it.
			if (fileName.equals(savingFileName)) {
				queuedLoadFileName = fileName;
				start = false;
			}
			if (start) {
				Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
				serviceIntent.putExtra("com.garvevik.hyena.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(serviceIntent);
				// Starting the load that was queued clears the queue, so the saver receiver does
				// not start it a second time.
				if (fileName.equals(queuedLoadFileName)) {
					queuedLoadFileName = "";
				}
			}
		}
	}
	final void broadcastDeleted (String url, String path) {
		Intent i = new Intent();
		i.setAction("com.garvevik.hyena.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garvevik.hyena.extra.FROM_URI", url);
		i.putExtra("com.garvevik.hyena.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(i);
	}
	public final void setItemKeep (String key, boolean keep) {
		if (cacheMap != null) {
			cacheMap.setKeep(key, keep);
		}
	}
	/**
	 * Generic error broadcast with an empty FILE extra and no message.
	 */
	final void broadcastError () {
		Intent i = new Intent();
		i.setAction("com.garvevik.hyena.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garvevik.hyena.extra.FILE", "");
		localBroadcaster.sendBroadcast(i);
	}
	/**
	 * Error broadcast naming the affected URL in FILE and carrying a readable message.
	 */
	final void broadcastErrorMessage (String url, String message) {
		Intent i = new Intent();
		i.setAction("com.garvevik.hyena.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garvevik.hyena.extra.ERROR_MESSAGE", message);
		i.putExtra("com.garvevik.hyena.extra.FILE", url);
		localBroadcaster.sendBroadcast(i);
	}
	/**
	 * Null-safe lookup; false when nothing is pending or the URL is null.
	 */
	final boolean isPending (String url) {
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}
	/**
	 * Queues a download without overwrite, autoplay or a PendingIntent.
	 */
	public final boolean download (String url) {
		return queueDownload(url, false, false, null);
	}
	/**
	 * Returns true whenever the map has a file for the key and the device is connected, even when
	 * the path is empty or the delete is still running. The actual outcome is reported later
	 * through DELETED or ERROR broadcasts.
	 */
	public final boolean deleteCache (String key) {
		boolean result = false;
		if (cacheMap != null) {
			if (key != null && key.length() > 0) {
				if (ConnectivityCheck.isConnected()) {
					if (cacheMap.hasFile(key)) {
						String path = cacheMap.getPath(key);
						if (path != null && path.length() > 0) {
							{
								File cacheFile = new File(path);
								if (cacheFile.exists()) {
									// The delete runs in the background. On success the item loses
									// its keep flag and goes back to READY, and only then is
									// DELETED broadcast.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onDeleteFinished (boolean success) {
											if (success) {
												cacheMap.setKeep(key, false);
												cacheMap.setState(key, CacheItem.Status.READY);
												broadcastDeleted(key, path);
											}
											else {
												broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
											}
										}
									});
									deleteTask.execute(new String[]{path});
								}
								else {
									// A recorded file already missing from disk is reset the same
									// way, but no DELETED broadcast is sent.
									cacheMap.setKeep(key, false);
									cacheMap.setState(key, CacheItem.Status.READY);
								}
							}
						}
						result = true;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Returns CacheItem.empty() instead of null when there is no current map.
	 */
	public final CacheItem getCacheItem (String key) {
		CacheItem result;
		if (cacheMap != null) {
			result = cacheMap.getItem(key);
		}
		else {
			result = CacheItem.empty();
		}
		return result;
	}
	/**
	 * These read-only accessors return false or empty strings when there is no current map.
	 */
	public final boolean isItemCached (String key) {
		final boolean result;
		if (cacheMap != null) {
			result = cacheMap.isCached(key);
		}
		else {
			result = false;
		}
		return result;
	}
	public final boolean hasItemFile (String key) {
		final boolean result;
		if (cacheMap != null) {
			result = cacheMap.hasFile(key);
		}
		else {
			result = false;
		}
		return result;
	}
	public final String getItemPath (String key) {
		final String result;
		if (cacheMap != null) {
			result = cacheMap.getPath(key);
		}
		else {
			result = "";
		}
		return result;
	}
	public final String getItemFileName (String key) {
		final String result;
		if (cacheMap != null) {
			result = cacheMap.getFileName(key);
		}
		else {
			result = "";
		}
		return result;
	}
	/**
	 * Announces that the named cache file finished loading or merging.
	 */
	final void broadcastLoaded (String fileName) {
		Intent i = new Intent();
		i.setAction("com.garvevik.hyena.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garvevik.hyena.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(i);
	}
	/**
	 * Announces that the save or load of the named cache file was cancelled.
	 */
	final void broadcastCancelled (String fileName) {
		Intent i = new Intent();
		i.setAction("com.garvevik.hyena.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garvevik.hyena.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(i);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a ServiceBinder holding this service, which callers use to reach the
		// public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true asks the platform to call onRebind when clients bind again.
		return true;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The notification channel is created only on Android O and later. It is low importance,
		// hidden on the lock screen, and uses no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer normally supplies a map already; the EMPTY sentinel or null is
		// replaced with a fresh one before the status callback is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
		}
		cacheMap.statusCallback = mapStatusCallback;
		// Each receiver is registered once, with the default category added to its filter.
		// Registering the saver and loader receivers also resets their in-flight file names to
		// empty.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.garvevik.hyena.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvevik.hyena.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garvevik.hyena.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvevik.hyena.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvevik.hyena.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcaster.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.garvevik.hyena.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garvevik.hyena.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garvevik.hyena.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcaster.registerReceiver(saverReceiver, filter);
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.garvevik.hyena.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garvevik.hyena.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.garvevik.hyena.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garvevik.hyena.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcaster.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.garvevik.hyena.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.garvevik.hyena.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.garvevik.hyena.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcaster.registerReceiver(updaterReceiver, filter);
		}
	}
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so the reply to that save is not
		// handled by this instance.
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Callbacks are detached and the map reference cleared after the save starts; the map
		// itself stays in the registry.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: the platform does not restart the service with these commands if it is
		// killed.
		int result = android.app.Service.START_NOT_STICKY;
		String action = intent.getAction();
		// START only creates or keeps the service running; it has no other effect.
		if (action.equals("com.garvevik.hyena.AudioCache.action.START")) {
		}
		else if (action.equals("com.garvevik.hyena.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
			// An empty FILENAME falls back to currentFileName. When both are empty, startSave and
			// loadCache do nothing.
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED, the save is skipped unless hasChanged reports changes since
			// the last completed save began.
			boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.hyena.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanged()) {
				saveCache(fileName);
			}
		}
		else if (action.equals("com.garvevik.hyena.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		}
		else if (action.equals("com.garvevik.hyena.AudioCache.action.SET_ITEM")) {
			String url = intent.getStringExtra("com.garvevik.hyena.extra.FROM_URI");
			String status = intent.getStringExtra("com.garvevik.hyena.extra.STATUS");
			// The status extra must match a Status constant name, or valueOf throws
			// IllegalArgumentException.
			if (status != null) {
				setItemState(url, CacheItem.Status.valueOf(status));
			}
		}
		else if (action.equals("com.garvevik.hyena.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.garvevik.hyena.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garvevik.hyena.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garvevik.hyena.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.hyena.extra.AUTOPLAY_INTENT");
			// The result of the queue attempt is discarded here; outcomes reach callers only
			// through the broadcasts.
			queueDownload(url, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.garvevik.hyena.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.garvevik.hyena.extra.FROM_URI");
			deleteCache(url);
		}
		return result;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
