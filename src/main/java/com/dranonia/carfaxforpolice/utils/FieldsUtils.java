/*
 * Configures CustomInputEditTextView form fields for a given State, where each prepare method
 * changes only the CO case and leaves other states untouched. The zip, middle name and license
 * fields get length limits. The phone field gets phone input, no long-click, and the shared
 * phoneFilter ahead of a 14-character cap. Each setFilters call replaces the field's filter list
 * rather than adding to it.
 */
package com.dranonia.carfaxforpolice.utils;

import android.text.InputFilter;
import android.text.InputType;

import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.enums.state.StateDropdownCO;

public class FieldsUtils {

    public static void prepareZipField(State state, CustomInputEditTextView textView, String hint) {
        switch (state) {
            case CO:
                textView.setInputType(InputType.TYPE_CLASS_TEXT);
                textView.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

                textView.setCustomHelperText(hint);
                break;
            default: break;
        }
    }

    public static void preparePhoneField(State state, CustomInputEditTextView textView, String hint) {
        switch (state) {
            case CO:
                formatPhoneField(textView);

                textView.setCustomHelperText(hint);
                break;
            default: break;
        }
    }

    public static void formatPhoneField(final CustomInputEditTextView textView) {
        textView.getEditText().setLongClickable(false);
        textView.setInputType(InputType.TYPE_CLASS_PHONE);

        // Filters run in array order, so the "(", ") " and "-" that phoneFilter inserts count
        // toward the 14; for example "(555) 666-7777" is exactly 14 characters.
        textView.getEditText().setFilters(new InputFilter[]{ phoneFilter, new InputFilter.LengthFilter(14) });
    }

    public static void prepareMiddleNameField(State state, CustomInputEditTextView textView) {
        switch (state) {
            case CO:
                textView.getEditText().setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1) });
                break;
            default: break;
        }
    }

    public static void prepareDriverLicenseNumberField(State state, CustomInputEditTextView textView, String licScanState) {
        switch (state) {
            case CO:
                textView.getEditText().setFilters(new InputFilter[]{ new InputFilter.LengthFilter(30) });
                // The field is clickable only when licScanState equals the CO dropdown value,
                // ignoring case, so licScanState must be non-null for CO.
                textView.getEditText().setClickable(licScanState.equalsIgnoreCase(StateDropdownCO.CO.getValue()));
                break;
            default: break;
        }
    }

    // Formats typed digits as "(XXX) XXX-XXXX"
    public static InputFilter phoneFilter = (source, start, end, dest, dstart, dend) -> {
        // Text placed at offset 0 with its full length kept (start 0, end equal to its length)
        // passes unchanged; any other text keeps only digits and dots.
        String filtered = (source.length() == end && start == 0 && dstart == 0) ? source.toString() : source.toString().replaceAll("[^\\d.]", "");
        // Only plain insertions get punctuation: at offset 4, after "(555", a ") " is prepended,
        // and at offset 9, after "(555) 666", a "-" is prepended.
        if (dstart == dend) {
            if (dstart != 0)
                switch (dstart) {
                    case 4:
                        filtered = ") " + filtered;
                        break;
                    case 9:
                        filtered = "-" + filtered;
                        break;
                    default: break;
                }
            else {
                // At offset 0 a "(" is added unless the text is empty or already starts with one,
                // so typing 5 gives "(5".
                if (!filtered.equals("") && !filtered.startsWith("("))
                    filtered = "(" + filtered;
            }
        }
        return filtered;
    };

}
