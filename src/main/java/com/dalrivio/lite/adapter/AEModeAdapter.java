/*
 * Backs a RecyclerView list of AETemplateInfo entries, each shown as a cover image in a frame
 * sized to the template's aspect ratio, with its name below. A click records the row in the shared
 * selectedPosition field and reports the row and template to listener, without rebinding any row.
 */
package com.dalrivio.lite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.dalrivio.lite.R;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AEModeAdapter extends BaseRVAdapter<AEModeAdapter.ModeViewHolder> {


	private List<AETemplateInfo> templates = new ArrayList<>();

	private LayoutInflater inflater;
	private String tag = "AEModeAdapter";


	public AEModeAdapter(Context context) {
		super();
	}


	public ModeViewHolder createHolder(ViewGroup parent, int type) {
		if (inflater == null) {
			// The inflater is built once from the first parent's context and reused for later
			// rows.
			inflater = LayoutInflater.from(parent.getContext());
		}
		View itemForm = inflater.inflate(R.layout.veliteuisdk_item_ae_mode_layout, parent, false);
		ModeClickListener clickListener = new ModeClickListener();
		itemForm.setOnClickListener(clickListener);
		itemForm.setTag(clickListener);
		return new ModeViewHolder(itemForm);
	}


	public AETemplateInfo getItem(int position) {
		AETemplateInfo v = null;
		if (position >= 0 && position <= getItemCount() - 1) {
			v = templates.get(position);
		}
		return v;
	}

	public void clear() {
		// Empties the list without any notify call, so the RecyclerView keeps showing the old rows
		// until a later notify.
		if (templates != null) {
			templates.clear();
		}
	}

	public void bindItem(ModeViewHolder holder, int position) {
		ModeClickListener itemHolder = (ModeClickListener) holder.itemView
				.getTag();
		// The click listener, stored as the view's tag, is pointed at the bound row so a reused
		// view reports its current position.
		itemHolder.setPosition(position);

		AETemplateInfo template = templates.get(position);
		// The cover is requested at half the template's cover width and height, using integer
		// division; e.g. 720 by 1280 becomes 360 by 640.
		holder.previewFrame.setAspectRatio(template.getAspectRatio());

		//load image
		ImageLoader.loadImageWithMode(holder.coverView, template.getIconPath(), false
				, template.getCoverWidth() / 2, template.getCoverHeight() / 2, 2);
		holder.titleView.setText(template.getName());

	}


	public void setItems(List<AETemplateInfo> templates) {
		this.templates.clear();
		// A null or empty list leaves the adapter empty; otherwise the elements are copied into
		// the adapter's own list, so later changes to the caller's list are not seen.
		if (templates != null && templates.size() > 0) {
			this.templates.addAll(templates);
		}
		notifyDataSetChanged();
	}


	@Override
	public int getItemCount() {
		return templates.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Every position has its own view type, so RecyclerView reuses a holder only for the same
		// position.
		return position;
	}

	@Override
	public void onBindViewHolder(ModeViewHolder holder, int position) {
		bindItem(holder, position);
	}

	@Override
	public ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	class ModeViewHolder extends RecyclerView.ViewHolder {
		PreviewFrameLayout previewFrame;
		TextView titleView;
		ImageView coverView;

		ModeViewHolder(View itemForm) {
			super(itemForm);
			previewFrame = itemForm.findViewById(R.id.previewFrame);
			titleView = itemForm.findViewById(R.id.tvTitle);
			coverView = itemForm.findViewById(R.id.ivItemImage);

		}
	}


	/**
	 * 列表项上的点击处理
	 */
	class ModeClickListener extends PositionClickListener {

		@Override
		public void onClick(View v) {
			{
				// The selection is stored, but no row is rebound here.
				selectedPosition = position;
				if (listener != null) {
					AETemplateInfo template = AEModeAdapter.this.getItem(position);
					listener.onValueChanged(position, template);
				}
			}
		}

	}


}
