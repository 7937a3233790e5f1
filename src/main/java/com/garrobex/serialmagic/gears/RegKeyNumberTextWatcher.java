package com.garrobex.serialmagic.gears;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the registration key field in groups of four, XXXX-XXXX-XXXX-XXXX, as the user types or
 * pastes. A dash is put in only when a character follows it, so backspace over a dash works.
 */
public class RegKeyNumberTextWatcher implements TextWatcher {
    private final EditText m_editKey;

    public RegKeyNumberTextWatcher(EditText editKey) {
        m_editKey = editKey;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Dashes are stripped so that typed or pasted dashes are put back only at group
        // boundaries.
        String strRaw = s.toString().replace("-", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strRaw.length(); i++) {
            // For example, "ABCDE" becomes "ABCD-E", while "ABCD" gets no trailing dash.
            if (i > 0 && i % 4 == 0)
                sb.append('-');
            sb.append(strRaw.charAt(i));
        }
        // Replacing the text calls this method again; the comparison ends that second pass.
        if (!TextUtils.equals(sb, s)) {
            // The replacement goes through the field's filters (length 19, all caps) and comes
            // back here once more, unchanged.
            s.replace(0, s.length(), sb);
            // The cursor always goes to the end, even after an edit in the middle.
            m_editKey.setSelection(m_editKey.length());
        }
    }
}
