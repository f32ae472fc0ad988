/*
 * A checkbox that, when inflated from XML, sends both its text changes and its checked-state
 * changes to the crash report activity's shared auto-save watchers, so toggling it saves the same
 * way typing in a field does.
 */
package com.dranonia.carfaxforpolice.ecrash.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;

public class CustomCheckBox extends AppCompatCheckBox {
    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addTextChangedListener(CrashReportActivity.getAutoSaveTextWatcher());
        this.setOnCheckedChangeListener(CrashReportActivity.getAutoSaveCheckboxWatcher());
    }
}
