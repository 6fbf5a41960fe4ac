/*
 * Shows a grid of templates, fetched by TemplateLoader from the "ae_type_url" argument, and turns
 * a tap into a template handed to the TemplateSelectListener. After the list arrives,
 * refreshLocalTemplates parses every zip already on disk in the background and swaps those entries
 * in. A tap on an entry with no local path obtains the zip first: it is copied from assets when
 * the id is "segmentation" and downloaded otherwise. The zip is then parsed into a new entry, and
 * selectItem runs again for the same position. The templates list, selectedTemplate and downloader
 * are shared between these callbacks, and list positions must stay in step with adapter positions.
 */
package com.dalrivio.lite.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownListener;
import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.lite.R;
import com.dalrivio.lite.adapter.TempRecorderAdapter;
import com.dalrivio.lite.ae.AETemplateParser;
import com.dalrivio.lite.ae.TemplateApplier;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.data.loader.TemplateLoader;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RecorderTempFragment extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * Indexed by the same positions as the adapter; entries are replaced in place after a parse,
     * so the list size never changes here.
     */
    private ArrayList<AETemplateInfo> templates = new ArrayList<>();
    private TempRecorderAdapter adapter;

    /**
     * Receives loaded templates; it stays null until setListener is called, and selections made
     * before then are dropped silently.
     */
    private TemplateSelectListener listener;
    /**
     * Read from the "ae_id" argument; the value "segmentation" switches selectItem to copying
     * bundled assets instead of downloading.
     */
    private String templateId;
    private DownLoadUtils downloader;
    private AETemplateInfo selectedTemplate;

    /**
     * The two keys written here are the ones onCreateView reads back, so renaming one side breaks
     * loading.
     */
    public static RecorderTempFragment newInstance(String url, String id) {
        RecorderTempFragment fragment = new RecorderTempFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ae_type_url", url);
        bundle.putString("ae_id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initRecyclerView() {
        recyclerView = $(R.id.rv_data);
        // Five columns, laid out vertically.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
        adapter = new TempRecorderAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setValueListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object obj) {
                selectItem(position);
            }
        });
    }

    /**
     * Decides by id and by whether the entry has a local path. Without one, it fetches and parses
     * the zip and then calls itself again for the same position. With one, it goes straight to
     * TemplateApplier and forwards the result to the listener.
     */
    private void selectItem(final int position) {
        // Throws IndexOutOfBoundsException if position is beyond the list; a null entry just ends
        // the call.
        selectedTemplate = templates.get(position);
        if (selectedTemplate == null) {
            return;
        }
        if ("segmentation".equals(templateId)) {
            if (TextUtils.isEmpty(selectedTemplate.getLocalPath())) {
                // Copy the bundled template out of the assets, then parse it and select it again
                ThreadPoolUtils.executeEx(new ThreadPoolUtils.ThreadPoolRunnable() {
                    @Override
                    public void onBackground() {
                        // The entry's url is used here as an asset name, and the copy is skipped
                        // when a zip with the derived name already exists.
                        String path = getTemplateZipPath(selectedTemplate);
                        if (!new File(path).exists()) {
                            // The activity is null once the fragment is detached, in which case
                            // nothing is copied and the parse in onEnd finds no file.
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                CoreUtils.assetRes2File(activity.getAssets(), selectedTemplate.getUrl(), path);
                            }
                        }
                    }

                    @Override
                    public void onEnd() {
                        super.onEnd();
                        String path = getTemplateZipPath(selectedTemplate);
                        File file = new File(path);
                        // A null result, meaning the zip is missing or unparsable, leaves the list
                        // unchanged and makes no further selection.
                        AETemplateInfo info = loadTemplateInfo(file.getAbsolutePath(), selectedTemplate);
                        if (info != null) {
                            templates.set(position, info);
                            adapter.updateItem(info, position);
                            // Selects the parsed entry again, so it takes whichever branch its own
                            // local path now leads to.
                            selectItem(position);
                        }
                    }
                });
            } else {
                // 已下载模板，直接加载
                TemplateApplier.loadTemplate(templates.get(position), new TemplateApplier.ApplyCallback() {
                    @Override
                    public void onLoaded(AETemplateInfo aeTemplateInfo) {
                        if (listener != null) {
                            listener.onTemplateSelected(aeTemplateInfo, templateId);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        DialogUtils.showToast(getContext(), 0, R.string.veliteuisdk_ae_template_error, 0);
                    }
                });
            }
        } else {
            if (TextUtils.isEmpty(selectedTemplate.getLocalPath())) {
                // A result of 0 is handled as no connection: a toast is shown and no download
                // starts.
                if (CoreUtils.checkNetworkInfo(getContext()) == 0) {
                    onToast(getString(R.string.veliteuisdk_please_check_network));
                    return;
                }
                final String path = getTemplateZipPath(selectedTemplate);
                // Captured so the callbacks below keep working on the tapped template even if
                // another tap replaces selectedTemplate meanwhile.
                final AETemplateInfo item = selectedTemplate;
                // The task id is the url's hashCode, and the target file is the same name
                // getTemplateZipPath gives, so refreshLocalTemplates will find it later.
                downloader = new DownLoadUtils(getContext(), selectedTemplate.getUrl().hashCode(), selectedTemplate.getUrl(), path);
                downloader.setInterval(1);
                downloader.setItemTime(100);
                // 下载模板
                adapter.markDownloading(position);
                downloader.DownFile(new IDownListener() {
                    @Override
                    public void onProgress(long taskId, final int progress) {
                        adapter.updateProgress(position, progress);
                    }

                    @Override
                    public void Finished(long id, String path) {
                        // Every terminal callback clears downloader, so it is non-null only while
                        // a download is running.
                        downloader = null;
                        // Stops here when the fragment is no longer running, so no adapter or list
                        // update happens after that.
                        if (!isRunning) {
                            return;
                        }
                        adapter.markCompleted(position);
                        // The path is rebuilt from the tapped item, not taken from the callback's
                        // path argument.
                        File file = new File(getTemplateZipPath(item));
                        if (file.exists()) {
                            AETemplateInfo templateInfo = loadTemplateInfo(file.getAbsolutePath(), item);
                            // If parsing fails, templateInfo is null and the list keeps the old
                            // entry.
                            if (templateInfo == null) {
                                return;
                            }
                            templates.set(position, templateInfo);
                            adapter.updateItem(templateInfo, position);
                            // Checked again because the parse above runs first; auto-selection
                            // happens only if the fragment is still running afterwards.
                            if (isRunning) {
                                selectItem(position); // 下载完成后直接选中该模板
                            }
                        }
                    }

                    @Override
                    public void onFailed(long id, int errorCode) {
                        downloader = null;
                        // Error code -1 is reported as a network problem while the fragment is
                        // running.
                        if (errorCode == -1 && isRunning) {
                            onToast(getString(R.string.veliteuisdk_please_check_network));
                        } else if (isRunning) { // 下载失败
                            onToast(getString(R.string.veliteuisdk_download_failed));
                        }
                        // Runs even when the fragment is not running, unlike the toasts, so the
                        // item never stays in the downloading state.
                        adapter.markFailed(position);
                    }

                    @Override
                    public void Canceled(long id) { // 取消下载
                        downloader = null;
                        if (isRunning) { // 下载失败
                            onToast(getString(R.string.veliteuisdk_download_failed));
                        }
                        adapter.markFailed(position);
                    }
                });
            } else {
                // 已下载模板，直接加载
                TemplateApplier.loadTemplate(templates.get(position), new TemplateApplier.ApplyCallback() {
                    @Override
                    public void onLoaded(AETemplateInfo aeTemplateInfo) {
                        if (listener != null) {
                            listener.onTemplateSelected(aeTemplateInfo, templateId);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        DialogUtils.showToast(getContext(), 0, R.string.veliteuisdk_ae_template_error, 0);
                    }
                });
            }
        }
    }

    /**
     * Builds "<AE dir>/<MD5 of url><id>.zip". Two entries with the same url but ids "3" and "4"
     * therefore get separate files.
     */
    public static String getTemplateZipPath(AETemplateInfo selectedTemplate) {
        return StoragePaths.getAeDir() + "/" + MD5.getMD5(selectedTemplate.getUrl()) + selectedTemplate.getId() + ".zip";
    }

    /**
     * Parses the zip at path, then copies the icon path, icon url, url and id from the list entry
     * onto the result and records path on it. It returns null when parsing yields nothing or
     * throws JSONException or IOException.
     */
    private AETemplateInfo loadTemplateInfo(String path, AETemplateInfo item) {
        AETemplateInfo info = null;
        try {
            info = AETemplateParser.parse(path);
            if (info != null) {
                info.setIconPath(item.getIconPath());
                info.setIconUrl(item.getIconUrl());
                info.setPath(path);
                info.setUrl(item.getUrl());
                info.setId(item.getId());
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Runs on ThreadPoolUtils: the background step replaces each entry whose zip already exists
     * with its parsed form, in place. onEnd then hands the whole list to the adapter, which covers
     * entries that were not on disk as well.
     */
    private void refreshLocalTemplates() {
        ThreadPoolUtils.executeEx(new ThreadPoolUtils.ThreadPoolRunnable() {
            @Override
            public void onBackground() {
                for (int i = 0; i < templates.size(); i++) {
                    AETemplateInfo item = templates.get(i);
                    String path = getTemplateZipPath(item);
                    if (FileUtils.isExist(path)) {
                        try {
                            if (FileUtils.isExist(path)) {
                                AETemplateInfo info = AETemplateParser.parse(path);
                                if (info != null) {
                                    info.setIconPath(item.getIconPath());
                                    info.setIconUrl(item.getIconUrl());
                                    info.setPath(path);
                                    info.setUrl(item.getUrl());
                                    info.setId(item.getId());
                                    // Replacing by index keeps positions aligned with the adapter;
                                    // an entry whose parse fails or returns null is left as the
                                    // server entry.
                                    templates.set(i, info);
                                }
                            } else {
                                Log.e(TAG, "onBackground: " + path + " not exist");
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onEnd() {
                adapter.setData(templates);
            }
        });
    }

    public void setListener(TemplateSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Refreshes only when the keyword is non-empty and differs from templateId, and only once
     * onCreateView has created the adapter.
     */
    public void filterByKeyword(String keyword) {
        if (!TextUtils.isEmpty(keyword) && !keyword.equals(templateId) && adapter != null) {
            adapter.refresh();
        }
    }

    public interface TemplateSelectListener {
        void onTemplateSelected(AETemplateInfo item, String id);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated first so rv_data exists when initRecyclerView looks it up.
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_recorder_temp, container, false);
        initRecyclerView();
        Bundle argument = getArguments();
        String url = null;
        // Without arguments both url and templateId stay null and are passed on to the loader that
        // way.
        if (argument != null) {
            url = argument.getString("ae_type_url");
            templateId = argument.getString("ae_id");
        }
        TemplateLoader loader = new TemplateLoader(new SortListModel.SortListCallback() {

            @Override
            public void onFailed() {
            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> sorts) {

            }

            @Override
            public void onSuccess(List result) {

            }

            // Only this callback acts; a null list keeps the current templates. A non-null list
            // replaces them, and the adapter gets its data only when refreshLocalTemplates
            // finishes.
            @Override
            public void onItemsLoaded(List items, String id) {
                if (items != null) {
                    templates.clear();
                    templates.addAll(items);
                    refreshLocalTemplates();
                }
            }
        }, null, url, "recorderAE");
        loader.loadTemplates(templateId);

        return mRoot;
    }
}
