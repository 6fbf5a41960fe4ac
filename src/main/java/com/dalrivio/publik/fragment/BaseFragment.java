package com.dalrivio.publik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.model.EditItem;
import com.dalrivio.publik.ui.edit.ThumbNailLines;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;

import java.util.List;

/**
 * Base of the UI SDK's panels and the app's pages. Subclasses inflate mRoot in onCreateView.
 */
public class BaseFragment extends Fragment {
    protected String TAG = getClass().getSimpleName();
    protected View mRoot;
    protected Context mContext;
    /**
     * True while the fragment is attached; late callbacks check it before touching views.
     */
    protected boolean isRunning = false;
    /**
     * The page's title.
     */
    protected String mPageName;
    /**
     * The host's bars, for panels that turn them on and off while editing; null when the host
     * gives none.
     */
    protected BarCallBack mBarCallBack;
    /**
     * The host hides the bottom menu: argument "param_gone_bottom_menu".
     */
    protected boolean bGoneMenu = false;
    /**
     * Opened as a single tool (not inside the full editor): argument "Small_function".
     */
    protected boolean isSmallFunction = false;
    /**
     * False until the timeline's first scroll ends; until then the panels read the time from the
     * player instead of the scroll view.
     */
    protected boolean enableScrollListener = false;

    /**
     * The bars of the host around a panel.
     */
    public interface BarCallBack {
        void showBar(boolean show);

        void setBarEnabled(boolean enabled);

        void setMenuEnabled(boolean enabled);

        void setBottomMenuVisible(boolean visible);

        void setBottomVisible(boolean visible);

        void onMenuStateChanged(boolean enabled);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        isRunning = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            bGoneMenu = args.getBoolean("param_gone_bottom_menu", false);
            isSmallFunction = args.getBoolean("Small_function", false);
        }
    }

    @Override
    public void onDetach() {
        isRunning = false;
        super.onDetach();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        return (T) mRoot.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return (T) mRoot.findViewById(id);
    }

    /**
     * Back pressed while the panel shows: 0 means not handled, so the host goes on with its own
     * back handling.
     */
    public int onBackPressed() {
        return 0;
    }

    protected void setViewVisibility(int id, boolean visible) {
        View view = mRoot == null ? null : mRoot.findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void onToast(@StringRes int resId) {
        onToast(getString(resId));
    }

    public void onToast(String msg) {
        if (getContext() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The player paused: the panel shows its play state again.
     */
    public void onPlayerPauseUI() {
    }

    /**
     * Shows the fragment in the container with that id inside this panel.
     */
    protected void changeFragment(int id, Fragment fragment) {
        getChildFragmentManager().beginTransaction().replace(id, fragment).commitAllowingStateLoss();
    }

    /**
     * Takes the fragment shown by changeFragment off the panel.
     */
    protected void removeFragment(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Scrolls the list to show the item at position; positions before the first are ignored.
     */
    protected void scrollToPosition(int position, RecyclerView recyclerView) {
        if (recyclerView != null && position >= 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * True if an item's range holds time (ms), both ends included.
     */
    protected boolean containsItem(List<? extends EditItem> list, int time) {
        if (list != null) {
            for (EditItem item : list) {
                if (item.getStart() <= time && time <= item.getEnd()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lays out the thumbnail timeline for duration (ms) so that time 0 and the end both reach the
     * middle of the screen, halfWidth pixels from either side. The line's two handles lie outside
     * the scrolled length.
     */
    protected void fixThumbNail(int halfWidth, ThumbNailLines lines, int duration,
            TimelineHorizontalScrollView scrollView) {
        scrollView.setHalfParentWidth(halfWidth);
        int[] size = lines.layoutTrack(duration, halfWidth);
        int handle = lines.getSelectedBmpWidth();
        scrollView.setLineWidth(size[0] - handle * 2);
        scrollView.setDuration(duration);
        ViewGroup.LayoutParams lp = lines.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.width = size[0];
            mlp.height = size[1];
            mlp.setMargins(halfWidth - handle, mlp.topMargin, halfWidth - handle, mlp.bottomMargin);
            lines.setLayoutParams(mlp);
        }
    }
}
