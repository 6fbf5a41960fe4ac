/*
 * Fills a grid with fonts. A built-in default entry is always first, and catalogue entries are
 * fetched from fontUrl on a background thread the first time the grid is shown. A click on a font
 * that is already on disk reports its path to the FontListener. A click on any other font starts
 * one download into the ttf directory, and when that download finishes the font is reported.
 * recycle stops the download, drops the catalogue entries and raises generation. That keeps a
 * fetch still in flight from adding stale entries, and lets the next onShow fetch the catalogue
 * again.
 */
package com.dalrivio.publik;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;
import com.dalrivio.publik.utils.LocaleUtils;
import com.dalrivio.publik.utils.StoragePaths;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The font grid of the caption panels. The first entry is the default font; the others come from
 * the font catalogue at fontUrl and are downloaded on first use. A chosen font is reported by its
 * local file; the default one by the default_ttf label.
 */
public class FontLoader {
    public final FontAdapter adapter;
    private final GridView gridView;
    private final FontListener listener;
    private final String fontUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set before the fetch starts, so repeated onShow calls start no second request. A failed or
     * empty reply is not asked for again until recycle clears this flag.
     */
    private boolean loaded = false;
    /**
     * Raised by each recycle; a catalogue result is added only if the generation it started under
     * is still current.
     */
    private int generation = 0;
    /**
     * Non-null while a font download runs; only one download runs at a time.
     */
    private DownLoadUtils download;

    /**
     * @param checkDefault true checks the default font at first
     */
    public FontLoader(GridView gridView, FontListener listener, boolean checkDefault, String fontUrl) {
        this.gridView = gridView;
        this.listener = listener;
        this.fontUrl = fontUrl;
        Context context = gridView.getContext();
        adapter = new FontAdapter();
        FontInfo defaultFont = new FontInfo();
        defaultFont.name = context.getString(R.string.default_ttf);
        // The label doubles as the local path, so the default font counts as present and a click
        // reports the label itself.
        defaultFont.localPath = defaultFont.name;
        adapter.fonts.add(defaultFont);
        if (checkDefault) {
            adapter.setChecked(0);
        }
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFontClick(position);
            }
        });
    }

    /**
     * The grid is shown: the catalogue is read once.
     */
    public void onShow() {
        gridView.setVisibility(View.VISIBLE);
        if (!loaded && !TextUtils.isEmpty(fontUrl)) {
            loaded = true;
            // The generation is captured before the thread starts, so its result can be checked
            // against recycle calls that happen later.
            final int gen = generation;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<FontInfo> list = parse(LocaleUtils.request(fontUrl, "font"));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // recycle ran after this fetch began, so its list belongs to a dropped
                            // catalogue and is discarded.
                            if (gen != generation) {
                                return;
                            }
                            adapter.fonts.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    public void onHide() {
        gridView.setVisibility(View.GONE);
    }

    public void clearSelection() {
        adapter.setChecked(-1);
    }

    /**
     * Stops a running download and drops the catalogue.
     */
    public void recycle() {
        if (download != null) {
            download.setCancel();
            download = null;
        }
        // Removing pending posts also drops a catalogue result waiting to be added.
        handler.removeCallbacksAndMessages(null);
        // Everything after index 0 is cleared, so the default entry survives a recycle.
        adapter.fonts.subList(1, adapter.fonts.size()).clear();
        adapter.notifyDataSetChanged();
        loaded = false;
        generation++;
    }

    public void release() {
        recycle();
    }

    /**
     * Reply {"code":0,"data":[{name, file, cover}]}; anything else gives no fonts.
     */
    private ArrayList<FontInfo> parse(String reply) {
        ArrayList<FontInfo> list = new ArrayList<>();
        if (TextUtils.isEmpty(reply)) {
            return list;
        }
        try {
            JSONObject json = new JSONObject(reply);
            // optInt yields -1 when "code" is missing, which is treated the same as a non-zero
            // code.
            if (json.optInt("code", -1) != 0) {
                return list;
            }
            JSONArray data = json.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                FontInfo info = new FontInfo();
                info.name = item.optString("name");
                info.url = item.optString("file");
                info.icon = item.optString("cover");
                // A font fetched in an earlier session is found on disk by the same hashed name,
                // so it is marked as present without a new download.
                File file = new File(StoragePaths.getTtfDir(), fileName(info.url));
                if (file.exists()) {
                    info.localPath = file.getAbsolutePath();
                }
                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private static String fileName(String url) {
        // The file name is the hexadecimal hashCode of the URL plus ".ttf", so parse and
        // onFontClick work out the same path for a given URL.
        return Integer.toHexString(url.hashCode()) + ".ttf";
    }

    private void onFontClick(final int position) {
        final FontInfo info = adapter.getFontInfo(position);
        // A font with a local path is reported at once, without a download.
        if (!TextUtils.isEmpty(info.localPath)) {
            adapter.setChecked(position);
            listener.onFontSelected(info.localPath, position);
            return;
        }
        // Clicks during a running download, and clicks on entries without a URL, are ignored.
        if (download != null || TextUtils.isEmpty(info.url)) {
            return;
        }
        String savePath = new File(StoragePaths.getTtfDir(), fileName(info.url)).getAbsolutePath();
        download = new DownLoadUtils(gridView.getContext(), position, info.url, savePath);
        download.DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int progress) {
            }

            @Override
            public void Finished(long id, String path) {
                // Clearing the field lets the next click start another download. The path the
                // downloader reports is stored on the entry, so later clicks select the font
                // directly.
                download = null;
                info.localPath = path;
                adapter.setChecked(position);
                listener.onFontSelected(path, position);
            }

            @Override
            public void Canceled(long id) {
                download = null;
            }
        });
    }

    public interface FontListener {
        /**
         * @param path the font file, or the default_ttf label for the default font
         */
        void onFontSelected(String path, int position);
    }

    public static class FontInfo {
        public String name;
        public String url;
        public String icon;
        /**
         * The downloaded file; empty until then.
         */
        public String localPath;
    }

    public class FontAdapter extends BaseAdapter {
        private final ArrayList<FontInfo> fonts = new ArrayList<>();
        /**
         * -1 means no entry is checked; setChecked refreshes the grid so the highlight moves.
         */
        private int checked = -1;

        public FontInfo getFontInfo(int position) {
            return fonts.get(position);
        }

        public void setChecked(int position) {
            checked = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fonts.size();
        }

        @Override
        public Object getItem(int position) {
            return fonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(parent.getContext());
                int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
                view.setPadding(padding, padding, padding, padding);
                view.setSingleLine(true);
            }
            FontInfo info = fonts.get(position);
            view.setText(info.name);
            view.setSelected(position == checked);
            // Catalogue fonts that are neither downloaded nor checked are drawn at 0.6 alpha. The
            // default entry has no URL, so it is always drawn at full alpha.
            view.setAlpha(position == checked || TextUtils.isEmpty(info.url) || !TextUtils.isEmpty(info.localPath)
                    ? 1f : 0.6f);
            return view;
        }
    }
}
