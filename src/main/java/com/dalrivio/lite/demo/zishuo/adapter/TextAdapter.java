/*
 * Edits the caller's TextNode list in place. Each style setter loops over the nodes and, except
 * setStrokeWidth, calls notifyDataSetChanged so bound rows re-read text, colour, alpha and font.
 * Selection lives in selectedItems. It changes through check box clicks, selectAll and
 * cancelSelection, and the first two report through the inherited listener. A row tap asks
 * modeChangeListener for mode 0. Typed text is written back into its node by a TextWatcher that
 * the holder's binding flag mutes while a row is filled in. Nothing reaches ZishuoState until
 * save() is called.
 */
package com.dalrivio.lite.demo.zishuo.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.zishuo.ZishuoState;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.dalrivio.publik.model.bean.TextNode;

import java.util.ArrayList;

/**
 * The text nodes being styled, one a row: the text (editable in mode 0) and a check box that
 * selects the row. Mode as in TextFragment: 0 text edit, 1 font, 2 stroke, 3 alpha, 4 selection.
 * The text colour goes to the selected rows; font, stroke and alpha go to every row. save() hands
 * the nodes back to ZishuoState.
 */
public class TextAdapter extends BaseRVAdapter<TextAdapter.TextHolder> {
    private final LayoutInflater inflater;
    private final ArrayList<TextNode> textNodes;
    private final ArrayList<TextNode> selectedItems = new ArrayList<>();
    /**
     * Starts in text editing, so rows are editable until setEditMode says otherwise.
     */
    private int editMode = 0;
    private OnModeChangeListener modeChangeListener;

    public TextAdapter(Context context, ArrayList<TextNode> textNodes) {
        this.textNodes = textNodes;
        inflater = LayoutInflater.from(context);
    }

    public void setOnModeChangeListener(OnModeChangeListener listener) {
        modeChangeListener = listener;
    }

    public void setEditMode(int mode) {
        // Skips a full rebind when the mode is unchanged.
        if (editMode != mode) {
            editMode = mode;
            notifyDataSetChanged();
        }
    }

    /**
     * The live list, not a copy: a caller changing it changes the selection without redrawing the
     * check boxes.
     */
    public ArrayList<TextNode> getSelectedItems() {
        return selectedItems;
    }

    public void selectAll() {
        // Cleared first so addAll does not leave nodes in twice.
        selectedItems.clear();
        selectedItems.addAll(textNodes);
        notifyDataSetChanged();
        // Position -1 stands for the whole list; notifySelection then passes a null node.
        notifySelection(-1);
    }

    public void cancelSelection() {
        // Redraws only if something was selected; unlike selectAll it does not call
        // notifySelection.
        if (!selectedItems.isEmpty()) {
            selectedItems.clear();
            notifyDataSetChanged();
        }
    }

    public void setTextColor(String color) {
        // With nothing selected no node changes, but the rows are still rebound.
        for (TextNode node : selectedItems) {
            node.setTextColor(color);
        }
        notifyDataSetChanged();
    }

    public void setStrokeColor(String color) {
        for (TextNode node : textNodes) {
            node.setStrokeColor(color);
        }
        notifyDataSetChanged();
    }

    /**
     * No rebind here; the rows do not show stroke width.
     */
    public void setStrokeWidth(float width) {
        for (TextNode node : textNodes) {
            node.setStrokeWidth(width);
        }
    }

    public void setAlpha(float alpha) {
        for (TextNode node : textNodes) {
            node.setAlpha(alpha);
        }
        notifyDataSetChanged();
    }

    /**
     * fontPath null is the default font.
     */
    public void setFont(String fontPath) {
        for (TextNode node : textNodes) {
            node.setFont(fontPath);
            // Both fields get the same value; the rows read only getFontPath.
            node.setFontPath(fontPath);
        }
        notifyDataSetChanged();
    }

    /**
     * The styled nodes replace ZishuoState's.
     */
    public void save() {
        // Hands over the same list reference, so later edits through this adapter still land in
        // ZishuoState's list.
        ZishuoState.getInstance().setTextNodes(textNodes);
        ZishuoState.getInstance().setDirty(true);
    }

    private void notifySelection(int position) {
        if (listener != null) {
            // A non-negative position is looked up in textNodes; -1 gives null.
            listener.onValueChanged(position, position >= 0 ? textNodes.get(position) : null);
        }
    }

    @Override
    public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextHolder(inflater.inflate(R.layout.zishuo_item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(TextHolder holder, int position) {
        TextNode node = textNodes.get(position);
        holder.position = position;
        // setText below fires the TextWatcher; without this flag the node would be rewritten from
        // the view while the row is being filled in.
        holder.binding = true;
        holder.textView.setText(node.getText());
        // Only mode 0 lets the text be edited; in the other modes the row shows the styled text
        // only.
        holder.textView.setEnabled(editMode == 0);
        // The colour string goes through Color.parseColor, which throws IllegalArgumentException
        // on a string it cannot parse; an empty or null colour falls back to the holder's default
        // colours.
        if (!TextUtils.isEmpty(node.getTextColor())) {
            holder.textView.setTextColor(Color.parseColor(node.getTextColor()));
        } else {
            holder.textView.setTextColor(holder.defaultTextColors);
        }
        // A stored alpha of 0 means opaque, as in TextFragment.
        holder.textView.setAlpha(node.getAlpha() == 0 ? 1 : node.getAlpha());
        // A typeface is created from the file on every bind; an empty path gives the default
        // typeface.
        holder.textView.setTypeface(TextUtils.isEmpty(node.getFontPath()) ? Typeface.DEFAULT : Typeface.createFromFile(node.getFontPath()));
        // contains relies on TextNode's equals.
        holder.checkBox.setChecked(selectedItems.contains(node));
        holder.binding = false;
    }

    @Override
    public int getItemCount() {
        return textNodes.size();
    }

    class TextHolder extends RecyclerView.ViewHolder {
        final EditText textView;
        final CheckBox checkBox;
        /**
         * Captured before any colour is set, so a recycled row showing an uncoloured node drops
         * the colour of the node it showed before.
         */
        final ColorStateList defaultTextColors;
        int position;
        /**
         * Set while the row is filled in, so its own changes are not taken as the user's.
         */
        boolean binding;

        TextHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.zishuo_et_text);
            checkBox = itemView.findViewById(R.id.zishuo_cb_text);
            defaultTextColors = textView.getTextColors();
            // Added once per holder; it writes to whatever node position points at now.
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!binding) {
                        textNodes.get(position).setText(s.toString());
                    }
                }
            });
            // A click listener rather than a checked-change listener, so setChecked in
            // onBindViewHolder does not change the selection. When onClick runs, isChecked already
            // shows the new state.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextNode node = textNodes.get(position);
                    if (checkBox.isChecked()) {
                        selectedItems.add(node);
                    } else {
                        selectedItems.remove(node);
                    }
                    notifySelection(position);
                }
            });
            // A tap on a row while a sub-panel is open goes back to text editing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only modes 1 to 3 switch back; in selection mode a row tap keeps the mode.
                    if (editMode != 0 && editMode != 4 && modeChangeListener != null) {
                        modeChangeListener.onModeChanged(0);
                    }
                }
            });
        }
    }

    public interface OnModeChangeListener {
        void onModeChanged(int mode);
    }
}
