/*
 * Holds the playlist the audio side plays in one volatile static field; each callback replaces it
 * whole, so other threads read the latest one.
 */
package com.garvevik.hyena;

/**
 * The audio service's side of the playlist manager: it keeps the playlist handed to it as the
 * one it plays.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
