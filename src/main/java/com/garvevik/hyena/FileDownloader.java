/*
 * Fetches one URL into one file per queued intent on the IntentService worker and reports each
 * stage by local broadcast. onHandleIntent refuses an existing file unless OVERWRITE is set, and
 * otherwise calls download. A null from download picks DOWNLOADED, and any message picks ERROR.
 * broadcast copies the start intent's extras into every reply, so receivers can match each reply
 * to its request.
 */
package com.garvevik.hyena;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED or ERROR, each with the start intent's extras.
 */
public class FileDownloader extends IntentService {
	public FileDownloader () {
		super("FileDownloader");
	}
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) {
			return;
		}
		String url = intent.getStringExtra("com.garvevik.hyena.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.garvevik.hyena.extra.TO_PATH"));
		// DOWNLOADING is sent before any check, so every request gets it, even one refused for an
		// existing file.
		send(broadcast("com.garvevik.hyena.FileDownloader.broadcast.DOWNLOADING", intent));
		String error;
		// An existing file without OVERWRITE is reported as an error; no request is made and the
		// file is left untouched.
		if (file.exists() && !intent.getBooleanExtra("com.garvevik.hyena.extra.OVERWRITE", false)) {
			error = "File exists: " + file.getPath();
		}
		else {
			error = download(intent, url, file);
		}
		if (error == null) {
			send(broadcast("com.garvevik.hyena.FileDownloader.broadcast.DOWNLOADED", intent));
		}
		else {
			Intent i = broadcast("com.garvevik.hyena.FileDownloader.broadcast.ERROR", intent);
			i.putExtra("com.garvevik.hyena.extra.ERROR_MESSAGE", error);
			send(i);
		}
	}
	/** Returns null when the file is written, else what went wrong. */
	private String download (Intent intent, String url, File file) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra("com.garvevik.hyena.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Integer division lets 200 to 299 through; a 404 gives 4, and the returned message
			// carries the status line.
			if (code / 100 != 2) {
				return "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
			}
			String contentType = connection.getContentType();
			// Keeps the type before any parameters, trimmed and lower-cased in the root locale:
			// "text/html; charset=utf-8" becomes "text/html".
			String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> refused = intent.getStringArrayListExtra("com.garvevik.hyena.extra.UNACCEPTABLE_MIME_TYPES");
			// The type is checked before the body is opened, so a refused response writes nothing.
			if (refused != null && refused.contains(mimeType)) {
				return "Unacceptable MIME type " + mimeType + ": " + url;
			}
			// The length is -1 when the server sends none, and TOTAL_BYTES then carries that
			// value.
			long total = connection.getContentLengthLong();
			long downloaded = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				// Each read sends one PROGRESS broadcast with the running total, so a 150000-byte
				// body read through this 65536-byte buffer gives at least three.
				for (int n; (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					downloaded += n;
					Intent progress = broadcast("com.garvevik.hyena.FileDownloader.broadcast.PROGRESS", intent);
					progress.putExtra("com.garvevik.hyena.extra.PROGRESS_BYTES", downloaded);
					progress.putExtra("com.garvevik.hyena.extra.TOTAL_BYTES", total);
					send(progress);
				}
			}
			return null;
		}
		catch (IOException e) {
			// A partly written file is removed; the returned text is the exception's class and
			// message.
			file.delete();
			return e.toString();
		}
		finally {
			// Runs on every exit, including the early HTTP and MIME returns.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	private Intent broadcast (String action, Intent startIntent) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(startIntent);
		return i;
	}
	private void send (Intent i) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
