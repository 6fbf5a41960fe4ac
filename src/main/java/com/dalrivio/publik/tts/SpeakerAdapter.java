/*
 * Backs a RecyclerView of voice names, each cell a padded, centred TextView built in code. The
 * adapter keeps its own copy of the names, the selected position and two flags, and each setter
 * redraws every cell. A click selects the cell's current position and passes the position and name
 * to the listener only while auto play is on. It then turns auto play back on, so
 * setAutoPlay(false) silences only the next click.
 */
package com.dalrivio.publik.tts;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.listener.ValueListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The voices of the text-to-speech panel, one a cell. Choosing a voice tells the listener (its
 * position and name) unless auto play is off for that one choice.
 */
public class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.ViewHolder> {

    private final List<String> mSpeakers = new ArrayList<>();
    private ValueListener<String> mListener;
    /**
     * -1 means no voice is selected; setSelectedPosition and reset bring other values back to it.
     */
    private int mSelected = -1;
    private boolean mAutoPlay = true;
    private boolean mPlaying;

    public void setSpeakers(List<String> speakers) {
        mSpeakers.clear();
        if (speakers != null) {
            mSpeakers.addAll(speakers);
        }
        notifyDataSetChanged();
    }

    public void setListener(ValueListener listener) {
        mListener = listener;
    }

    public int getSelectedIndex() {
        return mSelected;
    }

    /**
     * Selects a voice (-1 or any position past the list: none).
     */
    public void setSelectedPosition(int position) {
        // With three voices, both 3 and -5 become -1.
        mSelected = position >= 0 && position < mSpeakers.size() ? position : -1;
        notifyDataSetChanged();
    }

    /**
     * Off: selecting does not start a preview (reset by the next click).
     */
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * A preview of the selected voice is playing.
     */
    public void setPlaying(boolean playing) {
        mPlaying = playing;
        notifyDataSetChanged();
    }

    public void reset() {
        mSelected = -1;
        mPlaying = false;
        mAutoPlay = true;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // 12 dp converted to px for the screen density, e.g. 36 px at density 3.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                parent.getResources().getDisplayMetrics());
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String name = mSpeakers.get(position);
        boolean selected = position == mSelected;
        // Only the selected cell gets the note sign, and only while setPlaying(true) holds.
        holder.text.setText(selected && mPlaying ? name + " \u266A" : name);
        holder.text.setTextColor(selected ? Color.YELLOW : Color.WHITE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's position is read at click time rather than the bound position,
                // because rows can shift after binding; NO_POSITION means the holder no longer
                // belongs to a row.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                mSelected = pos;
                notifyDataSetChanged();
                if (mAutoPlay && mListener != null) {
                    mListener.onValueChanged(pos, mSpeakers.get(pos));
                }
                // Resetting after every click is what limits setAutoPlay(false) to one click.
                mAutoPlay = true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSpeakers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView view) {
            super(view);
            text = view;
        }
    }
}
