/*
 * Opens a music picker and returns the pick through the caller's onActivityResult. The static
 * openers build an Intent, and onCreate reads its "cloud" flag to choose one of two modes. In the
 * cloud mode, the two catalogue urls go to a SoundSelectionFragment. In the local mode, localMusic
 * is filled from the media store and its names are listed. The static mediaType must be set before
 * opening, since onCreate reads it then. Both modes end in onSelected, which sets RESULT_OK with
 * the chosen AudioMusicInfo and finishes; cancel and back leave with no result set here.
 */
package com.dalrivio.publik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivio.publik.fragment.SoundSelectionFragment;
import com.dalrivio.publik.model.AudioMusicInfo;
import com.dalrivio.publik.model.CloudAuthorizationInfo;

import java.util.ArrayList;

/**
 * Picks a music: from the phone's audio (or the sound of its videos), or from the cloud
 * catalogue (categories and their music). The choice goes back as an AudioMusicInfo in
 * "musicinfo.....".
 */
public class MoreMusicActivity extends BaseActivity {
    public static final String EXTRA_MUSIC_INFO = "musicinfo.....";
    /**
     * Request code of the openers that give none.
     */
    private static final int REQUEST_MUSIC = 1000;
    /**
     * Extras read back in onCreate; with "cloud" absent, the screen opens in local mode.
     */
    private static final String EXTRA_CLOUD = "cloud";
    private static final String EXTRA_TYPE_URL = "type_url";
    private static final String EXTRA_MUSIC_URL = "music_url";

    /**
     * Local source of the next opening: 0 the audio files, 1 the sound of the videos.
     */
    public static int mediaType = 0;

    /**
     * Filled once in onCreate by loadLocalMusic. Its positions match the ListView rows, since the
     * names are built from it in the same order.
     */
    private final ArrayList<AudioMusicInfo> localMusic = new ArrayList<>();

    /**
     * Local music, answered under requestCode.
     */
    public static void openLocalMusic(Activity activity, boolean local, int requestCode) {
        // The flag is stored inverted: local true puts false under "cloud", which onCreate reads
        // as the local mode. Local false opens the cloud mode with no urls put in the Intent.
        Intent intent = new Intent(activity, MoreMusicActivity.class);
        intent.putExtra(EXTRA_CLOUD, !local);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as openLocalMusic, as is openLocal below.
     */
    public static void startForResult(Activity activity, boolean local, int requestCode) {
        openLocalMusic(activity, local, requestCode);
    }

    public static void openLocal(Activity activity, boolean local, int requestCode) {
        openLocalMusic(activity, local, requestCode);
    }

    /**
     * The cloud catalogue: categories from typeUrl, their music from musicUrl. The callers' flag
     * tells which catalogue service the urls belong to; both are read alike here.
     */
    public static void openCloud(Activity activity, boolean cloud, String typeUrl, String musicUrl,
            CloudAuthorizationInfo authInfo, int requestCode) {
        // Always opens the cloud mode; only the two urls travel in the Intent, and the result
        // comes back under requestCode.
        Intent intent = new Intent(activity, MoreMusicActivity.class);
        intent.putExtra(EXTRA_CLOUD, true);
        intent.putExtra(EXTRA_TYPE_URL, typeUrl);
        intent.putExtra(EXTRA_MUSIC_URL, musicUrl);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openNetworkMusic(Activity activity, boolean cloud, String typeUrl, String musicUrl,
            CloudAuthorizationInfo authInfo) {
        // Answered under REQUEST_MUSIC, as are startCloudMusic and the five-argument start below,
        // so the caller's onActivityResult must check that value.
        openCloud(activity, cloud, typeUrl, musicUrl, authInfo, REQUEST_MUSIC);
    }

    public static void startCloudMusic(Activity activity, boolean cloud, String typeUrl, String musicUrl,
            CloudAuthorizationInfo authInfo) {
        openCloud(activity, cloud, typeUrl, musicUrl, authInfo, REQUEST_MUSIC);
    }

    public static void start(Activity activity, boolean cloud, String typeUrl, String musicUrl,
            CloudAuthorizationInfo authInfo) {
        openCloud(activity, cloud, typeUrl, musicUrl, authInfo, REQUEST_MUSIC);
    }

    /**
     * A catalogue of sounds (the sound panel's), from typeUrl and musicUrl.
     */
    public static void start(Context context, String typeUrl, String musicUrl, int requestCode) {
        // The cast throws ClassCastException unless context is an Activity, which
        // startActivityForResult needs.
        openCloud((Activity) context, true, typeUrl, musicUrl, null, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor12_activity_more_music);
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Intent intent = getIntent();
        TextView title = $(R.id.tvBottomTitle);
        ListView listView = $(R.id.lv_local_music);
        // Defaults to false, so an Intent made without the cloud extra lands in local mode.
        if (intent.getBooleanExtra(EXTRA_CLOUD, false)) {
            title.setText(R.string.editor12_cloud_music);
            listView.setVisibility(View.GONE);
            // The fragment loads the catalogue itself; its callback routes cancel to back and a
            // pick to onSelected.
            SoundSelectionFragment fragment = SoundSelectionFragment.newInstance(
                    intent.getStringExtra(EXTRA_TYPE_URL), intent.getStringExtra(EXTRA_MUSIC_URL));
            fragment.setSelectionCallback(new SoundSelectionFragment.SelectionCallback() {
                @Override
                public void onCancel() {
                    onBackPressed();
                }

                @Override
                public void onMusicSelected(AudioMusicInfo soundInfo) {
                    onSelected(soundInfo);
                }
            });
            // The fragment fills fl_music_container while the local ListView stays hidden.
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_music_container, fragment).commit();
        } else {
            // mediaType 1 reads the sound of videos; any other value reads audio files.
            title.setText(mediaType == 1 ? R.string.editor12_video_music : R.string.editor12_local_music);
            // Runs inside onCreate, so the query has finished before the adapter is built from
            // localMusic.
            loadLocalMusic(mediaType == 1);
            ArrayList<String> names = new ArrayList<>();
            for (AudioMusicInfo info : localMusic) {
                names.add(info.getName());
            }
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            // With nothing readable, or nothing left after filtering, the empty view shows instead
            // of the list.
            listView.setEmptyView($(R.id.tv_empty));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes localMusic directly, because the adapter rows were built
                    // from it in order.
                    onSelected(localMusic.get(position));
                }
            });
        }
    }

    /**
     * Reads the audio files, or the videos (whose sound is used), from the media store.
     */
    private void loadLocalMusic(boolean fromVideo) {
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DURATION};
        Cursor cursor = null;
        try {
            // Newest first by DATE_ADDED; the projected columns are read by index: 0 path, 1 name,
            // 2 duration.
            cursor = getContentResolver().query(fromVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                int duration = cursor.getInt(2);
                // Rows with no path, or with a duration of zero or less, are skipped.
                if (TextUtils.isEmpty(path) || duration <= 0) {
                    continue;
                }
                String name = cursor.getString(1);
                // A missing display name falls back to the path, so every row has a label.
                localMusic.add(new AudioMusicInfo(path, TextUtils.isEmpty(name) ? path : name, 0, duration, duration));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            // In finally, so the cursor is closed after the exception too.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void onSelected(AudioMusicInfo info) {
        // The caller reads the info back under EXTRA_MUSIC_INFO.
        Intent data = new Intent();
        data.putExtra(EXTRA_MUSIC_INFO, info);
        setResult(RESULT_OK, data);
        finish();
    }
}
