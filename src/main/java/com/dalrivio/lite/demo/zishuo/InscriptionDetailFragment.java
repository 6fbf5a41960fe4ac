/*
 * Shows one inscription's title and lines and lets the user go back or apply the lines as
 * subtitles. onCreate reads the initial title and lines from the arguments, onCreateView binds
 * them to the views, and updateContent replaces them later; both buttons report to an
 * InscriptionLibraryFragment.Callback supplied through setCallback.
 */
package com.dalrivio.lite.demo.zishuo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalrivio.lite.R;
import com.dalrivio.publik.fragment.BaseFragment;

import java.util.ArrayList;

public class InscriptionDetailFragment extends BaseFragment {
    private InscriptionLibraryFragment.Callback callback;

    private String title;
    private ArrayList<String> content;
    private TextView titleView;
    private ListTextView contentView;

    public static InscriptionDetailFragment newInstance(String title, ArrayList<String> content) {

        Bundle args = new Bundle();
        InscriptionDetailFragment fragment = new InscriptionDetailFragment();
        args.putString("title", title);
        args.putStringArrayList("content", content);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews() {
        titleView = $(R.id.tv_title);
        contentView = $(R.id.ltv_detail);
        $(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onBack();
            }
        });
        $(R.id.btn_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Applying stores the lines in the shared ZishuoState before notifying the
                    // callback; with no callback set the button does nothing.
                    ZishuoState.getInstance().setSubtitles(content);
                    callback.onApply();
                }

            }
        });
        titleView.setText(title);
        contentView.setStringList(content);
    }

    public void setCallback(InscriptionLibraryFragment.Callback callback) {
        this.callback = callback;
    }

    /**
     * Writes straight to the views, so it must be called after onCreateView; before that titleView
     * is still null.
     */
    public void updateContent(String title, ArrayList<String> content) {
        this.content = content;
        this.title = title;
        titleView.setText(this.title);
        contentView.setStringList(this.content);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments title and content stay null.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            content = getArguments().getStringArrayList("content");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_inscription_detail, container, false);
        bindViews();
        return mRoot;
    }
}
