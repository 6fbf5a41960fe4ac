/*
 * Backs a RecyclerView list of ItemInfo entries, each showing a name caption and a rounded icon,
 * where one row is the selected row and can show a progress value. A full bind sets the caption,
 * icon and click position, then applies selection styling. A partial bind with a payload only
 * reapplies the selection styling. The selection index lives in the shared selectedPosition field,
 * and progress shows only on that row. Selection changes come from the select methods or from a
 * row click, which is debounced and then reported to listener.
 */
package com.dalrivio.lite.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.dalrivio.publik.model.ItemInfo;
import com.dalrivio.publik.ui.ExtRoundRectSimpleDraweeView;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AEAdapter extends BaseRVAdapter<AEAdapter.ItemViewHolder> {

	private Context context;
	private ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	/**
	 * Time in ms of the last accepted click, shared by every row's listener, so the 800 ms
	 * debounce applies across the whole list rather than per row.
	 */
	private long lastClickTime;
	private int borderColor, selectedColor;

	public AEAdapter(Context context) {
		// Starts with the first row selected; setItems later resets this to -1.
		selectedPosition = 0;
		this.context = context;
		Resources resources = context.getResources();
		borderColor = resources.getColor(R.color.veliteuisdk_borderline_color);
		selectedColor = resources.getColor(R.color.veliteuisdk_main_orange);
	}

	/**
	 * Each view keeps its own click listener as its tag, so bindItem can fetch it and update the
	 * position it reports when the holder is reused.
	 */
	public AEAdapter.ItemViewHolder createHolder(ViewGroup parent, int type) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.veliteuisdk_ae_item, parent, false);
		PositionClickListener clickListener = new ItemClickListener();
		view.setOnClickListener(clickListener);
		view.setTag(clickListener);
		return new ItemViewHolder(view);
	}

	public ItemInfo getItem(int position) {
		ItemInfo v = null;
		if (position >= 0 && position < items.size()) {
			v = items.get(position);
		}
		return v;
	}

	public void clear() {
		if (items != null) {
			items.clear();
		}
	}

	/**
	 * progress 指当前选中项显示的进度
	 */
	private int progress = 100;

	/**
	 * Only the given row and the previously selected row are notified, with a non-empty payload,
	 * so they take the light updateItemState path without reloading the icon.
	 */
	public void selectWithProgress(int position, int progress) {
		int lastPosition = selectedPosition;
		selectedPosition = position;
		// Example: with row 1 selected, selectWithProgress(3, 40) notifies row 1 (shown at
		// progress 0, unchecked) and row 3 (progress 40, checked, selected caption colour); the
		// payload strings only need to be non-empty.
		if (lastPosition != position && lastPosition >= 0) {
			notifyItemRangeChanged(lastPosition, 1, lastPosition + "");
		}
		this.progress = progress;
		notifyItemRangeChanged(position, 1, position + "");
	}

	public void bindItem(AEAdapter.ItemViewHolder holder, int position) {
		holder.imageView.setChecked(this.selectedPosition == position);
		ItemInfo item = items.get(position);
		if (item != null) {
			holder.captionView.setText(item.getName());
			String url = item.getIconUrl();
			// An empty or null URL clears the image, so a reused holder does not keep the previous
			// row's icon.
			if (!TextUtils.isEmpty(url)) {
				ImageLoader.loadRoundImage(holder.imageView, url, 5);
			} else {
				holder.imageView.setImageDrawable(null);
			}
		}
		ItemClickListener clickListener = (ItemClickListener) holder.itemView
				.getTag();
		if (null != clickListener) {
			clickListener.setPosition(position);
		}

		updateItemState(holder, position);
	}

	/**
	 * 更新布局，样式 ，等与 bind 相关的函数，用来优化 notify... 函数
	 *
	 * @param holder
	 * @param position
	 */
	private void updateItemState(ItemViewHolder holder, int position) {
		// Only the selected row shows the stored progress; every other row is set to 0 so a
		// recycled view does not keep an old value.
		if (position == this.selectedPosition) {
			holder.imageView.setProgress(progress);
			holder.imageView.setChecked(true);
			holder.captionView.setTextColor(selectedColor);
		} else {
			holder.imageView.setProgress(0);
			holder.imageView.setChecked(false);
			holder.captionView.setTextColor(borderColor);
		}
	}

	public void bindItem(AEAdapter.ItemViewHolder holder, int position,
	                     List<Object> payloads) {
		// An empty payload list means a full rebind, handed to the superclass's three-argument
		// bind; any payload means only the selection state changed.
		if (payloads.isEmpty()) {
			super.onBindViewHolder(holder, position, payloads);
		} else {
			updateItemState(holder, position);
		}
	}

	public void addItem(ItemInfo v, int index) {
		items.add(index, v);
		notifyDataSetChanged();
	}

	public void setItems(List<ItemInfo> ps) {
		// -1 matches no row, so after new data no row is checked until a select method or a click
		// sets one.
		selectedPosition = -1;
		items.clear();
		for (ItemInfo v : ps) {
			items.add(v);
		}
		notifyDataSetChanged();
	}

	/**
	 * 设置当前选中
	 */
	public void setSelected(int position) {
		if (position != selectedPosition) {
			this.selectedPosition = position;
		}
		// 这里需要 刷新全部，因为不确定之前哪个位置，被选中，也不能确定之前选中的位置是否被移除
		notifyDataSetChanged();
	}

	/**
	 * The three select...Progress methods set the row and its progress (1, 100 or 0) and rebind
	 * every row, unlike selectWithProgress, which notifies at most two rows.
	 */
	public void selectMinProgress(int position) {
		selectedPosition = position;
		progress = 1;
		notifyDataSetChanged();
	}

	public void selectMaxProgress(int position) {
		selectedPosition = position;
		progress = 100;
		notifyDataSetChanged();
	}

	public void selectZeroProgress(int position) {
		selectedPosition = position;
		progress = 0;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		this.bindItem(holder, position);
	}

	@Override
	public void onBindViewHolder(AEAdapter.ItemViewHolder holder,
	                             int position, List payloads) {
		this.bindItem(holder, position, payloads);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return this.createHolder(parent, viewType);
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {
		TextView captionView;
		ExtRoundRectSimpleDraweeView imageView;

		public ItemViewHolder(View itemView) {
			super(itemView);
			captionView = (TextView) TimeUtils.findView(itemView, R.id.tvItemCaption);
			imageView = (ExtRoundRectSimpleDraweeView) TimeUtils.findView(itemView,
					R.id.ivItemImage);
		}
	}

	class ItemClickListener extends PositionClickListener {

		@Override
		public void onClick(View v) {
			// Clicks on the already selected row, or within 800 ms of the last accepted click, do
			// nothing; e.g. after an accepted click at 1000 ms, a click at 1500 ms is ignored but
			// one at 1900 ms is accepted.
			if (selectedPosition != this.position) {
				if ((System.currentTimeMillis() - lastClickTime) > 800) {
					lastClickTime = System.currentTimeMillis();
					// setSelected rebinds the whole list before the listener is told of the new
					// row and its item.
					setSelected(this.position);
					if (listener != null) {
						ItemInfo item = getItem(this.position);
						listener.onValueChanged(position, item);
					}
				}
			}
		}
	}

}
