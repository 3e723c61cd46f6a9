/*
 * Records a finished download in a cache map other than the current one and saves that map,
 * working on the IntentService worker while in the foreground. The map comes from the registry,
 * else from its file, else it is created empty with the default size when no file exists. The item
 * then gets its path, keep flag and DOWNLOADED state, in that order, before the map is written.
 */
package com.garvevik.hyena;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded and kept at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * one in its file, else a new one) and writes that map to its file. Broadcasts SAVED or ERROR
 * with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater () {
		super("AudioCacheUpdater");
	}
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it enters the foreground at once.
		startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_upload).build());
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent (Intent intent) {
		// A null intent or any other action is ignored, with no broadcast.
		if (intent == null || !"com.garvevik.hyena.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.garvevik.hyena.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.garvevik.hyena.extra.KEY");
		String action = "com.garvevik.hyena.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				try {
					// A file that exists but does not parse throws out to the outer catch and ends
					// as ERROR; only a missing file starts an empty map.
					cache = AudioCacheMap.readFile(this, fileName);
				}
				catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// The first setter creates the item through item() when needed, which can evict
			// another unkept item and delete its file; this key itself is spared.
			cache.setPath(key, intent.getStringExtra("com.garvevik.hyena.extra.PATH"));
			cache.setKeep(key, true);
			// A map read or created here has no statusCallback, so this change notifies no one
			// unless the registered map has one.
			cache.setState(key, CacheItem.Status.DOWNLOADED);
			cache.writeFile(this, fileName);
			action = "com.garvevik.hyena.AudioCacheUpdater.broadcast.SAVED";
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// All start extras, including KEY, PATH and the file name, go back with the result.
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
