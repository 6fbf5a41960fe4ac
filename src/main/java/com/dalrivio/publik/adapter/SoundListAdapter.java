/*
 * Lists the tracks of one cloud category and lets the user preview and pick one. Each MusicItem
 * goes from STATUS_ONLINE to STATUS_DOWNLOADING when tapped and to STATUS_LOCAL when its download
 * finishes, or back online when cancelled; a local track lives at the file given by localPath.
 * Tapping a local track checks it and plays it on a looping MediaPlayer shared by the whole list,
 * and its use button then stops the preview and passes the track to the selection listener. The
 * host must forward its lifecycle calls so the preview pauses, resumes and stops, and downloads
 * are cancelled, with the screen.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;
import com.dalrivio.publik.R;
import com.dalrivio.publik.fragment.SoundSelectionFragment;
import com.dalrivio.publik.model.AudioMusicInfo;
import com.dalrivio.publik.model.MyMusicInfo;
import com.dalrivio.publik.model.WebMusicInfo;
import com.dalrivio.publik.utils.StoragePaths;
import com.sr.core.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The music of one cloud category. A tap downloads a track not on the phone yet, or plays it; the
 * "use" button of the playing track hands it to the selection listener.
 */
public class SoundListAdapter extends BaseAdapter {
    /**
     * Item states: on the server only, downloading, on the phone.
     */
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_LOCAL = 3;

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<MusicItem> items = new ArrayList<>();
    /**
     * Running downloads, kept so onDestroy can cancel them; several can run at once.
     */
    private final ArrayList<DownLoadUtils> downloads = new ArrayList<>();
    private SoundSelectionFragment.SelectionCallback selectionListener;
    private ListView listView;
    /**
     * The only preview player; playPreview releases any previous one before creating the next, so
     * at most one track plays.
     */
    private MediaPlayer player;
    /**
     * Checked row, or -1; it marks the row that shows the use button and the selected look.
     */
    private int checkedPosition = -1;
    /**
     * While true every tap is ignored.
     */
    private boolean loading = false;
    /**
     * Set only when onPause paused a playing preview, so onResume restarts just that case.
     */
    private boolean resumePlayback = false;

    public SoundListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setSelectionListener(SoundSelectionFragment.SelectionCallback listener) {
        selectionListener = listener;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Marks a track already downloaded as on the phone.
     */
    public void initItem(MusicItem item) {
        // Only online items are upgraded; a downloading item is left alone even if its file
        // already exists.
        if (item.status == STATUS_ONLINE && new File(localPath(item)).exists()) {
            item.status = STATUS_LOCAL;
        }
    }

    /**
     * Replaces the list; the track whose file is selectedPath is checked.
     */
    public void setData(List<MusicItem> list, String selectedPath) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        checkedPosition = -1;
        // The first track whose local path equals selectedPath is checked; an empty path or no
        // match leaves nothing checked.
        for (int i = 0; !TextUtils.isEmpty(selectedPath) && i < items.size(); i++) {
            if (selectedPath.equals(localPath(items.get(i)))) {
                checkedPosition = i;
                break;
            }
        }
        notifyDataSetChanged();
        if (listView != null && checkedPosition >= 0) {
            // Scrolls the list so the checked track is in view.
            listView.setSelection(checkedPosition);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Stops the preview and clears the check.
     */
    public void reset() {
        stopPreview();
        checkedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * A tap on a track: a track on the phone plays (or stops if it is playing), any other starts
     * its download, and plays once it is there.
     */
    public void onItemClick(View view, int position, boolean fromUse) {
        if (loading || position < 0 || position >= items.size()) {
            return;
        }
        MusicItem item = items.get(position);
        // Taps on a downloading track match neither branch and are ignored.
        if (item.status == STATUS_LOCAL) {
            if (fromUse) {
                onUse(item);
                return;
            }
            // A second tap on the checked, playing track stops it but leaves it checked, so its
            // use button stays.
            if (position == checkedPosition && player != null && player.isPlaying()) {
                stopPreview();
            } else {
                checkedPosition = position;
                playPreview(localPath(item));
            }
            notifyDataSetChanged();
        } else if (item.status == STATUS_ONLINE) {
            download(item, position);
        }
    }

    private void download(final MusicItem item, final int position) {
        WebMusicInfo info = item.musicInfo.getmInfo();
        if (info == null || TextUtils.isEmpty(info.getUrl())) {
            return;
        }
        // The status changes before the download starts, so the row shows its bar and further taps
        // on it are ignored.
        item.status = STATUS_DOWNLOADING;
        item.progress = 0;
        notifyDataSetChanged();
        // The download goes straight to the track's local path, so once finished, initItem and
        // setData find it there.
        final DownLoadUtils down = new DownLoadUtils(context, position, info.getUrl(), localPath(item));
        downloads.add(down);
        down.DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int progress) {
                item.progress = progress;
                notifyDataSetChanged();
            }

            @Override
            public void Finished(long id, String path) {
                downloads.remove(down);
                item.status = STATUS_LOCAL;
                // A finished download becomes the checked track and starts playing, replacing any
                // preview already running.
                checkedPosition = position;
                playPreview(path);
                notifyDataSetChanged();
            }

            @Override
            public void Canceled(long id) {
                downloads.remove(down);
                // A cancelled track returns to online and can be downloaded again by another tap.
                item.status = STATUS_ONLINE;
                notifyDataSetChanged();
            }
        });
    }

    private void onUse(MusicItem item) {
        // The preview is stopped before the track is handed over, so it does not keep playing
        // after selection.
        stopPreview();
        if (selectionListener != null) {
            WebMusicInfo info = item.musicInfo.getmInfo();
            // The duration is cast to int before being passed twice to AudioMusicInfo.
            int duration = (int) info.getDuration();
            selectionListener.onMusicSelected(new AudioMusicInfo(localPath(item), info.getName(), 0,
                    duration, duration));
        }
    }

    /**
     * The file a track is downloaded to, named after its id.
     */
    private static String localPath(MusicItem item) {
        WebMusicInfo info = item.musicInfo.getmInfo();
        String name = info == null ? "" : info.getId();
        File dir = new File(StoragePaths.getMusicDir());
        // Creates the music directory if needed, so every caller gets a path whose folder exists.
        StoragePaths.ensureDir(dir);
        // Example: a track with id 42 maps to cloud_42.mp3 in the music directory.
        return new File(dir, "cloud_" + name + ".mp3").getAbsolutePath();
    }

    private void playPreview(String path) {
        stopPreview();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setLooping(true);
            // Prepares synchronously, so this call blocks until the file is ready; any failure
            // releases the player again while the check stays set.
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            stopPreview();
        }
    }

    private void stopPreview() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void onStart() {
        resumePlayback = false;
    }

    public void onResume() {
        // A player released by onStop is null here, so nothing restarts after the screen was
        // stopped.
        if (resumePlayback && player != null) {
            player.start();
        }
        resumePlayback = false;
    }

    public void onPause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            resumePlayback = true;
        }
    }

    public void onStop() {
        // Releasing here means the preview does not come back after onStop, though the check
        // stays.
        stopPreview();
        resumePlayback = false;
    }

    public void onDestroy() {
        stopPreview();
        // Every running download is told to cancel, and the list is then dropped.
        for (DownLoadUtils down : downloads) {
            down.setCancel();
        }
        downloads.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.editor12_item_sound, parent, false);
        }
        MusicItem item = items.get(position);
        WebMusicInfo info = item.musicInfo.getmInfo();
        ((TextView) view.findViewById(R.id.editor12_tv_sound_name)).setText(info == null ? "" : info.getName());
        ((TextView) view.findViewById(R.id.editor12_tv_sound_duration)).setText(
                info == null ? "" : TimeFormatter.formatTime(info.getDuration(), false, true));
        ProgressBar progressBar = view.findViewById(R.id.editor12_pb_sound);
        progressBar.setVisibility(item.status == STATUS_DOWNLOADING ? View.VISIBLE : View.GONE);
        progressBar.setProgress(item.progress);
        View useButton = view.findViewById(R.id.editor12_btn_sound_use);
        // The use button shows only on the checked track, and only once it is on the phone.
        useButton.setVisibility(position == checkedPosition && item.status == STATUS_LOCAL ? View.VISIBLE : View.GONE);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The use tap goes through onItemClick with fromUse set, so the loading, range and
                // status checks apply again.
                onItemClick(v, position, true);
            }
        });
        view.setSelected(position == checkedPosition);
        return view;
    }

    /**
     * A row of the list: the track, its state and where it stands in the list's sections.
     */
    public static class MusicItem {
        public MyMusicInfo musicInfo;
        public int type;
        public int status;
        public int groupIndex;
        public int childIndex;
        /**
         * Download progress, 0..100.
         */
        int progress;
    }
}
