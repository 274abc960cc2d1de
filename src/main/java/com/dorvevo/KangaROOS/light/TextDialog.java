/*
 * Edits listTextItem in place. For an index of zero or more, onCreate fills the field with that
 * entry's text; otherwise the field starts empty. Save writes into the same list object that
 * TextFragment shows, then calls its updateData so the list is redrawn and stored.
 */
package com.dorvevo.KangaROOS.light;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.service.BleService;

/**
 * Adds a text to the text tab's list, or edits one of it. A blank text is refused.
 */
public class TextDialog extends Dialog {
    @BindView(R.id.text_et)
    EditText mTextEt;

    /**
     * The fragment's own list object, so changes made here are visible to TextFragment at once.
     */
    private final BleService.ListTextItem listTextItem;
    /**
     * Position of the edited text in listTextItem; -1 adds a new one.
     */
    private final int index;
    private final TextFragment textFragment;

    public TextDialog(Activity activity, BleService.ListTextItem listTextItem, int index, TextFragment textFragment) {
        super(activity);
        this.listTextItem = listTextItem;
        this.index = index;
        this.textFragment = textFragment;
    }

    public static void showDialog(Activity activity, BleService.ListTextItem listTextItem, int index, TextFragment textFragment) {
        new TextDialog(activity, listTextItem, index, textFragment).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout carries its own title line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text);
        ButterKnife.bind(this);
        // Any negative index opens an empty field for a new text.
        if (index >= 0) {
            String text = listTextItem.textItems.get(index).text;
            mTextEt.setText(text);
            // Puts the cursor at the end so the user can keep typing.
            mTextEt.setSelection(text.length());
        }
    }

    @OnClick(R.id.save_tv)
    public void onSaveClicked() {
        String text = mTextEt.getText().toString();
        // Only blank input is refused; any other text is stored untrimmed, with its spaces kept.
        if (text.trim().isEmpty()) {
            KANGAROOS.toastSafe(KANGAROOS.getInstance().string(R.string.text_empty_tips));
            return;
        }
        if (index >= 0) {
            // Replaces the entry rather than changing it.
            listTextItem.textItems.set(index, new BleService.TextItem(text));
        } else {
            listTextItem.textItems.add(new BleService.TextItem(text));
        }
        // Runs before dismiss, so the list is refreshed and saved while the dialog is still open.
        textFragment.updateData();
        dismiss();
    }

    @OnClick(R.id.cancel_tv)
    public void onCancelClicked() {
        dismiss();
    }
}
