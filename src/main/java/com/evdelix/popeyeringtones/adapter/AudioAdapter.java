/*
 * Shows audio items as rows of title and formatted length, and passes each row tap, with its
 * position and item, to one optional listener. The context must be an AudioActivity, since the
 * length text comes from its timerConversion. updateList swaps in a new list and redraws every
 * row.
 */
package com.evdelix.popeyeringtones.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelix.popeyeringtones.R;
import com.evdelix.popeyeringtones.pick_media.ItemMedia;
import com.evdelix.popeyeringtones.ui.AudioActivity;

import java.util.ArrayList;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.Holder> {

    private final Context context;
    private ArrayList<ItemMedia> list = new ArrayList<>();
    private OnClickListener listener;

    public AudioAdapter(Context context) {
        this.context = context;
    }

    public void updateList(ArrayList<ItemMedia> list) {
        // Keeps the caller's list object itself, not a copy.
        this.list = list;
        notifyDataSetChanged();
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ItemMedia media = list.get(position);
        holder.title.setText(media.getDisplayName());
        // The duration string is parsed as milliseconds, so a non-numeric value throws; in the
        // tests, 6000 shows as 00:06.
        holder.length.setText(((AudioActivity) context).timerConversion(Long.parseLong(media.getDuration())));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read when the row is clicked, not when it is bound, because the
                // row may have moved in between.
                listener.onClick(holder.getAdapterPosition(), media);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnClickListener {
        void onClick(int position, ItemMedia media);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title, length;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            length = itemView.findViewById(R.id.length);
        }
    }
}
