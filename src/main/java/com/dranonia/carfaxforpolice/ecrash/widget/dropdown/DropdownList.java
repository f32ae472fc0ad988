/*
 * Shows a modal popup list under an anchor view and hands the picked row text back through
 * OnPopUpListItemClick. The constructor first turns the items into display strings with setLists,
 * then gives those strings to DropdownListAdapter. For categorised items, group names are inserted
 * as header rows among the values. Clicks on header rows are ignored, while any other click goes
 * to the callback and closes the popup.
 */
package com.dranonia.carfaxforpolice.ecrash.widget.dropdown;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdownWithCategories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropdownList<T> extends ListPopupWindow implements AdapterView.OnItemClickListener{

    private List<T> mItemList;
    private View mAchorView;
    private OnPopUpListItemClick onPopUpListItemClick;

    private DropdownListAdapter mAdapter;
    private List<String>                  optionsList;
    private List<String>                  groupNames;

    public DropdownList(Context context, List<T> items, View achorview, OnPopUpListItemClick itemClick) {
        super(context);

        this.mItemList = items;
        // Must run before the adapter is built, because it fills optionsList and groupNames, and
        // the adapter keeps those lists.
        setLists();
        this.mAdapter = new DropdownListAdapter(optionsList, groupNames, context);
        this.mAchorView = achorview;
        this.onPopUpListItemClick = itemClick;

        this.setHeight(context.getResources().getDimensionPixelOffset(R.dimen.dimen_240dp));
        this.setAdapter(mAdapter);
        this.setAnchorView(mAchorView);
        this.setModal(true);

        this.setOnItemClickListener(this);

    }

    /**
     * Picks a branch from the runtime type of the first item, so an empty list throws and a list
     * of any other type leaves optionsList null. Example: items A(g1), B(g1), C(g2) give ["-",
     * "g1", "A", "B", "g2", "C"] and groupNames ["g1", "g2"].
     */
    private void setLists() {
        if (mItemList.get(0) instanceof ObjectDropdownWithCategories) {
            ObjectDropdownWithCategories firstItem = (ObjectDropdownWithCategories) mItemList.get(0);
            optionsList = new ArrayList<>(Arrays.asList("-", firstItem.getGroupName()));
            groupNames = new ArrayList<>(Arrays.asList(firstItem.getGroupName()));

            for (int i = 0; i < mItemList.size(); i++) {
                String groupNameOfCurrentItem = ((ObjectDropdownWithCategories) mItemList.get(i)).getGroupName();
                // A header is added only when the group differs from the previous item, so a group
                // that appears again after another group gets a second header row.
                if (i > 0
                        && !groupNameOfCurrentItem.equals(((ObjectDropdownWithCategories) mItemList.get(i - 1)).getGroupName())) {
                    optionsList.add(groupNameOfCurrentItem);
                    groupNames.add(groupNameOfCurrentItem);
                }
                optionsList.add(((ObjectDropdownWithCategories) mItemList.get(i)).getValue());
            }
        } else if (mItemList.get(0) instanceof String) {
            // Strings are shown as given, with no "-" row and no group names, so every row is
            // clickable.
            optionsList = (List<String>) mItemList;
        } else if (mItemList.get(0) instanceof ObjectDropdown) {
            optionsList = new ArrayList<>(Arrays.asList("-"));
            for (ObjectDropdown item : (List<ObjectDropdown>) mItemList) {
                optionsList.add(item.getValue());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String itemSelected = optionsList.get(position);
        // Any row whose text equals a group name counts as a header and does nothing; the "-" row
        // is passed on like any value.
        if (groupNames != null && !groupNames.isEmpty() && groupNames.contains(itemSelected)) {
            return;
        }
        onPopUpListItemClick.onItemClick(mAchorView, itemSelected);
        dismiss();
    }
}
