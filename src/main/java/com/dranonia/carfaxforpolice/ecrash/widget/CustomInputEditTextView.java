/*
 * A text field built from a shared layout: an inner TextInputLayout with a TextInputEditText, plus
 * a separate helper TextView, configured by custom InputLayout XML attributes. setView reads the
 * attributes once and applies the hint, helper text, input type, IME action, right icon and input
 * filters. The constructor then adds focus handling that raises the keyboard and shows the
 * placeholder only while the field is focused. Edits reach the activity's auto-save watcher only
 * while the view is attached. The text methods forward to the inner edit text, and getHint returns
 * the XML hint.
 */
package com.dranonia.carfaxforpolice.ecrash.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class CustomInputEditTextView extends TextInputLayout {
    private TextInputEditText editText;
    private TextView helperTextView;
    /**
     * The inner layout from the inflated XML, not this view itself; the hint is applied to it.
     */
    private final TextInputLayout inputLayout;
    private String hintText;
    private String placeholder;
    private String customHelperText;
    private Drawable rightDrawable;
    private int inputType;
    private int action;
    private boolean allCaps;
    private boolean noSymbols;
    private int maxLength;
    /**
     * Filters are collected in a fixed order (length, caps, symbols) and applied together once.
     */
    private final List<InputFilter> inputFilters = new ArrayList<>();

    /**
     * Inflates the shared layout into this view and applies the XML attributes. The activity's
     * shared auto-save watcher is attached while the view is attached to the window.
     */
    public CustomInputEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as the root attaches the layout's children inside this view, so the
        // lookups below search that inflated content.
        View view = LayoutInflater.from(context).inflate(R.layout.input_edit_text_layout, this);
        inputLayout = view.findViewById(R.id.inputLayout);
        editText = view.findViewById(R.id.editText);
        helperTextView = view.findViewById(R.id.customHelperText);
        setView(context, attrs);
        // The framework does not save or restore the inner field's text with the instance state,
        // so the shown text is only what setText put there.
        editText.setSaveEnabled(false);
        // A caller of setOnFocusChangeListener replaces this listener on the same edit text and
        // loses the keyboard and placeholder behaviour.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                if (placeholder != null)
                    editText.setHint(placeholder);
            } else {
                // Clearing the hint on blur limits the placeholder to the focused state; the
                // floating label comes from the inner layout's hint.
                editText.setHint("");
            }
        });
    }
    private void setView(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.InputLayout);
        hintText = array.getString(R.styleable.InputLayout_hintText);
        placeholder = array.getString(R.styleable.InputLayout_placeholder);
        customHelperText = array.getString(R.styleable.InputLayout_customHelperText);
        rightDrawable = array.getDrawable(R.styleable.InputLayout_iconRight);
        // -1 marks an absent attribute, and the checks below skip those.
        inputType = array.getInteger(R.styleable.InputLayout_inputType, -1);
        action = array.getInteger(R.styleable.InputLayout_imeOptions, -1);
        allCaps = array.getBoolean(R.styleable.InputLayout_allCaps, false);
        maxLength = array.getInteger(R.styleable.InputLayout_maxLength, -1);
        noSymbols = array.getBoolean(R.styleable.InputLayout_noSymbols, false);
        // The TypedArray is recycled only after every attribute has been read.
        array.recycle();

        InputFilter symbolsFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // One bad character rejects the whole inserted chunk: pasting "AB-12" inserts
                // nothing, while "AB12" is accepted unchanged.
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return ""; // Reject non-alphanumeric characters
                    }
                }
                return null; // Accept the input
            }
        };

        if(hintText != null) {
            inputLayout.setHint(hintText);
        }
        if (customHelperText != null) {
            helperTextView.setText(customHelperText);
        } else {
            helperTextView.setVisibility(View.GONE);
        }
        if(inputType != -1) {
            editText.setInputType(inputType);
        }
        if(action != -1) {
            editText.setImeOptions(action);
        }
        // With no maxLength attribute, no length limit is added.
        if(maxLength != -1) {
            inputFilters.add(new InputFilter.LengthFilter(maxLength));
        }
        if(rightDrawable != null) {
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
        }
        if(allCaps) {
            inputFilters.add(new InputFilter.AllCaps());
        }
        if (noSymbols) {
            inputFilters.add(symbolsFilter);
        }
        // Replaces any filters the edit text already had, so only the ones collected here apply.
        editText.setFilters(inputFilters.toArray(new InputFilter[0]));
    }

    //EditText Methods
    public void setText(CharSequence value){
        editText.setText(value);
    }
    public void setInputType(int type) {
        editText.setInputType(type);
    }
    public Editable getText() {
        return editText.getText();
    }

    @Override
    public EditText getEditText() {
        return editText;
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal below; the removal only takes effect if getAutoSaveTextWatcher
        // returns the same instance that was added here.
        editText.addTextChangedListener(CrashReportActivity.getAutoSaveTextWatcher());
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        editText.removeTextChangedListener(CrashReportActivity.getAutoSaveTextWatcher());
    }
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }
    //TextInput Methods
    public void setCustomHelperText(CharSequence value) {
        // Reveals a helper view that was hidden for lack of XML text, but only for non-empty text.
        // Empty text leaves it hidden, and value must not be null because its length is read.
        if(helperTextView.getVisibility() == View.GONE && value.length() > 0) {
            helperTextView.setVisibility(VISIBLE);
        }
        helperTextView.setText(value);
    }
    @Override
    public CharSequence getHint() {
        // Returns the XML hint (null if none was set), not the inner layout's current hint.
        return hintText;
    }
}
