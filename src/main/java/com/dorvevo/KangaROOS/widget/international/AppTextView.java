package com.dorvevo.KangaROOS.widget.international;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorvevo.KangaROOS.KANGAROOS;

/**
 * A TextView that remembers where its text came from (android:text="@string/..." or an item of a
 * string array) so ViewUtil.updateViewLanguage can set it again in a new language.
 */
public class AppTextView extends TextView {

    private int mTextId;
    private int mArrayId;
    private int mIndex;

    public AppTextView(Context context) {
        super(context);
    }

    public AppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextId = ViewUtil.textId(context, attrs);
    }

    public void setTextByArrayAndIndex(int arrayId, int index) {
        setText(KANGAROOS.getInstance().getResources().getStringArray(arrayId)[index]);
        mArrayId = arrayId;
        mIndex = index;
    }

    /**
     * A different text set from code no longer comes from the remembered resource, so a language
     * change must leave it alone. TextView.setText(int) is final and also ends here.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!TextUtils.equals(text, getText())) {
            mTextId = 0;
            mArrayId = 0;
        }
        super.setText(text, type);
    }

    void updateLanguage() {
        int textId = mTextId;
        if (mArrayId != 0) {
            setTextByArrayAndIndex(mArrayId, mIndex);
        } else if (textId != 0) {
            setText(KANGAROOS.getInstance().getResources().getString(textId));
            mTextId = textId;
        }
    }
}
