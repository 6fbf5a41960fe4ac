/*
 * Backs a RecyclerView strip of AEMediaInfo entries, leaving out entries of TEXT type. Each row
 * shows a thumbnail, or a type placeholder when no MediaObject is set. The selected row, kept in
 * the shared selectedPosition field, shows a selection overlay on thumbnails and hides the
 * placeholder on empty rows. Selection moves either by a time value through selectByTime or by a
 * row click. A click rebinds only the old and new rows through the payload path and reports the
 * clicked row to listener.
 */
package com.dalrivio.lite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.cache.GalleryImageFetcher;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.models.MediaObject;
import com.dalrivio.lite.R;
import com.dalrivio.lite.model.AEMediaInfo;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class AEMediaAdapter extends BaseRVAdapter<AEMediaAdapter.MediaViewHolder> {

	private List<AEMediaInfo> items = new ArrayList<>();
	/**
	 * Supplied by the caller and used to load every thumbnail.
	 */
	private GalleryImageFetcher imageFetcher;

	private LayoutInflater inflater;

	private String tag = "AEModeAdapter";


	public AEMediaAdapter(Context context, GalleryImageFetcher fetcher) {
		super();
		imageFetcher = fetcher;
	}

	private void bindMedia(MediaViewHolder holder, int position) {
		AEMediaInfo info = items.get(position);
		MediaObject mo = info.getMediaObject();
		if (mo != null) {
			holder.typeView.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.VISIBLE);
			String path = "";

			// A label naming an existing file takes precedence as the thumbnail source; otherwise
			// the media's own path is used.
			if (FileUtils.isExist(info.getLabel())) {
				path = info.getLabel();
			} else {
				path = info.getMediaObject().getMediaPath();
			}


			imageFetcher.loadImage(path, holder.imageView);

			if (selectedPosition == position)
				holder.selectView.setVisibility(View.VISIBLE);
			else
				holder.selectView.setVisibility(View.GONE);

			// 隐藏时间
			holder.durationView.setVisibility(View.GONE);
		} else {
			holder.selectView.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
			holder.durationView.setVisibility(View.GONE);
			// On a row without media the placeholder is hidden only while that row is selected.
			if (position == selectedPosition) {
				holder.typeView.setVisibility(View.GONE);
			} else {
				holder.typeView.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Picks the row whose window, from getDuration() up to but not including getDuration() plus
	 * getScaleY(), holds the time converted by TimeUtils.msToSeconds; rows without a MediaObject
	 * are skipped. When windows overlap, the row with the largest getDuration() wins, and on a tie
	 * the later row wins. Example: with t = 4, rows spanning 0 to 5 and 3 to 7 both match, and the
	 * second wins. With no match the selection falls back to row 0. The list is rebound only when
	 * the selection changes.
	 */
	public int selectByTime(int time) {
		int position = 0;
		AEMediaInfo tem = null;
		float t = TimeUtils.msToSeconds(time);
		int count = items.size();
		for (int i = 0; i < count; i++) {
			AEMediaInfo info = items.get(i);
			if (null == info.getMediaObject()) {
				continue;
			}
			if (info.getDuration() <= t && t < (info.getDuration() + info.getScaleY())) {
				if (null == tem) {
					tem = info;
				} else {
					if (info.getDuration() >= tem.getDuration()) {
						tem = info;
					}
				}
			}
		}
		if (null != tem) {
			position = items.indexOf(tem);
		}
		if (selectedPosition != position) {
			selectedPosition = position;
			notifyDataSetChanged();
		}
		return selectedPosition;
	}

	/**
	 * The inflater is created once from the first parent's context and reused; the view type is
	 * ignored, so every row uses the same layout.
	 */
	public MediaViewHolder createHolder(ViewGroup parent, int type) {
		if (inflater == null) {
			inflater = LayoutInflater.from(parent.getContext());
		}
		View itemForm = inflater.inflate(R.layout.veliteuisdk_item_ae_media_image_layout, parent, false);
		MediaClickListener clickListener = new MediaClickListener();
		itemForm.setOnClickListener(clickListener);
		itemForm.setTag(clickListener);
		return new MediaViewHolder(itemForm);
	}


	/**
	 * 设置某一个位置的视频的状态
	 *
	 * @param position
	 * @param mediaInfo
	 */
	public void setItem(int position, AEMediaInfo mediaInfo) {
		// A negative position or null info leaves the list unchanged, yet the whole list is still
		// rebound; a position at or past the size makes List.set throw IndexOutOfBoundsException.
		if (position >= 0 && mediaInfo != null) {
			items.set(position, mediaInfo);
		}
		notifyDataSetChanged();
	}

	public void bindItem(MediaViewHolder holder, int position) {
		MediaClickListener clickListener = (MediaClickListener) holder.itemView
				.getTag();
		clickListener.setPosition(position);

		bindMedia(holder, position);
	}

	public void bindItem(@NonNull MediaViewHolder holder, int position,
	                     @NonNull List<Object> payloads) {
		// A non-empty payload, as sent by the click listener, redraws only the visuals and leaves
		// the listener's stored position as it was.
		if (payloads.isEmpty()) {
			super.onBindViewHolder(holder, position, payloads);
		} else {
			bindMedia(holder, position);
		}

	}


	public void setItems(List<AEMediaInfo> medias) {
		items.clear();
		int count = medias.size();
		for (int i = 0; i < count; i++) {
			AEMediaInfo info = medias.get(i);
			// TEXT entries are dropped, so adapter positions count only non-text entries and can
			// differ from indices in the given list.
			if (info.getType() != AEMediaInfo.MediaType.TEXT) {
				items.add(info);
			}
		}
		notifyDataSetChanged();
	}

	public AEMediaInfo getItem(int position) {
		AEMediaInfo mediaInfo = null;
		if (position >= 0 && position <= getItemCount() - 1) {
			mediaInfo = items.get(position);
		}
		return mediaInfo;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The view type is the ordinal of the entry's MediaType, so RecyclerView reuses a holder
		// only between rows of the same type.
		return getItem(position).getType().ordinal();
	}

	@Override
	public void onBindViewHolder(MediaViewHolder holder, int position) {
		bindItem(holder, position);
	}

	@Override
	public void onBindViewHolder(@NonNull MediaViewHolder holder, int position, @NonNull List payloads) {
		bindItem(holder, position, payloads);
	}

	@Override
	public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	class MediaViewHolder extends RecyclerView.ViewHolder {
		TextView typeView;
		TextView durationView;
		ImageView imageView;
		View selectView;

		MediaViewHolder(View itemForm) {
			super(itemForm);
			typeView = itemForm.findViewById(R.id.tvMediaType);
			durationView = itemForm.findViewById(R.id.tvDuration);
			imageView = itemForm.findViewById(R.id.ivItemImage);
			selectView = itemForm.findViewById(R.id.v_ae_select);

		}
	}

	/**
	 * 列表项上的点击处理
	 */
	class MediaClickListener extends PositionClickListener {

		@Override
		public void onClick(View v) {
			{
				LogUtil.i(tag, "onClick: >>" + position + " " + selectedPosition);
				// Clicking the selected row only reports it again; otherwise the old row (if any)
				// and the new row are notified with the old index as payload, which takes the
				// bindMedia-only path, and then the new row is reported.
				if (selectedPosition == position) {
					AEMediaAdapter.this.listener.onValueChanged(position, getItem(position));
				} else {
					int oldPositon = selectedPosition;
					selectedPosition = position;
					if (oldPositon >= 0) {
						notifyItemChanged(oldPositon, oldPositon);
					}
					notifyItemChanged(selectedPosition, oldPositon);
					AEMediaAdapter.this.listener.onValueChanged(position, getItem(position));
				}
			}
		}

	}


}
