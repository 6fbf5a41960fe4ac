/*
 * Shows the items of one sort in a horizontal list and reports item clicks and each finished load
 * to a SelectionListener. The caller must call setSortParams before the view is created, because
 * initViews reads the keys and sortApi when it builds the SortListModel loader and asks it for the
 * sort's items. The loader's onItemsLoaded fills dataList and posts a refresh message. The handler
 * then turns dataList into StickerStyle items for the StyleAdapter and passes them on through
 * onDataChanged. The public select and scroll methods work on that adapter and RecyclerView, so
 * they only act once the view exists.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.StyleAdapter;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.ui.CircleProgressBarView;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class DataSelectionFragment extends BaseFragment {

    private RecyclerView recyclerView;

    private StyleAdapter adapter;
    private SortListModel dataLoader;

    private String sortKey;
    private String filterKey;

    private SelectionListener selectionListener;

    /**
     * Only setSortParams sets this, and it is handed unchanged to onDataChanged on every refresh.
     */
    private int selectedIndex = 0;

    private ISortApi sortApi;
    
    /**
     * Untyped list shared by the load callback, which fills it, and the handler, which casts each
     * element to StickerStyle.
     */
    private ArrayList dataList = new ArrayList();
    /**
     * A final int set from a constant is a compile-time constant, which is what lets it serve as
     * the case label in the handler's switch.
     */
    private final int refreshWhat = 20;
    private Handler handler;
    

    public static DataSelectionFragment newInstance(){
        return new DataSelectionFragment();
    }

    {
        // Built in the instance initializer so it exists before any load callback can post to it;
        // with no Looper given it uses the looper of the thread that constructs the fragment.
        handler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what){
                    case refreshWhat:
                        if (null != adapter) {
                            ArrayList<StickerStyle> data=new ArrayList<>();
                            for (int i = 0; i < dataList.size(); i++) {
                                data.add((StickerStyle) dataList.get(i));
                            }
                            adapter.setData(data,-1);
                        }

                        if(null!=selectionListener){
                            selectionListener.onDataChanged(selectedIndex,dataList);
                        }
                        break;
                }
                // Returning false lets Handler go on to its own handleMessage after this callback.
                return false;
            }
        });
    }
    
    private void initViews(){
        recyclerView= $(R.id.rv_data);
        
        // The filter and sort keys are read here, so values set later through setSortParams do not
        // reach this loader.
        dataLoader=new SortListModel(new SortListModel.SortListCallback() {
            @Override
            public void onFailed() {
                DialogUtils.dismissDialog();
            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> sorts) {
            }

            @Override
            public void onSuccess(List result) {
                
            }

            @Override
            public void onItemsLoaded(List data, String sortId) {
                // Clearing first means a null or empty result still empties the list and still
                // triggers a refresh.
                dataList.clear();
                if(null!=data&&data.size()>0){
                    sortApi.setDataList(data);
                    dataList.addAll(data);
                }
                // Dropping a pending refresh first means several loads before the handler runs
                // produce a single refresh.
                handler.removeMessages(refreshWhat);
                handler.sendEmptyMessage(refreshWhat);
            }
        },null,this.filterKey, this.sortKey);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter=new StyleAdapter(mContext,true,true);
        adapter.setOnItemClickListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object data) {
                if(null!=selectionListener){
                    selectionListener.onItemSelected(position,data,sortApi);
                }
            }
        });
        adapter.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        // Without a sortApi nothing is requested and the list stays empty.
        if(sortApi==null){
            Log.e(TAG, "init: mISortApi is null ");
        }else{
            dataLoader.loadSubTitles(sortApi.getId());
        }
    }
    
    public void updateItemState(int changePosition){
        int count = recyclerView.getChildCount();
        // No attached children means nothing is laid out yet, so there is no view to update.
        if(count==0) return;
        // Looks up the attached view for the adapter position; it is null when that item is
        // not on screen.
        View view=recyclerView.getLayoutManager().findViewByPosition(changePosition);
        if(null!=view){
            ImageView stateIv= TimeUtils.findView(view,R.id.ttf_state);
            CircleProgressBarView pBar=TimeUtils.findView(view,R.id.ttf_pbar);
            adapter.refreshItemState(changePosition,stateIv,pBar);
        }
    }
    
    public void setSelectionListener(SelectionListener selectionListener){
        this.selectionListener=selectionListener;
    }
    
    public void selectStyle(@Nullable String  styleId,int selectIndex){

        if(null != adapter){
            int index = -1;
            // The given index is checked only when styleId names this fragment's sort; for any
            // other id, or a null one, -1 is passed, e.g. styleId "b" against sort "a" gives
            // setChecked(-1).
            if(null != styleId && styleId.equals(sortApi.getId())){
                index = selectIndex;
            }
            adapter.setChecked(index);
            scrollToPosition(adapter.getChecked());
        }
    }

    public void setSortParams(String sortKey, String filterKey, ISortApi sortApi, int selectedIndex){
        this.sortKey=sortKey;
        this.filterKey=filterKey;
        this.sortApi = sortApi;
        this.selectedIndex = selectedIndex;
    }

    public void scrollToLast(){
        // The last index comes from dataList, so with 5 loaded items this scrolls to 4.
        scrollToPosition(dataList.size()-1);
    }

    public void selectMappedPosition(int position){
        // The incoming position is first converted by adapter.getPosition, and the scroll goes to
        // whatever the adapter reports as checked afterwards.
        adapter.setChecked(adapter.getPosition(position));
        scrollToPosition(adapter.getChecked());
    }
    
    public void scrollToPosition(int index){
        recyclerView.scrollToPosition(index);
    }
    
    public StickerStyle selectItem(int position){
        // Before onCreateView there is no adapter, so nothing is checked and null is returned.
        if(null==adapter){
            return null;
        }
        adapter.setChecked(position );
        scrollToPosition(position );
        return adapter.getItem(position );
    }
    
    public int mapPosition(int position){
        return adapter.getPosition(position );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mRoot is set before initViews, which finds its views with $.
        mRoot = inflater.inflate(R.layout.vepub_fragment_data_selection, container, false);
        initViews();
        return mRoot;
    }

    /**
     * onItemSelected fires on a click in the list; onDataChanged fires after each refresh with the
     * stored selectedIndex and the raw dataList.
     */
    public interface SelectionListener{
        void onItemSelected(int position,Object data,ISortApi sortApi);
        
        void onDataChanged(int selectedIndex,ArrayList dataList);
    }

}
