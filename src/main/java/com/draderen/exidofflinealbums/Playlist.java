package com.draderen.exidofflinealbums;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its metadata, playback state and tracks. A PlaylistLoader reads and saves
 * it as JSON in the app's private files; a PlaylistExpander builds it from string arrays.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String artist;
    String album;
    String artwork;
    String category;
    int version;
    int currentTrack;
    int currentPosition;
    int repeatMode;
    boolean shuffle;
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist file (load, then getPlaylist) or writes one (new PlaylistLoader(playlist),
     * then save). timestamp is when the file was saved.
     */
    static class PlaylistLoader {
        /** The state of a load, save or expansion; another thread may set CANCELLED at any time. */
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it cannot
         * be read. A cancel from another thread stops it between tracks.
         */
        void load(Context context, String file) throws IOException {
            if (!start())
                return;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(file), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; )
                    text.append(line).append('\n');
            } catch (IOException e) {
                fail();
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.artist = json.optString("artist", null);
                read.album = json.optString("album", null);
                read.artwork = json.optString("artwork", null);
                read.category = json.optString("category", null);
                read.version = json.optInt("version");
                read.currentTrack = json.optInt("currentTrack");
                read.currentPosition = json.optInt("currentPosition");
                read.repeatMode = json.optInt("repeatMode");
                read.shuffle = json.optBoolean("shuffle");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null), track.optString("fileName", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException("Unreadable playlist file " + file, e);
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time of saving. */
        void save(Context context, String file) throws IOException {
            if (!start())
                return;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);
                json.put("version", playlist.version);
                json.put("currentTrack", playlist.currentTrack);
                json.put("currentPosition", playlist.currentPosition);
                json.put("repeatMode", playlist.repeatMode);
                json.put("shuffle", playlist.shuffle);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("fileName", item.fileName);
                    track.put("description", item.description);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                try (Writer writer = new OutputStreamWriter(
                        context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(json.toString());
                }
                finish();
            } catch (JSONException | IOException e) {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private boolean start() {
            if (state == LoaderState.CANCELLED)
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish() {
            if (state == LoaderState.RUNNING)
                state = LoaderState.DONE;
        }

        private void fail() {
            if (state == LoaderState.RUNNING)
                state = LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist: the managers copy the base playlist's metadata into the fields, add the
     * tracks from the four arrays, then build.
     */
    static class PlaylistExpander {
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private final Playlist playlist = new Playlist();
        final String id;
        String title;
        String description;
        String artist;
        String album;
        String artwork;
        String category;
        int version;
        int currentTrack;
        int currentPosition;
        int repeatMode;
        boolean shuffle;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one AudioItem per file, in array order; a cancel stops it between tracks. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING)
                state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(types, i)));
            return this;
        }

        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        Playlist build() {
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.version = version;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            playlist.repeatMode = repeatMode;
            playlist.shuffle = shuffle;
            if (state != PlaylistLoader.LoaderState.CANCELLED)
                state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
