/*
 * Shows a horizontal row of template sorts and a horizontal list of music templates, loading sorts
 * through SortListModel and each sort's templates through TemplateLoader2, then downloading and
 * parsing a tapped template before passing it to the host activity. Loader and download callbacks
 * post messages to a Handler that updates the adapters, except onProgress, which updates the
 * adapter directly. The paths share the flat templates list, the per-sort groups, the per-URL
 * progress map and the current selection. onAttach must supply the host, and initHandler runs
 * first in onCreateView so later posts have a handler. Once the view is destroyed the handler is
 * nulled, and late callbacks return early.
 */
package com.dalrivio.lite.demo.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.dalrivio.lite.R;
import com.dalrivio.lite.MusicEditorHost;
import com.dalrivio.lite.adapter.MusicAEAdapter;
import com.dalrivio.lite.ae.AETemplateParser;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.net.loader.TemplateLoader2;
import com.dalrivio.publik.adapter.SortAdapter;
import com.dalrivio.publik.cache.ResourceManager;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.ui.ParallaxRecyclerView;
import com.dalrivio.publik.utils.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MusicAEFragment extends BaseFragment {
    private Context context;
    private MusicEditorHost host;
    private RecyclerView sortRecyclerView;
    private RecyclerView templateRecyclerView;
    private WrapContentLinearLayoutManager sortLayoutManager;
    private MusicAEAdapter templateAdapter;
    private SortAdapter sortAdapter;
    private SortListModel sortLoader;
    private TemplateLoader2 templateLoader;
    /**
     * Template to show and select first. cacheTemplateList puts it at the front of the first
     * sort's group when it was set through setDefaultTemplate.
     */
    private AETemplateInfo defaultTemplate = null;
    private String firstSortId;
    /**
     * Position of the last tapped sort. It starts at -2 so that, before any sort tap, the template
     * listener's check for position 0 is false.
     */
    private int selectedSortPosition = -2;
    /**
     * Set to 2 when sorts arrive and raised by one per onTemplatesLoaded call. MSG_LIST_READY
     * collects selected indices only from 8 on, for example after six template loads that follow
     * the sort load.
     */
    private int loadCount;
    private String selectedSortId;
    private ArrayList<ISortApi> sortItems = new ArrayList<>();
    /**
     * Flat list shown by the template adapter. onTemplatesLoaded refills it in place,
     * MSG_LIST_READY replaces it with the concatenation of all groups, and a finished download
     * swaps in the parsed entry.
     */
    List<AETemplateInfo> templates = new ArrayList<>();
    List<Integer> selectedIndices = new ArrayList<>();
    final WrapContentLinearLayoutManager templateLayoutManager = new WrapContentLinearLayoutManager(getContext());
    /**
     * Sort id whose group receives the default template. It is set to the first sort's id and
     * changed to "0" after the insert, so another group cached under that id does not get the
     * default again.
     */
    private String defaultSortId = "";
    /**
     * Sent as arg1 of the list-ready message when the default template was inserted; otherwise
     * arg1 is -1.
     */
    private final int defaultIndex = 200;
    private AETemplateInfo selectedTemplate;
    /**
     * Groups keyed by sort id. The same groups are also kept in arrival order, which is the order
     * MSG_LIST_READY concatenates.
     */
    private HashMap<String, TemplateGroup> groupsByKey = new HashMap<>();
    private List<TemplateGroup> groups = new ArrayList<>();
    /**
     * Progress per template URL. A present key means that URL is downloading, so repeat taps start
     * nothing. The adapter reads this same map through its progress provider.
     */
    private HashMap<String, Integer> downloadProgress = new HashMap<>();
    private final int MSG_LIST_READY = 53;
    private final int MSG_LOAD_FAILED = 54;
    private final int MSG_DOWNLOAD_START = 55;
    private final int MSG_DOWNLOAD_DONE = 56;
    private final int MSG_DOWNLOAD_CANCELED = -58;
    private Handler handler = null;
    private String requestUrl;
    private String appId;

    public MusicAEFragment() {
    }

    @SuppressLint("ValidFragment")
    public MusicAEFragment(String url, String id) {
        // Null or blank arguments become empty strings, which onCreateView reports as a failure
        // instead of loading. The no-argument constructor leaves both fields null, with the same
        // result.
        appId = TextUtils.isEmpty(id) ? "" : id.trim();
        requestUrl = TextUtils.isEmpty(url) ? "" : url.trim();
    }

    /**
     * The Handler is bound to the Looper of the thread calling onCreateView, so every posted
     * message is handled there.
     */
    private void initHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_FAILED:
                        // Replaces the loading text with the failure message; the template panel
                        // stays hidden.
                        TextView textView = $(R.id.tvLoading);
                        textView.setText(getString(R.string.veliteuisdk_load_http_failed));
                        break;
                    case MSG_LIST_READY:
                        // Posted by onLoadComplete without obj and by cacheTemplateList with the
                        // sort id as obj. Only the latter, and only when a template is selected,
                        // rebuilds the list; both kinds reveal the panel.
                        DialogUtils.dismissLoading();
                        if (msg.obj != null && selectedTemplate != null) {
                            List<AETemplateInfo> allTemplate = new ArrayList<>();
                            for (int i = 0; i < groups.size(); i++) {
                                TemplateGroup group = groups.get(i);
                                // Example: groups holding 1 and 3 templates give a 4-entry list in
                                // the order the groups arrived.
                                allTemplate.addAll(group.templates);
                            }
                            templates = allTemplate;
                            if (loadCount >= 8) {
                                for (int i = 0; i < templates.size(); i++) {
                                    if (templates.get(i).isSelected()) {
                                        // Index 1 is recorded as 0, while other selected indices
                                        // are recorded as they are; entries accumulate across
                                        // messages.
                                        if (i == 1) {
                                            selectedIndices.add(0);
                                        } else {
                                            selectedIndices.add(i);
                                        }
                                    }
                                }
                            }

                            // Matched by id. If the selected template is absent, -1 is passed to
                            // the adapter as the selected position.
                            int selectedPosition = -1;
                            for (int i = 0; i < allTemplate.size(); i++) {
                                if (allTemplate.get(i).getId().equals(selectedTemplate.getId())) {
                                    selectedPosition = i;
                                    break;
                                }
                            }

                            templateAdapter.setData(allTemplate, selectedPosition);
                        }
                        $(R.id.ll_ae).setVisibility(View.VISIBLE);
                        $(R.id.tvLoading).setVisibility(View.GONE);
                        break;
                    case MSG_DOWNLOAD_START:
                        templateAdapter.showDownloadStart(msg.arg1);
                        break;
                    case MSG_DOWNLOAD_DONE:
                        // arg1 is the index that Finished found by id, which can differ from the
                        // tapped position if the list changed during the download.
                        int downloadIndex = msg.arg1;
                        String groupId = (String) msg.obj;
                        // Rebinds the list so the adapter sees the parsed entry, keeping the
                        // adapter's current selection.
                        templateAdapter.setData(templates, templateAdapter.selectedPosition);
                        templateAdapter.showDownloadDone(downloadIndex);
                        // Runs selection again for the downloaded entry. If its local path is set
                        // and it is still the adapter's selection, the entry goes to the host.
                        selectItem(groupId, downloadIndex);
                        break;
                    case MSG_DOWNLOAD_CANCELED:
                        templateAdapter.showDownloadCanceled(msg.arg1);
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing by default.
                return false;
            }
        });
    }

    /**
     * Position -1 comes from the synthetic sort; it clears the host's template and the adapter
     * selection. For a valid position, a template with a local path reaches the host only if it is
     * already the adapter's selection. A template without a path is downloaded when
     * CoreUtils.checkNetworkInfo reports a nonzero state; at 0 a Wi-Fi toast is shown. Either way
     * the adapter selects it, and selectedTemplate is updated.
     */
    private void selectItem(String groupId, int position) {
        if (position >= 0) {
            Log.e(TAG, "position===>" + position);
            // Position must index the current templates list, or get throws.
            AETemplateInfo template = templates.get(position);
            if (template != null) {
                if (!TextUtils.isEmpty(template.getLocalPath())) {
                    if (templateAdapter.selectedPosition == position) {
                        host.onTemplateSelected(template);
                    }
                } else {
                    int state = CoreUtils.checkNetworkInfo(context);
                    if (state == 0) {
                        templateAdapter.setSelectedPosition(position);
                        onToast(R.string.veliteuisdk_please_open_wifi);
                    } else {
                        downloadTemplate(groupId, position, template);
                        templateAdapter.setSelectedPosition(position);
                    }
                }
                selectedTemplate = template;
            }
        } else {
            host.onTemplateSelected((AETemplateInfo) null);
            templateAdapter.setSelectedPosition(position);
        }
    }

    /**
     * Downloads at most one copy per URL at a time, into the loader's cache path for that URL. The
     * download id is the URL's hashCode widened to long, so URLs with equal hash codes share an
     * id. Every callback returns early once the fragment stops running or the handler is gone.
     */
    private void downloadTemplate(String groupId, final int position, final AETemplateInfo template) {
        final String url = template.getUrl();
        if (!downloadProgress.containsKey(url)) {
            long downloadId = url.hashCode();
            DownLoadUtils downLoadUtils = new DownLoadUtils(getContext(), downloadId,
                    url, templateLoader.getCachePath(url));
            downLoadUtils.setConfig(0, 50, 100);
            downLoadUtils.DownFile(new IDownFileListener() {
                @Override
                public void Canceled(long id) {
                    Log.e(TAG, "Canceled: " + id);
                    if (!isRunning || handler == null) {
                        return;
                    }
                    // Removing the marker lets the same template be tapped again to retry.
                    downloadProgress.remove(url);
                    handler.obtainMessage(MSG_DOWNLOAD_CANCELED, position, 0, url).sendToTarget();
                }

                @Override
                public void Finished(long id, String path) {
                    LogUtil.i(TAG, "Finished : " + path);
                    if (!isRunning || handler == null) {
                        return;
                    }
                    // The marker is cleared before parsing, so a parse failure also allows a
                    // retry.
                    downloadProgress.remove(url);
                    try {
                        AETemplateInfo info = AETemplateParser.parse(path);
                        info.setUrl(template.getUrl());
                        info.setName(template.getName());
                        info.setId(template.getId());
                        info.setGroupId(groupId);
                        // Replaces the list entry with the same id with the parsed template,
                        // keeping url, name and id from the list entry and tagging it with the
                        // group id. If parsing throws, a cancel message is sent instead.
                        int current = -1;
                        // The index is searched by id because the list may have been rebuilt
                        // during the download. If the id is no longer present, no message is sent.
                        for (int i = 0; i < templates.size(); i++) {
                            if (TextUtils.equals(templates.get(i).getId(), template.getId())) {
                                current = i;
                                break;
                            }
                        }
                        if (current >= 0) {
                            templates.set(current, info);
                            handler.obtainMessage(MSG_DOWNLOAD_DONE, current, 0, groupId).sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Both failure types send the originally tapped position, not a searched
                        // index.
                        handler.obtainMessage(MSG_DOWNLOAD_CANCELED, position, 0, url).sendToTarget();
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.obtainMessage(MSG_DOWNLOAD_CANCELED, position, 0, url).sendToTarget();
                    }
                }

                @Override
                public void onProgress(long id, int progress) {
                    if (!isRunning || handler == null) {
                        return;
                    }
                    // The map entry overwrites the initial marker of 1.
                    downloadProgress.put(url, progress);
                    templateAdapter.updateProgress(position, progress);
                }
            });
            // Checked after the download starts, so a fragment that stopped meanwhile neither
            // records the URL nor posts a start message.
            if (!isRunning || handler == null) {
                return;
            }
            // 1 marks the URL as in progress until onProgress overwrites it or Finished or
            // Canceled removes it.
            downloadProgress.put(url, 1);
            handler.obtainMessage(MSG_DOWNLOAD_START, position, 0, url).sendToTarget();
        } else {
            Log.e(TAG, "download " + url + "  is mDownloading");
        }
    }

    /**
     * Wraps one sort's list in a TemplateGroup, stores it and posts MSG_LIST_READY with the sort
     * id. Example: with defaultSortId "A" and groupId "A", the default is tagged "A", marked
     * selected and inserted at index 0, and arg1 becomes 200; any other group posts arg1 -1. The
     * caller's list is stored and modified in place.
     */
    private void cacheTemplateList(String groupId, List<AETemplateInfo> templates) {
        int index = -1;
        if (!TextUtils.isEmpty(defaultSortId)) {
            if (TextUtils.equals(defaultSortId, groupId) && templates != null && defaultTemplate != null) {
                defaultTemplate.setGroupId(defaultSortId);
                defaultTemplate.setSelected(true);
                templates.add(0, defaultTemplate);
                index = defaultIndex;
                defaultSortId = "0";
            }
        }

        TemplateGroup group = new TemplateGroup(templates);
        groupsByKey.put(groupId, group);
        groups.add(group);
        // The group is stored even when the message cannot be posted.
        if (!isRunning || handler == null) {
            return;
        }
        Message message = handler.obtainMessage(MSG_LIST_READY, groupId);
        message.arg1 = index;
        message.sendToTarget();
    }

    /**
     * Calling this before the sorts load lets onSortsLoaded seed the first group with it. It also
     * becomes the selection that MSG_LIST_READY matches by id.
     */
    public void setDefaultTemplate(AETemplateInfo defaultTemplate) {
        this.defaultTemplate = defaultTemplate;
        this.selectedTemplate = defaultTemplate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The attaching context must implement MusicEditorHost, or this cast throws
        // ClassCastException.
        host = (MusicEditorHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceManager.getInstance().init(getContext());
        TAG = "MusicAEFragment";
        // Each sort's templates arrive in onTemplatesLoaded. onLoadComplete only posts a bare
        // list-ready message, which reveals the panel without rebuilding the list.
        templateLoader = new TemplateLoader2(getContext(), new TemplateLoader2.LoaderCallback<AETemplateInfo>() {
            @Override
            @Deprecated
            public void onListLoaded(List<AETemplateInfo> list) {
                Log.e(TAG, "list===>" + list.size());
            }

            @Override
            public void onLoadComplete() {
                if (!isRunning || handler == null) {
                    return;
                }
                handler.obtainMessage(MSG_LIST_READY).sendToTarget();
            }

            @Override
            public void onTemplatesLoaded(String groupId, List<AETemplateInfo> templates) {
                // Refills the shared list in place, replacing the flat list built from groups with
                // this sort's templates.
                MusicAEFragment.this.templates.clear();
                MusicAEFragment.this.templates.addAll(templates);
                templateAdapter.setData(templates, -1);
                if (selectedTemplate != null) {
                    for (int i = 0; i < MusicAEFragment.this.templates.size(); i++) {
                        // Reselects by number, unlike MSG_LIST_READY, which matches by id; the
                        // first match wins.
                        if (MusicAEFragment.this.templates.get(i).getNumber() == selectedTemplate.getNumber()) {
                            templateAdapter.setSelectedPosition(i);
                            break;
                        }
                    }
                }
                loadCount++;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initHandler();
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_video_short_mv, container, false);
        $(R.id.rlBottomMenu).setVisibility(View.GONE);
        $(R.id.lvListView).setVisibility(View.GONE);
        // Built with the trimmed URL and app id. Its callbacks fill the sort row and start the
        // first template load.
        sortLoader = new SortListModel(new SortListModel.SortListCallback() {
            @Override
            public void onSuccess(List list) {

            }

            @Override
            public void onItemsLoaded(List list, String parentSortId) {
                Log.e(TAG, "onData: " + parentSortId);
            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> sorts) {
                sortItems.clear();
                // Position 0 is always this synthetic "0" sort, drawn with the two drawable ids;
                // tapping it clears the selection.
                ISortApi filterSort = new ISortApi("0", Integer.toString(R.drawable.vepub_ve_edit_none_p),
                        Integer.toString(R.drawable.vepub_ve_edit_none_n));
                sortItems.add(0, filterSort);
                if (sorts != null && sorts.size() > 0) {
                    sortItems.addAll(sorts);
                    // Resets the counter that MSG_LIST_READY compares with 8.
                    loadCount = 2;
                    firstSortId = sorts.get(0).getId();
                    defaultSortId = firstSortId;
                    int count = sorts.size();
                    // Starts at 1 because the first sort is loaded in full below instead of
                    // preloaded.
                    for (int i = 1; i < count; i++) {
                        ISortApi sub = sorts.get(i);
                        sortLoader.preloadSpecialEffects(sub.getId(), sub.getName());
                    }
                }
                // Example: three fetched sorts give four items, with item 1 (the first real sort)
                // selected. With none fetched, only the synthetic item exists and it is selected.
                sortAdapter.setItems(sortItems, sortItems.size() > 1 ? 1 : 0);
                selectedSortId = sortItems.get(sortItems.size() <= 1 ? 0 : 1).getId();
                if (defaultTemplate != null) {
                    List<AETemplateInfo> templates = new ArrayList<>();
                    // An empty list is passed, so when sorts exist the group holds only the
                    // default template. With no sorts, defaultSortId is still empty and nothing is
                    // inserted.
                    cacheTemplateList(firstSortId, templates);
                }
                // Loaded after the default group's list message is queued, so the first sort's
                // templates always replace that list and are not replaced by it.
                if (sorts != null && sorts.size() > 0) {
                    templateLoader.loadTemplates(appId, firstSortId);
                }
            }

            @Override
            public void onFailed() {
                if (!isRunning || handler == null) {
                    return;
                }
                handler.obtainMessage(MSG_LOAD_FAILED).sendToTarget();
            }
        }, requestUrl, appId, "mvae2");

        sortRecyclerView = $(R.id.rv_ae_sort);
        sortLayoutManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        sortRecyclerView.setLayoutManager(sortLayoutManager);
        sortAdapter = new SortAdapter();
        sortRecyclerView.setAdapter(sortAdapter);
        sortAdapter.enableNewPoint();
        // Position 0 clears the template selection but keeps selectedSortId. A positive position
        // loads that sort's templates, which replace the displayed list.
        sortAdapter.setListener(new ValueListener<String>() {
            @Override
            public void onValueChanged(final int position, final String id) {
                WrapContentLinearLayoutManager layoutManager = sortLayoutManager;
                if (position > 0) {
                    selectedSortId = id;
                }
                selectedSortPosition = position;
                if (position <= 0) {
                    selectItem("", -1);
                } else {
                    String hitsType = sortItems.get(position).getId();
                    templateLoader.loadTemplates(appId, hitsType);
                }
            }
        });
        templateRecyclerView = $(R.id.rv_ae);
        templateRecyclerView.setVisibility(View.VISIBLE);
        // The adapter is given the live progress map itself.
        templateAdapter = new MusicAEAdapter(getContext(), new MusicAEAdapter.DownloadProgressProvider() {
            @Override
            public HashMap<String, Integer> getProgressMap() {
                return downloadProgress;
            }
        });
        templateLayoutManager.setAutoMeasureEnabled(true);
        templateLayoutManager.setReverseLayout(false);
        templateLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        templateRecyclerView.setLayoutManager(templateLayoutManager);

        templateRecyclerView.setAdapter(templateAdapter);
        // A template tap restores the sort highlight if the synthetic sort was chosen last, then
        // runs selection. Then every sort whose id equals the template's group id is highlighted.
        templateAdapter.setListener(new ValueListener<AETemplateInfo>() {
            @Override
            public void onValueChanged(int position, AETemplateInfo value) {
                if (selectedSortPosition == 0) {
                    sortAdapter.selectById(selectedSortId);
                }
                selectItem(value.getGroupId(), position);
                RecyclerView.LayoutManager baseLayoutManager = templateLayoutManager;
                if (baseLayoutManager != null) {
                    boolean smoothScroller = baseLayoutManager instanceof WrapContentLinearLayoutManager;
                }
                for (int i = 0; i < sortAdapter.getItems().size(); i++) {
                    if (value.getGroupId().equals(sortAdapter.getItems().get(i).getId())) {
                        sortAdapter.setSelectedPosition2(i);

                    }
                }

            }
        });

        ((ParallaxRecyclerView) templateRecyclerView).setListener(new ParallaxRecyclerView.ParallaxScrollListener() {
            @Override
            public void onScrollStart() {
            }

            // The reported index plus one picks the template whose group id decides which sort is
            // highlighted.
            @Override
            public void onPageSelected(int duration) {
                for (int i = 0; i < sortAdapter.getItems().size(); i++) {
                    if (templates.get(duration + 1).getGroupId().equals(sortAdapter.getItems().get(i).getId())) {
                        sortAdapter.setSelectedPosition2(i);
                        WrapContentLinearLayoutManager layoutManager = sortLayoutManager;
                    }
                }
            }

            @Override
            public void onScrollEnd() {

            }
        });
        // This runs after initHandler, so the failure message has a handler. An empty URL or app
        // id shows the failure text and a toast instead of loading sorts.
        if (TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(appId)) {
            handler.obtainMessage(MSG_LOAD_FAILED).sendToTarget();
            onToast(R.string.veliteuisdk_net_url_error);
        } else {
            sortLoader.loadSorts();
        }
        return mRoot;
    }

    @Override
    public void onDestroy() {
        // Releases the loader again and nulls the handler even if onDestroyView already did, so
        // callbacks arriving later keep returning early.
        super.onDestroy();
        if (templateLoader != null) {
            templateLoader.release();
        }
        if (sortItems != null) {
            sortItems.clear();
        }
        handler = null;
        // Pairs with the init call in onCreate.
        ResourceManager.getInstance().release();
        if (groupsByKey != null) {
            groupsByKey.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels running downloads through DownLoadUtils.forceCancelAll, clears the progress map,
        // drops pending messages and nulls the handler. Loader and download callbacks that fire
        // afterwards then return early.
        super.onDestroyView();
        if (templateLoader != null) {
            templateLoader.release();
        }
        if (downloadProgress != null) {
            DownLoadUtils.forceCancelAll();
            downloadProgress.clear();
        }
        if (handler != null) {
            handler.removeMessages(MSG_LIST_READY);
            handler.removeMessages(MSG_DOWNLOAD_START);
            handler.removeMessages(MSG_DOWNLOAD_DONE);
            handler.removeMessages(MSG_DOWNLOAD_CANCELED);
            // With a null token this drops every pending message and callback, including
            // MSG_LOAD_FAILED, which is not removed above.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Holds one sort's template list by reference; cacheTemplateList may have inserted the default
     * template before wrapping it.
     */
    static class TemplateGroup {
        List<AETemplateInfo> templates;

        public TemplateGroup(List<AETemplateInfo> templates) {
            this.templates = templates;
        }

        @Override
        public String toString() {
            return "IGroup{" +
                    ", mAETemplateInfoList=" + templates.size() +
                    '}';
        }
    }
}
