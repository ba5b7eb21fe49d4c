package com.baidu.android.pay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An input field for secrets (the CVV2): its text never goes to the clipboard.
 */
public class SafeEditText extends EditText {

    public SafeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(false);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.copy || id == android.R.id.cut
                || id == android.R.id.shareText) {
            return false;
        }
        return super.onTextContextMenuItem(id);
    }
}
