/*
 * Lists the inscription groups of one type read from the bundled asset inscription.json and lets
 * the user apply a group or open it. onCreate takes the type from the "type" argument;
 * onCreateView binds the views, builds the adapter over the inscriptions list and loads the asset,
 * parsing the groups of the matching type into that same list before notifying the adapter.
 * Adapter action -1 writes a group's lines into ZishuoState and calls onApplied; action -2 passes
 * its title and lines to onInscriptionSelected. The refresh and load-more gestures end at once
 * without reloading anything.
 */
package com.dalrivio.lite.demo.zishuo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.zishuo.adapter.InscriptionAdapter;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.ui.MyRefreshLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简介：铭文div
 */
public class InscriptionFragment extends BaseFragment {

    private MyRefreshLayout refreshLayout;
    private InscriptionAdapter adapter;
    private RecyclerView inscriptionList;
    private InscriptionListener listener;

    /**
     * Created once in the constructor and shared with the adapter; loadInscriptions clears and
     * refills it in place so the adapter keeps seeing the same list.
     */
    private ArrayList<InscriptionGroup> inscriptions;
    /**
     * Type to show; while null or empty, loadInscriptions loads nothing.
     */
    private String filterType = null;

    public InscriptionFragment() {
        inscriptions = new ArrayList<>();
    }

    public static InscriptionFragment newInstance(String type) {
        InscriptionFragment fragment = new InscriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void bindViews() {
        refreshLayout = $(R.id.swipe_inscription);
        inscriptionList = $(R.id.rv_inscription);
    }

    /**
     * Expects an array of objects with "type" and "data", where each data entry has "title", "num"
     * and a "content" array of strings; only the first object whose type matches is read. A
     * missing key throws JSONException, which is caught: groups added before the failure stay in
     * the list but the adapter is not notified.
     */
    private void parseInscriptions(String json, String type) {

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String typeString = jsonObject.getString("type");
                // type is non-empty here because loadInscriptions returns early otherwise.
                if (typeString.equals(type)) {
                    JSONArray dataJsonArray = jsonObject.getJSONArray("data");
                    if (dataJsonArray == null) {
                        break;
                    }
                    for (int j = 0; j < dataJsonArray.length(); j++) {
                        InscriptionGroup inscriptionGroup = new InscriptionGroup();
                        JSONObject data = dataJsonArray.getJSONObject(j);
                        String title = data.getString("title");
                        String num = data.getString("num");
                        JSONArray contentJsonArray = data.getJSONArray("content");
                        ArrayList<String> content = new ArrayList<>(contentJsonArray.length());
                        for (int k = 0; k < contentJsonArray.length(); k++) {
                            content.add(contentJsonArray.getString(k));
                        }
                        inscriptionGroup.setTitle(title);
                        inscriptionGroup.setNum(num);
                        inscriptionGroup.setContent(content);
                        inscriptions.add(inscriptionGroup);
                    }
                    break;
                }
            }
            // Runs even when no type matched, so the list then shows empty.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {
        adapter = new InscriptionAdapter(getContext(), inscriptions);
        inscriptionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        inscriptionList.setAdapter(adapter);

        adapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int action, Object data) {
                // Action codes from the adapter: -1 applies the group as subtitles, -2 opens it;
                // other codes are ignored, and nothing is forwarded without a listener.
                if (action == -1) {
                    ZishuoState.getInstance().setSubtitles(((InscriptionGroup) data).getContent());
                    if (listener != null) {
                        listener.onApplied();
                    }
                } else if (action == -2) {
                    if (listener != null) {
                        listener.onInscriptionSelected(((InscriptionGroup) data).getTitle(),
                                ((InscriptionGroup) data).getContent());
                    }
                }
            }
        });
        // Both gestures just end their animation; no data is reloaded.
        refreshLayout.setOnLoadListener(new MyRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                refreshLayout.finishLoad();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);
            }
        });
        // The refresh layout is reset before the first load.
        refreshLayout.reset();
        loadInscriptions();
    }

    /**
     * Reads the whole asset line by line and joins the lines without separators, which still gives
     * valid JSON because line breaks are only whitespace between tokens. On IOException, whatever
     * was read so far is parsed anyway; an empty string then fails in parseInscriptions and is
     * caught there.
     */
    private void loadInscriptions() {
        if (TextUtils.isEmpty(filterType))
            return;
        inscriptions.clear();

        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream caption = getContext().getAssets().open("inscription.json");
            InputStreamReader inputStreamReader = new InputStreamReader(caption);
            BufferedReader bufferReader = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = bufferReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferReader.close();
            inputStreamReader.close();
            caption.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        parseInscriptions(stringBuilder.toString(), filterType);
    }

    public void setListener(InscriptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments filterType stays null and no inscriptions are loaded.
        if (getArguments() != null)
            filterType = getArguments().getString("type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must precede setupViews, which uses the list and refresh views it assigns.
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_inscription, container, false);
        bindViews();
        setupViews();
        return mRoot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface InscriptionListener {
        void onApplied();

        void onInscriptionSelected(String title, ArrayList<String> content);
    }

    /**
     * Plain holder for one parsed entry: title, the "num" value kept as a string, and the lines of
     * text.
     */
    public class InscriptionGroup {
        private String title;
        private String num;
        private ArrayList<String> content;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContent(ArrayList<String> content) {
            this.content = content;
        }

        public ArrayList<String> getContent() {
            return content;
        }

        public void setNum(String num) {
            this.num = num;
        }

        public String getNum() {
            return num;
        }
    }
}
