/*
 * Shows a list of party type options, each row with the option's name and its icon on the start
 * side, and reports the tapped row's position to the OnItemClickListener.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.carfaxforpolice.R;

import java.util.ArrayList;

public class PartyOptionAdapter extends RecyclerView.Adapter<PartyOptionAdapter.PartyOptionViewHolder> {

    private final Context mContext;
    private ArrayList<PartyTypeOption> options;
    /**
     * Names copied from options when the adapter is built; its length is the item count, so later
     * changes to options do not change the count, while icons are still read from options by the
     * same index.
     */
    private String[] items;
    private final OnItemClickListener listener;

    public PartyOptionAdapter(Context mContext, OnItemClickListener listener, ArrayList<PartyTypeOption> options) {
        this.mContext = mContext;
        this.options = options;
        this.items = new String[options.size()];
        for (int i = 0; i < options.size(); i ++){
            items[i] = options.get(i).getName();
        }
        this.listener = listener;
    }

    @Override
    public PartyOptionAdapter.PartyOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.party_option_item, parent, false);
        return new PartyOptionAdapter.PartyOptionViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(PartyOptionAdapter.PartyOptionViewHolder holder, final int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Returns the array itself, so a caller's changes show up in rows bound later.
     */
    public String[] getItems(){
        return items;
    }

    class PartyOptionViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public PartyOptionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }

        public void bindData(final int pos) {
            title.setText(items[pos]);
            // Only the start-side drawable is set; 0 clears the other three.
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawableIcon(pos), 0, 0, 0);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is replaced on every bind, so a recycled row reports the
                    // position it was last bound to.
                    listener.onItemClick(pos);
                }
            });
        }

        private int getDrawableIcon(int position){
            return options.get(position).getIcon();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
