package com.dalrivio.publik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.base.http.NameValuePair;
import com.alvaza.base.net.HttpClient;
import com.alvaza.models.MVInfo;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.MVAEAdapter;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.MvItem;
import com.dalrivio.publik.utils.EditParams;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.GraffitiListHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The MV panel: "none", the screen's default MV, then the MV catalogue. The chosen MV goes into
 * the screen's edit settings and onto its video. In the full editor the panel has sure and cancel;
 * cancel puts back the MV it was opened with.
 */
public class MVFragment extends BaseFragment {
    private boolean newApi;
    private String url;
    /**
     * True inside the full editor, which confirms and cancels the panel.
     */
    private boolean inEditor;
    private boolean lite = false;
    private MvItem defaultMv;
    private EditorHost host;
    private GraffitiListHolder holder;
    private MVAEAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int openedMvId;
    private float openedAspect;

    public MVFragment() {
    }

    /**
     * @param newApi   true for the new catalogue service (GET), false for the old one (POST)
     * @param url      the catalogue of MV templates
     * @param inEditor true inside the full editor
     */
    public MVFragment(boolean newApi, String url, boolean inEditor) {
        this.newApi = newApi;
        this.url = url;
        this.inEditor = inEditor;
    }

    /**
     * Lite: the panel is a tab of its screen, with no title bar.
     */
    public void setLite(boolean lite) {
        this.lite = lite;
    }

    public void setDefaultMv(MvItem mvItem) {
        defaultMv = mvItem;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity implements EditorHost and EditorConfig.
        host = (EditorHost) context;
        holder = ((EditorConfig) context).getGraffitiListHolder();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.editor12_fragment_mv, container, false);
        setViewVisibility(R.id.editor12_panel_title, !lite);
        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.editor12_mv);
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onSure();
            }
        });
        RecyclerView recyclerView = $(R.id.editor12_rv_data);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new MVAEAdapter(getContext());
        adapter.setListener(new ValueListener<MVInfo>() {
            @Override
            public void onValueChanged(int position, MVInfo info) {
                applyMv(info == null ? 0 : info.getId(), info == null ? 0 : info.getAspectRatio());
            }
        });
        recyclerView.setAdapter(adapter);
        if (holder instanceof EditParams) {
            openedMvId = ((EditParams) holder).getMvId();
            openedAspect = ((EditParams) holder).getMvAspectRatio();
        }
        ArrayList<MVAEAdapter.MvEntry> entries = new ArrayList<>();
        entries.add(new MVAEAdapter.MvEntry(getString(R.string.editor12_mv_none), null, null));
        if (defaultMv != null) {
            MVAEAdapter.MvEntry entry = new MVAEAdapter.MvEntry(defaultMv.getName(), defaultMv.getCover(), null);
            entry.localPath = defaultMv.getLocalPath();
            entry.mvInfo = new MVInfo(defaultMv.getMvId(), defaultMv.getAspectRatio(),
                    defaultMv.getHeadDuration() / 1000f, defaultMv.getLastDuration() / 1000f);
            entries.add(entry);
        }
        adapter.setData(entries, 0);
        int checked = adapter.indexOfMv(openedMvId);
        adapter.setChecked(checked < 0 ? 0 : checked);
        loadCatalogue(entries);
        return mRoot;
    }

    /**
     * Reads the catalogue ({"code":0,"data":[{name, cover, file}]}) and lists it after the
     * entries already there.
     */
    private void loadCatalogue(final ArrayList<MVAEAdapter.MvEntry> entries) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The MV templates are the catalogue's "mvae2" kind, asked for by type as the
                // other catalogue loaders ask for theirs.
                NameValuePair type = new NameValuePair("type", "mvae2");
                String reply = newApi ? HttpClient.get(url, type) : HttpClient.PostJson(url, new NameValuePair[]{type});
                final ArrayList<MVAEAdapter.MvEntry> list = new ArrayList<>(entries);
                try {
                    JSONObject json = new JSONObject(reply);
                    JSONArray data = json.optInt("code", -1) == 0 ? json.optJSONArray("data") : null;
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        list.add(new MVAEAdapter.MvEntry(item.optString("name"), item.optString("cover"),
                                item.optString("file")));
                    }
                } catch (Exception e) {
                    // No reply or no catalogue: only the entries already listed stay.
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRunning && adapter != null) {
                            int checked = adapter.getSelectedPosition();
                            adapter.setData(list, checked);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Puts the MV (0 for none) into the edit settings and onto the video, and plays it.
     */
    private void applyMv(int mvId, float aspectRatio) {
        if (holder instanceof EditParams) {
            ((EditParams) holder).setMv(mvId, aspectRatio);
        }
        VirtualVideo video = host.getVirtualVideo();
        if (video != null) {
            video.setMV(mvId);
        }
        host.reload(false);
        MVAEAdapter.notifyApplied();
    }

    /**
     * Leaves the panel with the MV it was opened with.
     */
    public void onCancel() {
        int current = holder instanceof EditParams ? ((EditParams) holder).getMvId() : openedMvId;
        if (current != openedMvId) {
            applyMv(openedMvId, openedAspect);
        }
        if (inEditor) {
            host.onBack();
        }
    }

    @Override
    public int onBackPressed() {
        onCancel();
        return 1;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
