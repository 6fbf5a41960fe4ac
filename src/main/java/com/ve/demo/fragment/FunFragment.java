/*
 * Shows the tool menu and passes each tapped tool's view id to MainActivity. Bound clicks arrive
 * in onFun1, onFun2 or onFun3, which all call onMenuClick. The edit entry goes to onVideo instead,
 * and the left icon is hidden.
 */
package com.ve.demo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ve.demo.MainActivity;
import com.ve.demo.R;
import com.dalrivio.publik.fragment.BaseFragment;

public class FunFragment extends BaseFragment {
    public static final String PARAM_RESULT_FUN = "result_fun";
    /**
     * Non-null only while the view exists; released in onDestroyView.
     */
    private Unbinder mUnbinder;
    @BindView(R.id.tvTitle)
    TextView         mTvTitle;


    public static FunFragment newInstance() {
        Bundle args = new Bundle();
        FunFragment fragment = new FunFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_fun_layout, container, false);
        // Binding must come before the title text is set and before the click handlers can fire.
        mUnbinder = ButterKnife.bind(this, mRoot);
        mTvTitle.setText(R.string.utils);
        // The view that $ returns for menu_edit goes to onVideo with that id, not to onMenuClick.
        $(R.id.menu_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onVideo(R.id.menu_edit);
            }
        });
        $(R.id.ivLeft).setVisibility(View.GONE);
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding detaches every bound click listener and clears mTvTitle, so no tap reaches a
        // fragment without a view.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    /**
     * The three handlers behave the same; each forwards the tapped view's id unchanged.
     */
    @OnClick(value = {
            R.id.effect,
            R.id.menu_crop,
            R.id.speed,
            R.id.voiceFx,
            R.id.splite,
            R.id.caption,
            R.id.join,
            R.id.graffiti,
            R.id.camera,
            R.id.exportAudio,
            R.id.trim
    })
    public void onFun1(View view) {
        ((MainActivity) getActivity()).onMenuClick(view.getId());
    }

    /**
     * Second group of tools, handled the same way as the first.
     */
    @OnClick(value = {
            R.id.splice,
            R.id.mosaic,
            R.id.collage,
            R.id.cover,
            R.id.filter,
            R.id.sticker,
            R.id.btnGIF,
    })
    public void onFun2(View view) {
        ((MainActivity) getActivity()).onMenuClick(view.getId());
    }

    /**
     * Third group of tools, handled the same way.
     */
    @OnClick(value = {
            R.id.audio,
            R.id.compress,
            R.id.reverse,
            R.id.toning
    })
    public void onFun3(View view) {
        ((MainActivity) getActivity()).onMenuClick(view.getId());
    }
}
