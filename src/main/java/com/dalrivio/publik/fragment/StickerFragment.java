/*
 * Edits the video's stickers as a working list. refresh copies the Timeline's stickers into the
 * list. A tap on a catalogue item downloads its picture, or reuses a saved copy, and adds it to
 * both the list and the preview video; delete removes one sticker from both. The catalogue is
 * fetched on a worker thread and handed to the main thread through handler. Sure writes the list
 * back to the Timeline; back, after any change, takes the list's pictures out of the video,
 * re-reads the Timeline and asks the host to reload the preview.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;
import com.alvaza.base.http.MD5;
import com.alvaza.base.http.NameValuePair;
import com.alvaza.base.net.HttpClient;
import com.alvaza.models.caption.CaptionLiteObject;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.ImageAdapter;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.BackgroundStyleItem;
import com.dalrivio.publik.model.StickerInfo;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The sticker panel: the stickers of the catalogue; a tap puts the sticker over the video from
 * the play position for three seconds (downloading it first). Delete takes away the last sticker
 * shown at the play position. Sure keeps the stickers on the timeline; back drops the changes.
 */
public class StickerFragment extends BaseFragment {
    /**
     * Display length in ms of a new sticker. placeSticker cuts it at the video's end, so at 8500
     * ms of a 10000 ms video a sticker shows for 1500 ms.
     */
    private static final int STICKER_DURATION = 3000;

    private String typeUrl;
    private String stickerUrl;
    private EditorHost host;
    private FrameLayout container;
    private ImageAdapter adapter;
    /**
     * Kept across view recreation: once it is filled, loadCatalogue shows it again without a new
     * request.
     */
    private final ArrayList<BackgroundStyleItem> catalogue = new ArrayList<>();
    /**
     * The panel's working list, a separate list from the Timeline's until sure commits it.
     */
    private final ArrayList<StickerInfo> stickers = new ArrayList<>();
    /**
     * Main-thread handler through which the worker thread hands back the catalogue; onDestroyView
     * drops its pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by each add or delete and cleared by refresh and sure; back undoes the preview only
     * while it is true.
     */
    private boolean changed = false;
    /**
     * Non-null while a picture downloads. addSticker ignores taps until the finish or cancel
     * callback, or back, clears it.
     */
    private DownLoadUtils download;

    /**
     * @param typeUrl        the catalogue's categories
     * @param stickerUrl     the catalogue's stickers
     * @param goneBottomMenu true hides the panel's sure/cancel bar
     * @param smallFunction  true for the one-tool screens
     */
    public static StickerFragment newInstance(String typeUrl, String stickerUrl, boolean goneBottomMenu,
            boolean smallFunction) {
        StickerFragment fragment = new StickerFragment();
        Bundle args = new Bundle();
        args.putString("type_url", typeUrl);
        args.putString("sticker_url", stickerUrl);
        args.putBoolean("param_gone_bottom_menu", goneBottomMenu);
        args.putBoolean("Small_function", smallFunction);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The view over the preview, whose size the stickers are placed in.
     */
    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    /**
     * Takes the stickers on the timeline as the panel's starting point.
     */
    public void refresh() {
        // The list is filled with new StickerInfo objects built from the Timeline's, so adding or
        // removing here leaves the Timeline's list as it is until sure.
        stickers.clear();
        for (StickerInfo info : Timeline.getInstance().getStickers()) {
            stickers.add(new StickerInfo(info));
        }
        changed = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement EditorHost; any other context makes this cast throw
        // ClassCastException.
        host = (EditorHost) context;
        Bundle args = getArguments();
        if (args != null) {
            typeUrl = args.getString("type_url");
            stickerUrl = args.getString("sticker_url");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.editor12_fragment_sticker, container, false);
        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.editor12_sticker_title);
        // The title bar shows unless the arguments set param_gone_bottom_menu; with no arguments
        // it shows.
        setViewVisibility(R.id.editor12_panel_title, getArguments() == null
                || !getArguments().getBoolean("param_gone_bottom_menu"));
        RecyclerView recyclerView = $(R.id.editor12_rv_data);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new ImageAdapter(getContext());
        adapter.setOnItemClickListener(new ValueListener<BackgroundStyleItem>() {
            @Override
            public void onValueChanged(int position, BackgroundStyleItem item) {
                addSticker(item.getPath());
            }
        });
        recyclerView.setAdapter(adapter);
        $(R.id.editor12_btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAtPosition();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the working list and clears changed, so a later back does not undo what
                // was kept.
                Timeline.getInstance().setStickers(stickers);
                changed = false;
                host.onSure();
            }
        });
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel takes the same path as back: the download is cancelled and any changes
                // are dropped.
                onBackPressed();
            }
        });
        loadCatalogue();
        return mRoot;
    }

    /**
     * Reads the stickers ({"code":0,"data":[{name, file, cover}]}) of the catalogue.
     */
    private void loadCatalogue() {
        // With no catalogue address, or a catalogue loaded before, the adapter gets the current
        // list and no request is made.
        if (TextUtils.isEmpty(stickerUrl) || !catalogue.isEmpty()) {
            adapter.setData(catalogue, -1);
            return;
        }
        // The request runs off the main thread; only the finished list is passed to the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<BackgroundStyleItem> list = new ArrayList<>();
                try {
                    String reply = HttpClient.get(stickerUrl, new NameValuePair("type", "stickers"),
                            new NameValuePair("typeurl", typeUrl == null ? "" : typeUrl));
                    JSONObject json = new JSONObject(reply);
                    // Items are read only when code is 0. Any other code, or a missing data array,
                    // leaves the list empty, and that empty list then replaces the catalogue.
                    JSONArray data = json.optInt("code", -1) == 0 ? json.optJSONArray("data") : null;
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        list.add(new BackgroundStyleItem(item.optString("cover"), item.optString("file"),
                                item.optString("name")));
                    }
                } catch (Exception e) {
                    // No reply or no catalogue: the list stays empty.
                    return;
                }
                // This point is reached only without an exception; after a failure nothing is
                // posted and the catalogue keeps its old contents. The catalogue and adapter are
                // touched only on the main thread, and the adapter only while isRunning holds.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        catalogue.clear();
                        catalogue.addAll(list);
                        if (isRunning && adapter != null) {
                            adapter.setData(catalogue, -1);
                        }
                    }
                });
            }
        }).start();
    }

    private void addSticker(String url) {
        if (TextUtils.isEmpty(url) || download != null) {
            return;
        }
        // The file name is the MD5 of the url, so the same sticker always maps to the same file,
        // and a copy already on disk is placed without downloading.
        String path = StoragePaths.newDownloadFilePath(MD5.getMD5(url), "png");
        if (StoragePaths.fileExists(path)) {
            placeSticker(url, path);
            return;
        }
        // Final copy of url for the download callback.
        final String stickerUrl = url;
        download = new DownLoadUtils(getContext(), 0, url, path);
        download.DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int progress) {
            }

            @Override
            public void Finished(long id, String path) {
                // Cleared before placing so that the next tap can start a download; the sticker is
                // placed only while isRunning holds.
                download = null;
                if (isRunning) {
                    placeSticker(stickerUrl, path);
                }
            }

            @Override
            public void Canceled(long id) {
                // Nothing is placed for a cancelled download.
                download = null;
            }
        });
    }

    /**
     * Shows the picture in the middle of the frame, from the play position on.
     */
    private void placeSticker(String url, String path) {
        VirtualVideo video = host.getVirtualVideo();
        if (video == null) {
            return;
        }
        // Example: start 2000 in a 12000 ms video gives end 5000. At the very end, where start
        // equals the duration, end is not past start and nothing is added.
        int start = host.getCurrentPosition();
        int end = Math.min(host.getDuration(), start + STICKER_DURATION);
        if (end <= start) {
            return;
        }
        CaptionLiteObject object = new CaptionLiteObject(getContext(), path);
        // Width over height of the preview layer; 1 when there is no layer or it has no height
        // yet.
        float aspect = container == null || container.getHeight() == 0 ? 1f
                : (float) container.getWidth() / container.getHeight();
        float half = 0.15f;
        // The rect is in fractions of the frame, and the vertical half is scaled by the aspect so
        // the sticker is square on screen. For a 1080x1920 layer, aspect 0.5625 gives (0.35,
        // 0.415625, 0.65, 0.584375), which is 324 by 324 pixels.
        object.setShowRectF(new RectF(0.5f - half, 0.5f - half * aspect, 0.5f + half, 0.5f + half * aspect));
        StickerInfo info = new StickerInfo();
        info.setId(TimeUtils.nextId());
        info.setIcon(url);
        ArrayList<CaptionLiteObject> list = new ArrayList<>();
        list.add(object);
        info.setList(list);
        info.setTimelineRange(start, end);
        // Added to both the working list and the preview video, and the editor is refreshed, so
        // the sticker shows before sure; back removes it again.
        stickers.add(info);
        video.addSubtitle(object);
        host.getEditor().refresh();
        changed = true;
    }

    private void deleteAtPosition() {
        int position = host.getCurrentPosition();
        // Scans from the newest entry, so where stickers overlap the last one added goes first,
        // and one tap removes at most one. Ends are inclusive: with [0,3000] and [2000,5000] at
        // 2500, the second is removed.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            StickerInfo info = stickers.get(i);
            if (info.getStart() <= position && position <= info.getEnd()) {
                removeFromVideo(info);
                stickers.remove(i);
                changed = true;
                host.getEditor().refresh();
                return;
            }
        }
    }

    private void removeFromVideo(StickerInfo info) {
        VirtualVideo video = host.getVirtualVideo();
        // With no video or no caption list, the video is left as it is.
        if (video != null && info.getList() != null) {
            for (CaptionLiteObject object : info.getList()) {
                video.deleteSubtitleObject(object);
            }
        }
    }

    @Override
    public int onBackPressed() {
        // The field is cleared here as well, so addSticker accepts taps again.
        if (download != null) {
            download.setCancel();
            download = null;
        }
        if (changed) {
            // The stickers of the timeline come back: the preview is rebuilt from them.
            for (StickerInfo info : stickers) {
                removeFromVideo(info);
            }
            refresh();
            host.reload(false);
        }
        // Called whether or not anything changed.
        host.onBack();
        return 1;
    }

    @Override
    public void onDestroyView() {
        // Drops a catalogue post that has not run yet; the worker thread itself is not stopped.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
