/*
 * Builds the rows for DropdownList. Each string becomes a header row when it is in the group names
 * list, and a regular row otherwise.
 */
package com.dranonia.carfaxforpolice.ecrash.widget.dropdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranonia.carfaxforpolice.R;

import java.util.List;

public class DropdownListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<String>   mData;
    private final List<String>   mGroupNames;

    public DropdownListAdapter(List<String> data, List<String> groupNames, Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mData = data;
        this.mGroupNames = groupNames;
    }

    @Override
    public int getCount() { return mData.size(); }
    @Override
    public String getItem(int position) { return mData.get(position); }
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public int getViewTypeCount() { return 2; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String title = mData.get(position);
        View element;
        TextView textView;
        if (mGroupNames != null && !mGroupNames.isEmpty() && mGroupNames.contains(title)) {
            element = mInflater.inflate(R.layout.categories_list_header, null);
            textView = element.findViewById(R.id.categories_list_header);
        } else {
            element = mInflater.inflate(R.layout.categories_row, null);
            textView = element.findViewById(R.id.categories_list_row);
        }
        textView.setText(title);
        return element;
    }
}
