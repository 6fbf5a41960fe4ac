/*
 * Lists CollageInfo thumbnails loaded from each entry's media path. A row is shown only while its
 * start..end range covers currentPosition, which locateIndex sets. setCollageList sorts the new
 * list, replaces the items and switches between the content view and the optional empty view. A
 * click, selectById and setSelectedPosition all move the selection and redraw the whole list;
 * clicks also report the chosen item to the listener.
 */
package com.dalrivio.publik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.utils.LogUtil;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.ui.CheckSimpleView;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollageAdapter extends BaseScrollAdapter {
	private String logTag = "CollageAdapter";
	private LayoutInflater inflater;
	private TextView contentView;
	private TextView emptyView;

	/**
	 * 构造函数
	 *
	 * @param contentView 有数据时显示的视图
	 * @param list        相框缩略图信息列表
	 */
	public CollageAdapter(TextView contentView,List<CollageInfo> list) {
		// list must not be null, because addAll on null throws. Unlike setCollageList, this path
		// neither sorts nor toggles visibility.
		this.contentView = contentView;
		items = new ArrayList<CollageInfo>();
		items.addAll(list);
	}

	public CollageHolder createItemHolder(ViewGroup parent, int viewType) {
		if (inflater == null) {
			inflater = LayoutInflater.from(parent.getContext());
		}
		// Each holder hides the layout's edText view, so only the checkable image is shown.
		View v = inflater.inflate(R.layout.vepub_item_mo_layout, parent, false);
		CollageClickListener listener = new CollageClickListener();
		v.setOnClickListener(listener);
		v.setTag(listener);
		return new CollageHolder(v);
	}

	/**
	 * 设置列表为空时显示的视图
	 * @param emptyView
	 */
	public void setEmptyView(TextView emptyView) {
		this.emptyView = emptyView;
	}

	public void bindItemHolder(final CollageHolder holder, final int position) {
		// 点击相回调
		CollageClickListener handler = (CollageClickListener) holder.itemView.getTag();
		// The position is reset on every bind because holders are recycled across rows.
		handler.setPosition(position);

		CollageInfo collage = (CollageInfo) getItem(position);

		// 加载本地相片
		ImageLoader.load(holder.checkView, collage.getMediaObject().getMediaPath());
		holder.checkView.setChecked(position == selectedPosition);
		// 当前相片是否在当前时间轴上
		if (collage.getStart() <= currentPosition && collage.getEnd() >= currentPosition) {
			holder.checkView.setBelong(true);
			holder.checkView.setVisibility(View.VISIBLE);
		} else {
			holder.checkView.setBelong(false);
			holder.checkView.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据相框Id自动刷新当前选择项。
	 *
	 * @param selectId 选中的相框
	 */
	public void selectById(CollageInfo selectId) {
		// A refresh happens only when the index found for the id differs from the current
		// selection.
		int selectedPosition = TimeUtils.indexOfId(items, selectId.getId());
		if (this.selectedPosition != selectedPosition) {
			setSelectedPosition(selectedPosition);
		}

	}

	/**
	 * 设置相框列表，并切换内容视图与空白视图的显示。
	 *
	 * @param collages 相框列表
	 * @param position 选中的位置
	 */
	public void setCollageList(List<CollageInfo> collages, int position) {
		items.clear();
		previousMatches.clear();

		if (collages != null && collages.size() > 0) {
			// Collections.sort reorders the caller's own list in place and relies on CollageInfo's
			// natural ordering.
			Collections.sort(collages);
			// contentView must be non-null here, while emptyView is optional and only toggled when
			// set.
			contentView.setVisibility(View.VISIBLE);
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}

			items.addAll(collages);
		} else {
			contentView.setVisibility(View.GONE);
			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
			}

		}
		// The position is stored without a range check, even when the list is empty.
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public void setSelectedPosition(int position) {
		// Always refreshes, even when the position is already selected.
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// All rows use the single collage layout.
		return 0;
	}


	class CollageHolder extends RecyclerView.ViewHolder {
		CheckSimpleView checkView;

		CollageHolder(View itemView) {
			super(itemView);
			checkView = itemView.findViewById(R.id.ivItemImage);
			itemView.findViewById(R.id.edText).setVisibility(View.GONE);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemHolder((CollageHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	class CollageClickListener extends PositionClickListener {
		@Override
		public void onClick(View view) {
			LogUtil.i(logTag, "onClick: >>" + position + " " + selectedPosition);
			// Acts on a click on a different row, or on any click when reselecting is allowed. The
			// listener then gets the clicked CollageInfo.
			if (allowReselect || selectedPosition != position) {
				selectedPosition = position;
				notifyDataSetChanged();

				if (listener != null) {
					listener.onValueChanged(position, getItem(position));
				}
			}
		}
	}
}
