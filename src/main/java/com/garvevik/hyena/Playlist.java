/*
 * Keeps a playlist's fields and tracks, with two helpers that build one under a cancellable state.
 * PlaylistFile reads and writes the playlist as one UTF-8 JSON object with a save timestamp.
 * Expander assembles a playlist from parallel arrays. Both helpers share one rule: end() changes
 * the state only when it is not CANCELLED, so a cancel stays visible whatever later steps do. The
 * public constructor copies a loaded PlaylistFile's playlist into a new object.
 */
package com.garvevik.hyena;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile reads and writes one as a JSON object in the app's
 * private files; Expander builds one from string arrays.
 */
public class Playlist {

    public final String id;
    public final String title;
    public String description;
    public String author;
    public String category;
    public String comments;
    /**
     * The reference is final but the list is not: the public constructor and load add to it, while
     * each Track is immutable.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Needs file to hold a playlist, from a load or from its second constructor; with none,
     * reading its fields throws NullPointerException. The track list is new, but the Track objects
     * are shared with the file's playlist.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title);
        description = file.playlist.description;
        author = file.playlist.author;
        category = file.playlist.category;
        comments = file.playlist.comments;
        tracks.addAll(file.playlist.tracks);
    }

    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Public and volatile: another thread cancels by storing CANCELLED here, and the loops in
         * load check it on each round.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Replaced by load only after the whole JSON has parsed, so a failed load keeps any
         * earlier playlist.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * CANCELLED is sticky: once it is set, no later end call overwrites it, not even RUNNING
         * at the start of another load or save.
         */
        private void end(FileState endState) {
            if (!isCancelled()) {
                state = endState;
            }
        }

        /**
         * Reads the named file of the app. Content that is not a playlist sets FAILED; a cancel
         * stops the read.
         */
        public void load(Context context, String filename) throws IOException {
            end(FileState.RUNNING);
            StringBuilder text = new StringBuilder();
            // A missing file throws FileNotFoundException and a read error throws an IOException;
            // both leave the method with the state still RUNNING.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // Cancellation is checked before each 4096-char read, so a cancel stops reading
                // within one buffer. The partial text still goes to the parser, and end leaves the
                // state CANCELLED whatever the outcome.
                for (int n; !isCancelled() && (n = reader.read(buffer)) >= 0; ) {
                    text.append(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // id, tracks, each track's file and timestamp are required, and a missing one
                // throws JSONException, ending in FAILED. The other fields use optString with a
                // null default, so an absent field reads as null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.comments = json.optString("comments", null);
                JSONArray items = json.getJSONArray("tracks");
                // A cancel ends this loop early, but the steps after it still run, so playlist
                // takes the tracks read so far while the state stays CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    loaded.tracks.add(new Track(item.getString("file"), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                // The timestamp is read last, so a file without one fails even when its tracks
                // parsed.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                end(FileState.DONE);
            } catch (JSONException e) {
                end(FileState.FAILED);
            }
        }

        /**
         * Needs a playlist from the constructor or from an earlier load. The timestamp is taken
         * before the JSON is built, so the object and the file carry the same value.
         */
        public void save(Context context, String filename) throws IOException {
            end(FileState.RUNNING);
            timestamp = System.currentTimeMillis();
            JSONObject json;
            try {
                JSONArray items = new JSONArray();
                for (Track track : playlist.tracks) {
                    items.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // org.json drops a key put with a null value, so absent optional fields stay
                // absent in the file and load reads them back as null.
                json = new JSONObject().put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("comments", playlist.comments).put("timestamp", timestamp)
                        .put("tracks", items);
            } catch (JSONException e) {
                // Wrapping lets callers handle one exception type; the state then stays RUNNING.
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The JSON text is encoded as UTF-8 and written in one call, replacing any earlier
                // file.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // save has no cancel checks, so a cancel does not stop the write; end only keeps the
            // CANCELLED state in place.
            end(FileState.DONE);
        }
    }

    public static class Expander {

        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a cancel() from another thread is seen by the loop in expand.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Set these before calling expand, which copies them into the playlist it builds.
         */
        public String description;
        public String author;
        public String category;
        public String comments;
        private final String id;
        private final String title;
        private Playlist playlist;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private void end(ExpandState endState) {
            if (!isCancelled()) {
                state = endState;
            }
        }

        /** One track per entry of the four arrays, which must be of one length. */
        public Expander expand(String[] files, String[] titles, String[] descriptions,
                               String[] trackTypes) {
            end(ExpandState.RUNNING);
            // Unequal lengths end in FAILED with no playlist built; a null array throws
            // NullPointerException here.
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                end(ExpandState.FAILED);
                return this;
            }
            Playlist expanded = new Playlist(id, title);
            expanded.description = description;
            expanded.author = author;
            expanded.category = category;
            expanded.comments = comments;
            // A cancel stops adding tracks, and the check below keeps the partial list out of
            // playlist.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            end(ExpandState.DONE);
            if (!isCancelled()) {
                playlist = expanded;
            }
            // Returning itself lets a caller chain getPlaylist.
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist getPlaylist() {
            return playlist;
        }
    }
}
