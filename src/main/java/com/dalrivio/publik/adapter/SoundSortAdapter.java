/*
 * Shows music category names, drawing the selected one in yellow and the rest in white. Tapping an
 * unselected name moves the selection, reports the position to the inherited listener and redraws;
 * with no listener set, the tap changes nothing.
 */
package com.dalrivio.publik.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.model.IMusicApi;

import java.util.ArrayList;

public class SoundSortAdapter extends BaseRVAdapter {
    /**
     * Entries are copied in by setMenus; the holder shows each entry's getMenu() text.
     */
    private ArrayList<IMusicApi> menuItems = new ArrayList<IMusicApi>();

    public SoundSortAdapter() {
    }

    /**
     * 对应布局文件vepub_item_sound_sort_layout.xml中UI
     */
    class MenuViewHolder extends RecyclerView.ViewHolder {
        private TextView menuText;

        public MenuViewHolder(View itemView) {
            super(itemView);
            menuText = itemView.findViewById(R.id.tv_name);
        }
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((MenuViewHolder) holder, position);
    }

    /**
     * 关联布局vepub_item_sound_sort_layout.xml界面
     */
    public MenuViewHolder createHolder(ViewGroup parent, int arg1) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vepub_item_sound_sort_layout, parent, false);
        return new MenuViewHolder(convertView);
    }

    /**
     * 分类标题适配数据
     */
    public void bindItem(MenuViewHolder holder, final int position) {
        holder.menuText.setText(menuItems.get(position).getMenu());
        // The highlight colour is #ffd500; every other row is white.
        if (position == selectedPosition) {
            holder.menuText.setTextColor(Color.parseColor("#ffd500"));
        } else {
            holder.menuText.setTextColor(Color.WHITE);
        }
        // A new listener is made on every bind and captures the bound position.
        holder.menuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection moves only when a listener exists, and the listener hears of it
                // before the list redraws.
                if (position != selectedPosition) {
                    if (listener != null) {
                        selectedPosition = position;
                        listener.onValueChanged(position, null);
                        notifyDataSetChanged();
                    }
                }
            }
        });

    }
    /**
     * Always resets selection to the first entry and notifies, also when the new list is empty.
     */
    public void setMenus(ArrayList<IMusicApi> menus) {
        menuItems.clear();
        selectedPosition =0;
        if (null != menus && menus.size() > 0) {
            menuItems.addAll(menus);
        }
        notifyDataSetChanged();
    }

    /*
    选择设置
     */
    public void setSelected(int position) {
        // No range check: a position outside the list leaves every row white.
        selectedPosition = position;
        notifyDataSetChanged();
    }
}
