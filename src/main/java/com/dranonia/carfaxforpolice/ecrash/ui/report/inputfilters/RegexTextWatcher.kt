/*
 * Keeps an EditText holding only characters that each match the regex on their own. onTextChanged
 * rebuilds the filtered text one character at a time, and afterTextChanged writes it back when it
 * differs from what was typed. A flag stops the watcher from filtering its own rewrite. For
 * example, with "[0-9]", typing "12a" yields "12" and the cursor moves to position 2.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.inputfilters

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.text.Regex

class RegexTextWatcher(private val editText: EditText, regex: Regex?) : TextWatcher {
    constructor(editText: EditText, regexString: String) : this(editText, Regex(regexString))

    private val regex: Regex = requireNotNull(regex) { "$CLASS_NAME requires a regex" }

    private var mCursorPosition: Int = 0
    var mFilteredString: String? = null
    private var mWatcherIsBlocked = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //NO-op
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (!mWatcherIsBlocked) {
            mFilteredString = ""
            s.toString().forEach {
                val sToAppend = it.toString()
                // The pattern is matched against a single-character string, so it must describe
                // one character, not a whole value.
                if (regex.matches(sToAppend)) {
                    mFilteredString += it
                }
            }
            mCursorPosition = mFilteredString?.length ?: 0
        }
    }

    override fun afterTextChanged(s: Editable?) {
        if (mFilteredString.equals(s.toString(), false) || mWatcherIsBlocked) {
            return
        }
        // setText fires this watcher's callbacks again while the flag is set, so they skip work
        // instead of recursing.
        mWatcherIsBlocked = true
        editText.setText(mFilteredString)
        // The cursor always goes to the end of the filtered text, not to where the user was
        // editing.
        editText.setSelection(mCursorPosition)
        mWatcherIsBlocked = false
    }

    companion object {
        private val CLASS_NAME = RegexTextWatcher::class.java.simpleName
    }
}
