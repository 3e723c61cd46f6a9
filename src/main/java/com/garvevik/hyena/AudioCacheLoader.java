/*
 * Loads a saved cache map on a worker thread and reports the outcome by local broadcast.
 * onHandleIntent reads the named private file with AudioCacheMap.readFile, passes the new map to
 * AudioCacheService.registerCache, and answers with one of three actions that carry the file name
 * and echo the caller's MERGE_AND_DELETE flag.
 */
package com.garvevik.hyena;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it with AudioCacheService.
 * Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE it was
 * started with.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader () {
		super("AudioCacheLoader");
	}
	@Override
	protected void onHandleIntent (Intent intent) {
		// Without an intent there is no file name, so nothing is read and nothing is broadcast.
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.garvevik.hyena.extra.FILENAME");
		String action;
		try {
			// registerCache runs only after readFile returns, so a missing or malformed file
			// leaves the registration as it was.
			AudioCacheService.registerCache(fileName, AudioCacheMap.readFile(this, fileName));
			action = "com.garvevik.hyena.AudioCacheLoader.broadcast.LOADED";
		}
		catch (FileNotFoundException e) {
			action = "com.garvevik.hyena.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException e) {
			e.printStackTrace();
			action = "com.garvevik.hyena.AudioCacheLoader.broadcast.ERROR";
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garvevik.hyena.extra.FILENAME", fileName);
		// The flag defaults to false when absent and is passed back so the receiver can act on it
		// when the load result arrives.
		i.putExtra("com.garvevik.hyena.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.garvevik.hyena.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
