/*
 * The host activity must implement QuikController; it supplies the items and the QuikHandler that
 * applies a template. The chosen index is kept in selected, which survives onDestroyView, so a
 * recreated list keeps its highlight, while the first view selects item 0.
 */
package com.dalrivio.lite.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.QuikController;
import com.dalrivio.lite.R;
import com.dalrivio.lite.adapter.QuikAdapter;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.listener.ValueListener;

/**
 * Horizontal list of the host's quik templates. A selection is pushed to the host's QuikHandler.
 */
public class QuikFragment extends BaseFragment {
    private QuikController host;
    private RecyclerView recyclerView;
    private QuikAdapter adapter;
    /**
     * Stays -1 until the first selection and is not reset when the view is torn down.
     */
    private int selected = -1;

    public static QuikFragment newInstance() {
        return new QuikFragment();
    }

    private void applyItem(int i) {
        host.getQuikHandler().setTemplate(adapter.getItem(i));
    }

    /**
     * Repeating the current index does nothing. Otherwise the template is applied before the
     * highlight moves. This uses the adapter, so it needs a live view.
     */
    public void selectItem(int index) {
        if (selected != index) {
            applyItem(index);
            selected = index;
            adapter.setSelectedPosition(selected);
        }
    }

    /**
     * Does nothing while no view exists.
     */
    public void refreshItems() {
        if (adapter != null) {
            adapter.refresh(host.getQuikHandler().getItems());
        }
    }

    @Override
    public void onAttach(Activity mContext) {
        super.onAttach(mContext);
        this.mContext = mContext;
        host = (QuikController) mContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_quik_layout, null);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new QuikAdapter(getContext());
        adapter.setListener(new ValueListener<Object>() {
            @Override
            public void onValueChanged(int type, Object item) {
                selectItem(type);
            }
        });
        // Passes selected so that a recreated list keeps its highlight.
        adapter.setData(true, host.getQuikHandler().getItems(), selected);
        recyclerView.setAdapter(adapter);
        if (selected == -1) {
            selectItem(0);
        }
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // The listener is dropped so the old adapter no longer calls back into this fragment.
            adapter.setListener(null);
            adapter = null;
        }
        mRoot = null;
    }
}
