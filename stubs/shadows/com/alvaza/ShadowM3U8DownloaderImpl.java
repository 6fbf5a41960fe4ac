// Robolectric shadow standing in for the native HLS downloader behind com.alvaza.M3U8DownloaderImpl
// (the engine's .so is not built here, and no run reaches the internet). A playlist given as a local
// file is read - its segment lengths (#EXTINF) and whether it is complete (#EXT-X-ENDLIST) - and any
// other url fails to open. Nothing is downloaded: StartDownload answers false.
package com.alvaza;

import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each context that nativeInit hands out keys a Playlist in one static map that lives across
 * instances. OpenM3U8 fills it from a local file that begins with #EXTM3U; IsOpened, Duration and
 * PlaylistEof then read it back. CloseM3U8 empties the Playlist but keeps it under its context,
 * and only nativeFinalize removes it from the map.
 */
@Implements(value = M3U8DownloaderImpl.class, isInAndroidSdk = false)
public class ShadowM3U8DownloaderImpl {
    private static final Map<Long, Playlist> PLAYLISTS = new HashMap<>();
    private static long nextContext = 1;

    private static final class Playlist {
        final List<Double> durations = new ArrayList<>();
        boolean opened;
        boolean ended;
    }

    @Implementation
    protected static synchronized long nativeInit(Object o) {
        final long context = nextContext++;
        PLAYLISTS.put(context, new Playlist());
        return context;
    }

    @Implementation
    protected static synchronized boolean OpenM3U8(long context, String url) {
        final Playlist playlist = PLAYLISTS.get(context);
        if (playlist == null || url == null) {
            return false;
        }
        playlist.durations.clear();
        playlist.ended = false;
        playlist.opened = false;
        final String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
        final File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("#EXTM3U")) {
                return false;
            }
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final String value = line.substring(8).split(",", 2)[0].trim();
                    playlist.durations.add(Double.parseDouble(value));
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    playlist.ended = true;
                }
            }
        } catch (IOException | NumberFormatException e) {
            return false;
        }
        playlist.opened = true;
        return true;
    }

    @Implementation
    protected static synchronized boolean IsOpened(long context) {
        final Playlist playlist = PLAYLISTS.get(context);
        return playlist != null && playlist.opened;
    }

    @Implementation
    protected static synchronized double Duration(long context, int i) {
        final Playlist playlist = PLAYLISTS.get(context);
        if (playlist == null || i < 0 || i >= playlist.durations.size()) {
            return 0;
        }
        return playlist.durations.get(i);
    }

    @Implementation
    protected static synchronized boolean PlaylistEof(long context) {
        final Playlist playlist = PLAYLISTS.get(context);
        return playlist != null && playlist.ended;
    }

    @Implementation
    protected static boolean StartDownload(long context, String path, double from, double to) {
        return false;
    }

    @Implementation
    protected static void StopDownload(long context) {
    }

    @Implementation
    protected static synchronized void CloseM3U8(long context) {
        final Playlist playlist = PLAYLISTS.get(context);
        if (playlist != null) {
            playlist.opened = false;
            playlist.ended = false;
            playlist.durations.clear();
        }
    }

    @Implementation
    protected static synchronized void nativeFinalize(long context) {
        PLAYLISTS.remove(context);
    }
}
