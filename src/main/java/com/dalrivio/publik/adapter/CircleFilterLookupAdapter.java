/*
 * Shows a list of FilterItem entries as circular or rounded-rectangle thumbnails with captions.
 * The selected row is highlighted and drawn with progressValue. All selection paths write
 * selectedPosition and progressValue and then refresh. updateProgress uses payload refreshes,
 * which rebind only the highlight state and skip reloading the images. A row click checks whether
 * the filter's file exists locally, picks full or loading progress from that check, and notifies
 * the listener.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.FilterItem;
import com.dalrivio.publik.ui.ExtCircleSimpleDraweeView;
import com.dalrivio.publik.ui.ExtRoundRectSimpleDraweeView;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CircleFilterLookupAdapter extends BaseRVAdapter {
    private String logTag = "CircleFilterLookupAdapter";
    private LayoutInflater inflater;
    /**
     * Drawn only on the selected row: 100 means full, 1 means loading and 0 means no progress.
     * Every other row is drawn with 0.
     */
    private int progressValue;
    private int selectedColor;
    private int borderColor;
    private List<FilterItem> filters;
    /**
     * When true, bound rows show roundImage and hide circleImage.
     */
    private boolean useRectImage = false;
    /**
     * Both radii are replaced in the constructor by half of 56dp and half of 35dp, converted to
     * pixels with integer division.
     */
    private int roundRadius = 5;
    private int circleRadius = 5;
    /**
     * Selects the view type: true gives type 0 and false gives type 1 for every row.
     */
    private boolean singleLayout = true;

    public CircleFilterLookupAdapter(Context context) {
        this(context, ContextCompat.getColor(context, R.color.vepub_main_press_color));
    }

    /**
     * 构造函数
     */
    public CircleFilterLookupAdapter(Context context, int selectedColor) {
        progressValue = 100;
        borderColor = context.getResources().getColor(R.color.vepub_borderline_color);
        this.selectedColor = selectedColor;
        filters = new ArrayList<FilterItem>();
        roundRadius =  CoreUtils.dpToPixel(56) / 2;
        circleRadius =  CoreUtils.dpToPixel(35) / 2;
    }

    /**
     * Sets only the highlight, progress and caption colour, without touching images. This lets the
     * full bind and the payload bind share it.
     */
    private void updateItemState(FilterHolder holder, int position) {
        if (position == selectedPosition) {
            holder.circleImage.setBorderColor(selectedColor);
            holder.circleImage.setProgress(progressValue);
            holder.circleImage.setChecked(true);

            holder.roundImage.setProgress(progressValue);
            holder.roundImage.setChecked(true);

            holder.caption.setTextColor(selectedColor);

        } else {
            holder.circleImage.setProgress(0);
            holder.circleImage.setChecked(false);

            holder.roundImage.setProgress(0);
            holder.roundImage.setChecked(false);

            holder.caption.setTextColor(borderColor);
        }
    }

    public FilterHolder createItemHolder(ViewGroup parent, int viewType) {
        // The inflater is cached from the context of the first parent it is used with.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View v = null;
        if (viewType == 0) {
            v = inflater.inflate(R.layout.vepub_item_list_layout, parent, false);
        } else {
            v = inflater.inflate(R.layout.vepub_fresco_list_item_land, parent, false);
        }
        FilterClickListener listener = new FilterClickListener();
        v.setOnClickListener(listener);
        v.setTag(listener);
        return new FilterHolder(v);
    }


    /*刷新进度*/
    public void updateProgress(int position, int progress) {
        // The non-empty payload sends the rebind through bindItemWithPayloads, so only the state
        // is updated. The old row is rebound too so it loses its highlight; a negative old
        // position such as NO_POSITION is skipped. For example, with selection 2,
        // updateProgress(5, 40) redraws row 5 at 40 and row 2 at 0.
        int oldPosition = selectedPosition;
        selectedPosition = position;
        progressValue = progress;
        notifyItemRangeChanged(position, 1, "" + position);
        if (oldPosition != position && oldPosition >= 0) {
            notifyItemRangeChanged(oldPosition, 1, "" + oldPosition);
        }
    }

    public void bindItemHolder(FilterHolder holder, final int position) {
        // The tag is the FilterClickListener created for this view in createItemHolder. Its
        // position is refreshed on each bind because holders are recycled.
        FilterClickListener listener = (FilterClickListener) holder.itemView.getTag();
        listener.setPosition(position);

        FilterItem filter = filters.get(position);

        updateItemState(holder, position);
        if (useRectImage) {
            holder.circleImage.setVisibility(View.GONE);
            holder.roundImage.setVisibility(View.VISIBLE);

            String coverPath = filter.getCover();
            if (!TextUtils.isEmpty(coverPath)) {
                ImageLoader.loadRounded(holder.roundImage, coverPath, 5);
            } else {
                ImageLoader.loadRounded(holder.roundImage, filter.getUrl(), 5);
            }

        } else {
            holder.circleImage.setVisibility(View.VISIBLE);
            holder.roundImage.setVisibility(View.GONE);


            // The first entry's cover is a drawable resource id. If it cannot be parsed, a
            // built-in default drawable is shown.
            if (position == 0) {
                // 第一项的封面为资源Id
                try {
                    int imgID = Integer.parseInt(filter.getCover());
                    holder.circleImage.setImageResource(imgID);
                } catch (Exception ex) {
                    holder.circleImage.setImageResource(R.drawable.vepub_camera_effect_0);
                }

            } else {
                int radius = circleRadius;
                // View type 0 uses roundRadius (half of 56dp) and any other type uses circleRadius
                // (half of 35dp).
                if (getItemViewType(position) == 0) {
                    radius = roundRadius;
                }

                String coverPath = filter.getCover();
                // The cover path is used when present, otherwise the filter's URL.
                if (!TextUtils.isEmpty(coverPath)) {
                    ImageLoader.loadRounded(holder.circleImage, coverPath, radius);
                } else {
                    ImageLoader.loadRounded(holder.circleImage, filter.getUrl(), radius);
                }

            }

        }

        holder.caption.setText(filter.getName());

    }

    public void bindItemWithPayloads(FilterHolder holder, int position, List<Object> payloads) {
        // With no payloads, the library's default three-argument bind forwards to the two-argument
        // onBindViewHolder, which gives a full bind with image loading.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            updateItemState(holder, position);
        }
    }

    public void setFilterList(List<FilterItem> list, int position) {
        // This path always forces the single layout, so every row becomes view type 0.
        replaceFilters(true, list, position);
    }

    public void setSingleLayout(boolean isCircle) {
        singleLayout = isCircle;
    }

    /**
     * A null or empty list leaves the adapter empty. The progress is reset to full for the new
     * selection.
     */
    public void replaceFilters(boolean isCircle, List<FilterItem> list, int position) {
        setSingleLayout(isCircle);

        filters.clear();
        if (list != null && list.size() > 0) {
            filters.addAll(list);
        }

        selectedPosition = position;
        progressValue = 100;
        notifyDataSetChanged();
    }

    /*选中当前项*/
    public void selectItem(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /*选中当前项*/
    public void selectItemLoading(int position) {
        selectedPosition = position;
        // The select variants differ only in the progress they set: 1 here, 100 for full, 0 for no
        // progress.
        progressValue = 1;
        notifyDataSetChanged();
    }

    /*选中当前项*/
    public void selectItemFull(int position) {
        selectedPosition = position;
        progressValue = 100;
        notifyDataSetChanged();
    }
    /*选中当前项*/
    public void selectItemNoProgress(int position) {
        selectedPosition = position;
        progressValue = 0;
        notifyDataSetChanged();
    }

    public FilterItem getFilter(int position) {
        // Returns null for any index outside 0..count-1.
        if (position < 0 || position > (getItemCount() - 1)) {
            return null;
        }
        return filters.get(position);
    }


    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same type, so a layout change applies to the whole list only after a
        // full refresh.
        return singleLayout ? 0 : 1;
    }


    class FilterHolder extends RecyclerView.ViewHolder {
        TextView caption;
        ExtCircleSimpleDraweeView circleImage;
        ExtRoundRectSimpleDraweeView roundImage;

        FilterHolder(View itemView) {
            super(itemView);
            caption = itemView.findViewById(R.id.tvItemCaption);
            roundImage = itemView.findViewById(R.id.ivItemImage2);
            circleImage = itemView.findViewById(R.id.ivItemImage);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((FilterHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindItemWithPayloads((FilterHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    class FilterClickListener extends PositionClickListener {
        @Override
        public void onClick(View v) {
            // Acts on a click on a different row, or on any click when reselecting is allowed.
            if (selectedPosition != position || allowReselect) {
                boolean isDownloaded = true;

                FilterItem filter = getFilter(position);
                if (filter != null) {
                    // The first entry always counts as available. Any other entry needs a
                    // non-empty local path pointing to an existing file, otherwise it gets loading
                    // progress 1.
                    if (position >= 1) {
                        if (TextUtils.isEmpty(filter.getLocalPath()) || !FileUtils.isExist(filter.getLocalPath())) {
                            isDownloaded = false;
                        }
                    } else {
                        isDownloaded = true;
                    }
                    // When the position has no filter, the previous progress value is kept.
                    progressValue = isDownloaded ? 100 : 1;
                }

                selectedPosition = position;

                notifyDataSetChanged();

                if (listener != null) {
                    // The listener gets only the position, with a null value. Callers can fetch
                    // the entry through getFilter.
                    listener.onValueChanged(position, null);
                }
            }
        }
    }
}
