/*
 * Reduces an EditText's content to the characters that each match a regex on their own, acting as
 * a TextWatcher that rewrites the field after every change. onTextChanged builds the filtered
 * string, and afterTextChanged writes it back only when it differs from the current text.
 * mWatcherIsBlocked stops the nested callbacks that this watcher's own setText triggers.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.input_filters

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.text.Regex

class RegexTextWatcher(private val mEditText: EditText, regex: Regex?) : TextWatcher {
    private val mRegex: Regex = requireNotNull(regex) { "$CLASS_NAME requires a regex" }

    var mFilteredString: String? = null
    private var mCursorPosition = 0
    private var mWatcherIsBlocked = false

    constructor(editText: EditText, regexString: String) : this(editText, regexString.toRegex())

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (!mWatcherIsBlocked) {
            val text = s.toString()
            val builder = StringBuilder()
            for (i in text.indices) {
                // The regex is tested one character at a time, so it must describe a single
                // allowed character; with [0-9], "a1b2" becomes "12".
                if (mRegex.matches(text[i].toString())) {
                    builder.append(text[i])
                }
            }
            val filteredText = builder.toString()
            mFilteredString = filteredText
            mCursorPosition = filteredText.length
        }
    }

    override fun afterTextChanged(s: Editable?) {
        if (!mFilteredString.equals(
                s.toString(),
                ignoreCase = false
            ) && !mWatcherIsBlocked
        ) {
            mWatcherIsBlocked = true
            mEditText.setText(mFilteredString)
            // The cursor always lands at the end of the filtered text, wherever the edit was made.
            mEditText.setSelection(mCursorPosition)
            mWatcherIsBlocked = false
        }
    }

    companion object {
        private const val CLASS_NAME = "RegexTextWatcher"
    }

}
