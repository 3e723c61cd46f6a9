/*
 * Writes one registered cache map to its private file on the IntentService worker and reports by
 * local broadcast. onStartCommand enters the foreground before the base class queues the intent.
 * onHandleIntent looks the map up by file name through AudioCacheService.getCache, writes it, and
 * sends SAVED only when the write completed.
 */
package com.garvevik.hyena;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver () {
		super("AudioCacheSaver");
	}
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it enters the foreground at once.
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_upload).build());
		// The base class queues the intent for onHandleIntent and supplies the return value.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// ERROR is the default, so both an unregistered file name and a failed write end as ERROR.
		String action = "com.garvevik.hyena.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				cache.writeFile(this, fileName);
				action = "com.garvevik.hyena.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the file name is sent back, not the other start extras.
		i.putExtra("com.garvevik.hyena.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
