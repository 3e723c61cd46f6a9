/*
 * Keeps an access-ordered table of cache items keyed by URL, saves it as tab-separated text and
 * deletes the files of items it evicts. Every locked method synchronizes on the map itself. The
 * setters go through item(), which creates a missing entry and then runs evict, so touching a new
 * key can push out the least recently used unkept item and call deleteListener. statusCallback
 * hears only real status changes, and transferFrom moves another map's entries in under each lock
 * in turn.
 */
package com.garvevik.hyena;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of an audio cache by key (the URL), least recently used first. It holds at most size
 * items: one more evicts the least recently used item that is not kept and deletes its file. A
 * map file, in the app's private files, has a line an item: key, path, size, keep and status,
 * separated by tabs.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onFileDeleted (String cacheKey, String path, boolean success);
	}

	/**
	 * With size 0 every insertion evicts all other unkept items, so this map keeps only its newest
	 * key and the kept ones.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are volatile and are copied to a local before the null check, so a change
	 * made without the lock is seen and cannot turn null between the check and the call.
	 */
	public volatile CacheCallbacks.StatusListener statusCallback;
	public volatile DeleteListener deleteListener;
	private final int size;
	/**
	 * The true flag selects access order: get and put move a key to the end, so iteration starts
	 * at the least recently used item, which evict relies on; containsKey does not reorder.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap (int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}
	/**
	 * Entries go straight into items without evict, so a file longer than the default size loads
	 * whole, and file order becomes recency order with the first line least recent.
	 */
	static AudioCacheMap readFile (Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null; ) {
				// The -1 limit keeps trailing empty fields, so "k\t\t0\tfalse\tREADY" splits into
				// five fields with an empty path.
				String[] fields = line.split("\t", -1);
				if (fields.length != 5) {
					throw new IOException("Not a cache map line: " + line);
				}
				CacheItem item = new CacheItem(fields[0]);
				// An empty path field becomes null, the reverse of writeFile writing null as
				// empty.
				item.path = fields[1].isEmpty() ? null : fields[1];
				// parseBoolean never throws; any text but true, ignoring case, reads as false.
				item.keep = Boolean.parseBoolean(fields[3]);
				// NumberFormatException and the unknown-name error of valueOf are both
				// IllegalArgumentException, so one catch turns either into an IOException.
				try {
					item.size = Integer.parseInt(fields[2]);
					item.status = CacheItem.Status.valueOf(fields[4]);
				}
				catch (IllegalArgumentException e) {
					throw new IOException("Not a cache map line: " + line, e);
				}
				map.items.put(item.key, item);
			}
		}
		return map;
	}
	synchronized void writeFile (Context context, String fileName) throws IOException {
		// MODE_PRIVATE replaces any earlier file, and writing in iteration order lets readFile
		// restore the same recency order.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			for (CacheItem item : items.values()) {
				writer.write(item.key + "\t" + (item.path == null ? "" : item.path) + "\t" + item.size
						+ "\t" + item.keep + "\t" + item.status.name() + "\n");
			}
			// The try closes only the stream, so this flush moves the writer's buffered text out
			// before that close.
			writer.flush();
		}
	}
	public synchronized boolean isCached (String key) {
		return items.containsKey(key);
	}
	public synchronized boolean hasFile (String key) {
		CacheItem item = items.get(key);
		return item != null && item.path != null;
	}
	/**
	 * Gives an empty string instead of null for an unknown key or for an item without a file.
	 */
	public synchronized String getPath (String key) {
		CacheItem item = items.get(key);
		return (item != null && item.path != null) ? item.path : "";
	}
	public synchronized void setPath (String key, String path) {
		item(key).path = path;
	}
	/** A path in the cache directory that no file has yet, named after the URL. */
	public String getTempPath (String url) {
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		String prefix = Integer.toHexString(url.hashCode());
		File file = new File(getDirectory(), prefix + "_" + name);
		for (int n = 1; file.exists(); n++) {
			file = new File(getDirectory(), prefix + "_" + n + "_" + name);
		}
		return file.getPath();
	}
	/** A folder in the app's cache, which java.io.tmpdir is on Android. */
	public String getDirectory () {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}
	public String getFileName (String key) {
		return new File(getPath(key)).getName();
	}
	/**
	 * An unknown key gets a new READY item that no map holds, so changing it changes nothing here.
	 */
	public synchronized CacheItem getItem (String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}
	public synchronized void setKeep (String key, boolean keep) {
		item(key).keep = keep;
	}
	public synchronized void setSize (String key, int size) {
		item(key).size = size;
	}
	/**
	 * The listener runs while this map's lock is held, and only on a real change: setting the same
	 * status twice calls it once.
	 */
	public synchronized void setState (String key, CacheItem.Status status) {
		CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			CacheCallbacks.StatusListener callback = statusCallback;
			if (callback != null) {
				callback.onStatusChanged(key, status);
			}
		}
	}
	/**
	 * The size is set first, so a listener that reads the item back on the same thread sees the
	 * new size.
	 */
	public synchronized void setStateWithSize (String key, int size, CacheItem.Status status) {
		setSize(key, size);
		setState(key, status);
	}
	/** Takes the other map's items into this one. */
	public void transferFrom (AudioCacheMap other) {
		List<CacheItem> taken;
		// Other's values are copied under its lock, and that lock is released before this one is
		// taken, so the two locks are never held together; the CacheItem objects themselves end up
		// shared by both maps.
		synchronized (other) {
			taken = new ArrayList<CacheItem>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : taken) {
				items.put(item.key, item);
				// Evicting with the incoming key spares that item while older unkept ones are
				// dropped to stay within size.
				evict(item.key);
			}
		}
	}
	/**
	 * A missing key is created READY and unkept, and evict runs at once, sparing it. For example,
	 * with size 3 and unkept A, B and C, setting anything on D drops A and deletes A's file.
	 */
	private CacheItem item (String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
			evict(key);
		}
		return item;
	}
	private void evict (String newKey) {
		Iterator<CacheItem> iterator = items.values().iterator();
		// Removal stops once the count is within size; if every other item is kept, or the
		// iterator runs out, the map stays over size.
		while (items.size() > size && iterator.hasNext()) {
			CacheItem old = iterator.next();
			if (!old.keep && !old.key.equals(newKey)) {
				iterator.remove();
				if (old.path != null && old.path.length() > 0) {
					File file = new File(old.path);
					// delete returns false for a file that is already gone, so success also counts
					// a file that no longer exists.
					boolean success = file.delete() || !file.exists();
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onFileDeleted(old.key, old.path, success);
					}
				}
			}
		}
	}
}
