/*
 * Small working replacement for the com.tubb.smrv library's SwipeMenuListView, written from its
 * callers (DrawIconFragment and its layout). The swiping itself is done by each row's
 * SwipeHorizontalMenuLayout, so this is a plain ListView.
 */
package com.tubb.smrv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
