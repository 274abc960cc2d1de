package com.dorvevo.KangaROOS.widget.international;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.dorvevo.KangaROOS.KANGAROOS;

/**
 * A CheckBox that remembers the string resource of its android:text so
 * ViewUtil.updateViewLanguage can set it again in a new language.
 */
public class AppCheckBox extends CheckBox {

    private int mTextId;

    public AppCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextId = ViewUtil.textId(context, attrs);
    }

    /**
     * A different text set from code no longer comes from the remembered resource, so a language
     * change must leave it alone.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!TextUtils.equals(text, getText())) {
            mTextId = 0;
        }
        super.setText(text, type);
    }

    void updateLanguage() {
        int textId = mTextId;
        if (textId != 0) {
            setText(KANGAROOS.getInstance().getResources().getString(textId));
            mTextId = textId;
        }
    }
}
