/*
 * Holds a playlist's tracks and current position and steps through them under the repeat mode,
 * while PlaylistDetails carries the descriptive fields that playlists and builders share.
 * PlaylistBuilder fills a track list from four parallel arrays, and build copies its details and
 * tracks into a new Playlist; its volatile state lets another thread stop the fill loop.
 * PlaylistFile saves a playlist as JSON with a timestamp and loads it back, tracking progress in
 * its own volatile state. currentIndex starts at -1 for no track, and the index accessors return
 * null for any row out of range.
 */
package com.mivorio.dev614087.app993736;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position and the repeat and shuffle modes. Its id is
 * the owner screen's class name and its name the "AudioXXX/playlist_N" label.
 */
public class Playlist extends PlaylistDetails {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the playlist moves on: the user asked, or the current track came to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * The bundled tracks lie under this folder of the assets.
     */
    static final String ASSET_FOLDER = "audio";

    /**
     * Starts as Stopped; nothing in this class changes it, so the playback code sets it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex stores any value unchecked, so getCurrentItem gives null until a valid row
     * is chosen.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Called before the sync code compares playlists; nothing needs preparing.
     */
    public static void prepare() {
    }

    /**
     * A list that holds anything but bundled assets goes through its PlaylistManager.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // Returns true at the first type that does not parse to ASSET; an empty array, or one
        // whose every entry parses to ASSET, gives false.
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if (AudioItem.Type.parse(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Only a valid row may be paused, stopped or reset.
     */
    public boolean isPlayableIndex(int index) {
        return isValidIndex(index);
    }

    public AudioItem getItem(int index) {
        // Null rather than an exception for a bad row, such as -1 before any track is chosen.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        // The first match wins when two tracks share a URL; tracks without a URL are skipped, and
        // a null url never matches, so it gives -1.
        for (int i = 0; i < items.size(); i++) {
            String itemUrl = items.get(i).url;
            if (itemUrl != null && itemUrl.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end the list wraps round when repeating all tracks; a
     * finished track is played again when repeating one. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A finished track under ONE_TRACK keeps its index and returns true, so the caller plays
        // it again; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With 3 tracks: index -1 moves to 0 and index 1 to 2; at index 2 ALL_TRACKS wraps to 0,
        // while OFF returns false and leaves the index at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track, wrapping round to the last one when repeating all tracks.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK does not affect this; at index 0 or -1, ALL_TRACKS jumps to the last row and
        // any other mode returns false with the index unchanged.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reorders the tracks at random; the current track stays current.
     */
    public void shuffle() {
        // The current track is taken before the shuffle and found again after it; with no current
        // track the index is left as it was, for example -1. shuffleMode is not changed here.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * The same logical playlist: the same id and name.
     */
    public boolean isSameAs(Playlist other) {
        // Two null ids, or two null names, count as equal.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * The same instance, or the same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        // The size check comes first, so the loop can index both lists by the same i.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stricter than isSameAs: also the same tracks in the same order.
     */
    public boolean isEqualTo(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameTracks((Playlist) other);
    }

    private static boolean equal(String first, String second) {
        // Null-safe: two nulls are equal, a null and a string are not.
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Builds a playlist from a screen's four parallel string arrays. A manager's expander may be
     * cancelled from another thread while it runs.
     */
    public static class PlaylistBuilder extends PlaylistDetails {
        /**
         * PENDING until the first addTracks, RUNNING while filling, DONE after build, CANCELLED
         * from cancel at any time.
         */
        private enum JobState { PENDING, RUNNING, DONE, CANCELLED }

        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * volatile, so a cancel from another thread is seen by the running loop at its next step.
         */
        private volatile JobState state = JobState.PENDING;

        /**
         * The context is not used; id and name stay null unless set afterwards.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
        }

        /**
         * Each entry of the four arrays describes the same track by position.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING builder becomes RUNNING, so a cancelled or already built builder adds
            // nothing: the loop below runs only while the state is RUNNING.
            if (state == JobState.PENDING) {
                state = JobState.RUNNING;
            }
            // Checking the state on each step lets cancel stop the loop partway; tracks already
            // added stay. The other three arrays must be at least as long as files, or indexing
            // them throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && state == JobState.RUNNING; i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.Type.parse(trackTypes[i]);
                tracks.add(item);
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Brings id, name, the repeat and shuffle modes and all other details along; the new
            // playlist's currentIndex stays -1.
            playlist.copyDetails(this);
            // The new playlist shares the AudioItem objects collected so far, even after a cancel.
            playlist.items.addAll(tracks);
            // A cancelled builder stays CANCELLED, so isCancelled still reports it after build.
            if (state != JobState.CANCELLED) {
                state = JobState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = JobState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == JobState.CANCELLED;
        }

        public boolean isRunning() {
            return state == JobState.RUNNING;
        }

        public boolean isPending() {
            return state == JobState.PENDING;
        }
    }

    /**
     * A playlist saved as JSON in the app's files dir, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile and public, so another thread may set CANCELLED while a load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch, set by save and read back by load.
         */
        public long timestamp;
        /**
         * Null until given to the constructor or read by a successful load.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException.
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory in 8 KB chunks before parsing.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8, the charset save writes with.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp throws JSONException, which fails the load like any other
                // JSON error.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle one exception type; a missing file
                // lands in the next catch as an IOException and also sets FAILED.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel that arrives during the read keeps CANCELLED rather than DONE, although
            // playlist has already been replaced.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            // The context is not used; the result is null before a load or after one that failed.
            return playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist();
            // A missing key gives null; save leaves null fields out, so they come back as null
            // here.
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.description = json.optString("description", null);
            result.folder = json.optString("folder", null);
            // A mode name that matches no constant makes valueOf throw IllegalArgumentException,
            // which load does not catch.
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = track.optString("title", null);
                item.description = track.optString("description", null);
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                item.url = track.optString("url", null);
                // Read with valueOf on the name that save wrote, not with Type.parse.
                item.type = AudioItem.Type.valueOf(track.getString("type"));
                result.items.add(item);
            }
            return result;
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            // Only id, name, description, folder, the two modes and the tracks are written; the
            // other details, currentIndex and playbackState are not, so a loaded playlist has
            // their defaults.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject file = new JSONObject();
                // The stamp is taken when the file is written, not when the playlist last changed.
                timestamp = System.currentTimeMillis();
                file.put("timestamp", timestamp);
                // Android's JSONObject drops a key put with a null value, which is how null fields
                // are left out.
                file.put("id", playlist.id);
                file.put("name", playlist.name);
                file.put("description", playlist.description);
                file.put("folder", playlist.folder);
                file.put("repeatMode", playlist.repeatMode.name());
                file.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray tracks = new JSONArray();
                // Each track keeps its title, description, album, artist, year, url and type name;
                // fromJson reads back the same keys.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("url", item.url).put("type", item.type.name()));
                }
                file.put("items", tracks);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}

/**
 * What a playlist and its builder both carry, copied from one to the other.
 */
class PlaylistDetails {
    public String id;
    public String name;
    public String description;
    /**
     * Defaults to the bundled assets folder, which SetRingtoneService puts in front of an asset's
     * URL.
     */
    public String folder = Playlist.ASSET_FOLDER;
    public String author;
    public String creator;
    public String artist;
    public String album;
    public String link;
    public String info;
    public String category;
    public String artwork;
    public String artworkUrl;
    public String imageUrl;
    public String image;
    public String baseUrl;
    public String sourceUrl;
    public boolean cache;
    public int maxPlayCount;
    public int sort;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    /**
     * Copies every field of this class; a new field must be added here too, or builders will not
     * pass it to their playlists.
     */
    void copyDetails(PlaylistDetails from) {
        id = from.id;
        name = from.name;
        description = from.description;
        folder = from.folder;
        author = from.author;
        creator = from.creator;
        artist = from.artist;
        album = from.album;
        link = from.link;
        info = from.info;
        category = from.category;
        artwork = from.artwork;
        artworkUrl = from.artworkUrl;
        imageUrl = from.imageUrl;
        image = from.image;
        baseUrl = from.baseUrl;
        sourceUrl = from.sourceUrl;
        cache = from.cache;
        maxPlayCount = from.maxPlayCount;
        sort = from.sort;
        repeatMode = from.repeatMode;
        shuffleMode = from.shuffleMode;
    }
}
