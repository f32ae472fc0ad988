/*
 * Callback through which DropdownList returns its anchor view and the chosen row text.
 */
package com.dranonia.carfaxforpolice.ecrash.widget.dropdown;

import android.view.View;

public interface OnPopUpListItemClick {
    void onItemClick(View anchorView, String clickedString);
}
