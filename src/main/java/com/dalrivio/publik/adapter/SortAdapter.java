/*
 * Shows ISortApi entries as plain text, a loaded icon, or a local resource icon for the entry with
 * id "0", and tracks one selected index held in the base adapter. A tap goes through
 * SortItemClickListener, which moves the selection, repaints only the old and new rows with
 * payload binds, and reports the new index and id. selectPrevious and selectNext also report the
 * change, while selectById, setItems and setSelectedPosition2 change the selection silently.
 */
package com.dalrivio.publik.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SortAdapter extends BaseRVAdapter<SortAdapter.SortViewHolder> {
    private ArrayList<ISortApi> items = new ArrayList<>();

    private int uncheckedColor;
    private int checkedColor;
    /**
     * 是否需要小红点
     */
    private boolean pointEnabled = false;

    @Override
    public SortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.vepub_item_sort_layout, parent, false);
        SortItemClickListener mSortItemClickListener = new SortItemClickListener();
        inflate.setOnClickListener(mSortItemClickListener);
        // The click listener is kept in the view tag so each bind can update its position.
        inflate.setTag(mSortItemClickListener);
        // Both colors are read when a holder is created, and bindItem uses them for text rows.
        uncheckedColor = parent.getContext().getResources().getColor(R.color.vepub_veliteuisdk_btn_gray);
        checkedColor = parent.getContext().getResources().getColor(R.color.vepub_main_press_color);
        return new SortViewHolder(inflate);
    }

    public ArrayList<ISortApi> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(SortViewHolder viewHolder, int position) {
        SortItemClickListener listener = (SortItemClickListener) viewHolder.itemView.getTag();
        listener.setPosition(position);
        bindItem(viewHolder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull SortViewHolder viewHolder, int position, @NonNull List<Object> payloads) {
        // An empty payload means a full bind, routed through super to the two-argument version,
        // which also updates the click position. Any payload, such as the index string the click
        // handler sends, only repaints the row.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(viewHolder, position, payloads);
        } else {
            bindItem(viewHolder, position);
        }

    }

    class SortViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout iconContainer;
        private ImageView srcImage;
        private ImageView noneImage;
        private TextView nameText;
        private ImageView pointDot;

        SortViewHolder(View itemView) {
            super(itemView);
            srcImage = itemView.findViewById(R.id.sdv_src);
            noneImage = itemView.findViewById(R.id.sdv_none);

            nameText = itemView.findViewById(R.id.tv_name);
            iconContainer = itemView.findViewById(R.id.fl_icon);
            pointDot = itemView.findViewById(R.id.point);
        }
    }

    /**
     * 绑定 显示
     *
     * @param helper
     * @param position
     */
    private void bindItem(SortViewHolder helper, int position) {
        ISortApi item = items.get(position);
        // The id "0" entry takes its icon strings as local resource ids; if parsing fails, the
        // error is only logged and the image is left as it was.
        if ("0".equals(item.getId())) {
            //没有
            helper.noneImage.setVisibility(View.VISIBLE);
            helper.nameText.setVisibility(View.VISIBLE);
            helper.iconContainer.setVisibility(View.GONE);
            helper.nameText.setVisibility(View.GONE);
            try {
                int src = selectedPosition == position ? Integer.parseInt(item.getIconChecked()) : Integer.parseInt(item.getIconUnchecked());
                ImageLoader.loadResource(helper.noneImage, src);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (TextUtils.isEmpty(item.getIconChecked())) {
            // An entry with no checked icon shows only its trimmed name, coloured by selection.
            helper.nameText.setVisibility(View.VISIBLE);
            helper.iconContainer.setVisibility(View.GONE);
            helper.noneImage.setVisibility(View.GONE);
            helper.nameText.setText(item.getName().trim());
            helper.nameText.setTextColor(selectedPosition == position ? checkedColor : uncheckedColor);

        } else {
            helper.nameText.setVisibility(View.GONE);
            helper.iconContainer.setVisibility(View.VISIBLE);
            helper.noneImage.setVisibility(View.GONE);

            helper.srcImage.setVisibility(View.VISIBLE);

            if (selectedPosition == position) {
                // The dot appears only on the selected icon row after enableNewPoint; unselected
                // rows always hide it.
                if (pointEnabled) {
                    helper.pointDot.setVisibility(View.VISIBLE);
                }

                ImageLoader.load(helper.srcImage, item.getIconChecked());
            } else {
                helper.pointDot.setVisibility(View.GONE);

                ImageLoader.load(helper.srcImage, item.getIconUnchecked());
            }
        }
    }

    private String getIdAt(int position) {
        return items.get(position).getId();
    }

    class SortItemClickListener extends PositionClickListener {
        @Override
        public void onClick(View v) {
            //避免重复点击
            if (selectedPosition != position) {
                // Only the two affected rows are redrawn, each with a non-empty payload so they
                // take the light bind path. A previous index of -1 means nothing was selected
                // before, so no second row is redrawn.
                int preSelectedPosition = selectedPosition;
                selectedPosition = position;
                notifyItemChanged(selectedPosition, selectedPosition + "");
                if (preSelectedPosition >= 0) {
                    //如果有选中过
                    notifyItemChanged(preSelectedPosition, selectedPosition + "");//刷新上一个选中变为没选中
                }

                if (listener != null) {
                    listener.onValueChanged(selectedPosition, getIdAt(selectedPosition));
                }
            }
        }
    }

    public void selectById(String id) {

        // An empty id changes nothing. An id that is not found keeps the old selection but still
        // refreshes the list.
        if (!TextUtils.isEmpty(id)) {
            for (int i = 0; i < items.size(); i++) {
                if (id.equals(items.get(i).getId())) {
                    selectedPosition = i;
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    public void setItems(ArrayList<ISortApi> objs, int selectIndex) {
        items.clear();
        if (objs != null && objs.size() > 0) {
            items.addAll(objs);
        }
        // selectIndex is stored unchecked; getSelectedId copes with -1 or an index past the end.
        selectedPosition = selectIndex;
        notifyDataSetChanged();
    }

    public ISortApi getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * 启用新消息提示
     */
    public void enableNewPoint() {
        this.pointEnabled = true;
    }


    public String getSelectedId() {
        if (items.size() > 0) {
            // Falls back to the first item's id; for example, with three items and -1 selected it
            // returns item 0's id. With no items it returns null.
            if (selectedPosition == -1 || selectedPosition >= items.size()) {
                return items.get(0).getId();
            } else {
                return items.get(selectedPosition).getId();
            }
        }
        return null;
    }

    /**
     * 取决于外部控制这里不会通知setOnItemSelectedListener，设置此方法注意下
     *
     * @param selectedPosition
     */
    public void setSelectedPosition2(int selectedPosition) {
        // Repaints the same way a tap does, but without calling the listener.
        if (this.selectedPosition != selectedPosition) {
            int preSelectedPosition = this.selectedPosition;
            this.selectedPosition = selectedPosition;
            notifyItemChanged(selectedPosition, selectedPosition + "");
            if (preSelectedPosition >= 0) {
                //如果有选中过
                notifyItemChanged(preSelectedPosition, selectedPosition + "");//刷新上一个选中变为没选中
            }
        }
    }

    /**
     * 选中上一个 无则不动
     */
    public void selectPrevious() {
        // Never steps onto an entry whose id is "0", and does nothing at index 0 or when nothing
        // is selected.
        if (selectedPosition > 0 && !"0".equals(getIdAt(selectedPosition - 1))) {
            selectedPosition--;
            if (listener != null) {
                listener.onValueChanged(selectedPosition, getIdAt(selectedPosition));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 选中下一个 无则不动
     */
    public void selectNext() {
        // From -1 this selects index 0, and at the last index it does nothing. Unlike
        // selectPrevious, it does not check for an id of "0".
        if (selectedPosition < items.size() - 1) {
            selectedPosition++;
            if (listener != null) {
                listener.onValueChanged(selectedPosition, getIdAt(selectedPosition));
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
