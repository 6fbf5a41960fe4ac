/*
 * Backs a RecyclerView of full preview pages, one per AETemplateInfo in the caller's list. Each
 * page has a cover, a title, a summary of what the template needs, a repeat switch and an action
 * button. In same-style mode a page shows only the cover, the title and a same-style button.
 * Otherwise the holder's bind fills in a numbered list of requirements and sets up the repeat
 * switch. Only the action button reacts to clicks: its listener, kept as the page's tag and given
 * the current holder on each bind, copies the switch state into the template before reporting it
 * to listener.
 */
package com.dalrivio.lite.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.dalrivio.lite.R;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.ui.exoplayer.ExtExoPlayerView;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.List;

public class AEPreviewAdapter extends BaseRVAdapter {


	/**
	 * The caller's list itself, not a copy; setItem changes it in place, and changes made outside
	 * show up in getItem and getItemCount.
	 */
	private List<AETemplateInfo> templates;

	private LayoutInflater inflater;
	private String tag = "AEModeAdapter";
	/**
	 * Read at bind time, so a change takes effect only for pages bound afterwards.
	 */
	private boolean sameStyle = false;

	public AEPreviewAdapter(List<AETemplateInfo> templates, Context context) {
		super();
		this.templates = templates;
	}

	public ViewHolder createHolder(ViewGroup parent, int type) {
		if (inflater == null) {
			inflater = LayoutInflater.from(parent.getContext());
		}
		View itemForm = inflater.inflate(R.layout.veliteuisdk_item_ae_holder_layout, parent, false);
		ViewHolder viewHolder = new ViewHolder(itemForm);
		PreviewClickListener clickListener = new PreviewClickListener();
		// Only the button gets the listener; the page view just carries it as its tag so bindItem
		// can update it.
		viewHolder.previewButton.setOnClickListener(clickListener);
		itemForm.setTag(clickListener);
		return viewHolder;
	}


	public AETemplateInfo getItem(int position) {
		AETemplateInfo templateInfo = null;
		// A position at or past the end yields null, and bindItem then leaves the page's cover,
		// title and switch as they were.
		if (templates.size() > position) {
			templateInfo = templates.get(position);
		}
		return templateInfo;
	}

	public void setItem(int position, AETemplateInfo templateInfo) {
		// Replaces the entry by removing it and re-inserting at the same index; positions at or
		// past the end are ignored, and no notify call is made.
		if (position < templates.size()) {
			templates.remove(position);
			templates.add(position, templateInfo);
		}
	}

	public void bindItem(ViewHolder holder, int position) {

		PreviewClickListener itemHolder = (PreviewClickListener) holder.itemView
				.getTag();
		itemHolder.setPosition(position);
		itemHolder.setHolder(holder);
		AETemplateInfo template = getItem(position);
		// The up-page animation is restarted on every bind, including rebinds of recycled pages.
		Animation animation = AnimationUtils.loadAnimation(holder.itemView.getContext()
				, R.anim.velite_ae_up_page);
		holder.upPageView.startAnimation(animation);

		if (template != null) {
			holder.previewFrame.setAspectRatio(template.getAspectRatio());
			// Same-style pages load the cover at 60 percent of its size, e.g. 1000 by 500 becomes
			// 600 by 300, with mode 1 instead of the mode 2 that bind uses.
			if (sameStyle) {
				ImageLoader.loadImageWithMode(holder.coverImage, template.getIconPath(), false
						, (int) (template.getCoverWidth() * 0.6f)
						, (int) (template.getCoverHeight() * 0.6f), 1);
				holder.titleView.setText(template.getName());
				holder.repeatSwitch.setVisibility(View.GONE);
				holder.previewButton.setText(R.string.veliteuisdk_same_style);
				holder.tipsView.setVisibility(View.GONE);
			} else {
				holder.bind(template);
				holder.tipsView.setVisibility(View.VISIBLE);
				holder.previewButton.setText(R.string.veliteuisdk_one_key_make);
				// Shows the repeat switch only for templates with no text and no media, the same
				// test as hasNoMedia inside bind.
				holder.repeatSwitch.setVisibility(
						template.getTextCount() == 0 && template.getMediaCount() == 0 ? View.VISIBLE : View.GONE);
			}

		}
	}

	public void setSameStyle(boolean sameStyle) {
		this.sameStyle = sameStyle;
	}

	@Override
	public int getItemCount() {
		return templates.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A single view type, so any page holder can be reused for any position.
		return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private PreviewFrameLayout previewFrame;
		private TextView titleView;
		private TextView mediaView;
		private Switch repeatSwitch;
		private Button previewButton;
		private View upPageView;
		public ExtExoPlayerView player;
		public TextView tipsView;
		public ImageView coverImage;

		public ViewHolder(View itemForm) {
			super(itemForm);
			coverImage = (ImageView) TimeUtils.findView(itemForm, R.id.ivItemImage);
			previewFrame = (PreviewFrameLayout) TimeUtils.findView(itemForm, R.id.previewFrame);
			player = (ExtExoPlayerView) TimeUtils.findView(itemForm, R.id.exoPlayer);
			titleView = (TextView) TimeUtils.findView(itemForm, R.id.aeTvTitle);
			mediaView = (TextView) TimeUtils.findView(itemForm, R.id.aeMedia);
			repeatSwitch = (Switch) TimeUtils.findView(itemForm, R.id.swAERepeat);
			previewButton = (Button) TimeUtils.findView(itemForm, R.id.btnPreview);
			tipsView = (TextView) TimeUtils.findView(itemForm, R.id.aeTvTips);
			upPageView = TimeUtils.findView(itemForm, R.id.ivUpPage);
		}

		/**
		 * 是否不需要媒体
		 *
		 * @param info AETemplateInfo
		 * @return boolean
		 */
		private boolean hasNoMedia(AETemplateInfo info) {
			return (info.getMediaCount() == 0 && info.getTextCount() == 0);
		}

		void bind(AETemplateInfo templateInfo) {
			ImageLoader.loadImageWithMode(coverImage, templateInfo.getIconPath(), false
					, (int) (templateInfo.getCoverWidth() * 0.6f)
					, (int) (templateInfo.getCoverHeight() * 0.6f), 2);
			titleView.setText(templateInfo.getName());
			// Each requirement that is present gets the next number, so absent counts leave no
			// gaps; e.g. 0 texts, 3 pictures and 2 media give lines numbered 1 for pictures and 2
			// for media.
			StringBuffer sb = new StringBuffer();
			Resources resources = itemView.getContext().getResources();
			int i = 1;
			if (templateInfo.getTextCount() > 0) {
				sb.append(i++ + ". " + resources.getString(R.string.veliteuisdk_ae_media_word, templateInfo.getTextCount()) + " \n");
			}

			if (templateInfo.getPictureCount() > 0) {
				sb.append(i++ + ". " + resources.getString(R.string.veliteuisdk_ae_media_image, templateInfo.getPictureCount()) + " \n");
			}

			if (templateInfo.getMediaCount() > 0) {
				sb.append(i++ + ". " + resources.getString(R.string.veliteuisdk_ae_mode_media, templateInfo.getMediaCount()) + " \n");
			}

			mediaView.setText(sb.toString());
			// Resets the switch on each bind so a recycled page does not carry over the previous
			// template's choice.
			repeatSwitch.setChecked(false);
			repeatSwitch.setVisibility(hasNoMedia(templateInfo) ? View.VISIBLE : View.GONE);

		}

	}


	class PreviewClickListener extends PositionClickListener {

		private ViewHolder holder;

		public void setHolder(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			selectedPosition = position;
			if (listener != null) {
				AETemplateInfo template = AEPreviewAdapter.this.getItem(position);
				// The switch state is written into the template only at click time, using the
				// holder from the latest bind.
				template.setRepeat(holder.repeatSwitch.isChecked());
				listener.onValueChanged(position, template);
			}
		}
	}


}
