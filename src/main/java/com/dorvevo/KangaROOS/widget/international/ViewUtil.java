package com.dorvevo.KangaROOS.widget.international;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Relabels the language-aware widgets after the language changed.
 */
public class ViewUtil {

    /**
     * Walks the whole tree under root and lets every AppTextView, AppRadioButton and AppCheckBox
     * set its remembered text again in the current language.
     */
    public static void updateViewLanguage(View root) {
        if (root instanceof AppTextView) {
            ((AppTextView) root).updateLanguage();
        } else if (root instanceof AppRadioButton) {
            ((AppRadioButton) root).updateLanguage();
        } else if (root instanceof AppCheckBox) {
            ((AppCheckBox) root).updateLanguage();
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateViewLanguage(group.getChildAt(i));
            }
        }
    }

    /**
     * The string resource id of android:text in the XML (or its style), 0 for a literal or none.
     */
    static int textId(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        int id = array.getResourceId(0, 0);
        array.recycle();
        return id;
    }
}
