package com.dorvevo.KangaROOS.light;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.adapter.BaseAdapter;
import com.dorvevo.KangaROOS.base.BaseFragment;
import com.dorvevo.KangaROOS.service.BleService;
import com.dorvevo.KangaROOS.service.LightUtils;
import com.xiong.infrastructure.commom.cache.CacheManager;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import java.util.ArrayList;

/**
 * Text tab of the light page: lists the saved texts. Tapping a row sends that text to the lights;
 * a row's edit icon opens TextDialog on it. The list is kept in the cache under TEXT_DATA_KEY.
 */
public class TextFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public static final String TEXT_DATA_KEY = "TEXT_DATA_KEY";
    private static final String TAG = TextFragment.class.getSimpleName();
    Unbinder unbinder;
    @BindView(R.id.lv)
    ListView mLv;
    TextAdapter mAdapter;
    /**
     * One object for the fragment's whole life: TextDialog adds to and edits it in place, the
     * cached texts are added to it once read, and the list shows its textItems.
     */
    private final BleService.ListTextItem listTextItem = new BleService.ListTextItem();

    public BleService.ListTextItem getListTextItem() {
        return listTextItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.text_fragment, null);
        unbinder = ButterKnife.bind(this, inflate);
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new TextAdapter(getActivity(), this);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(this);
        loadData();
    }

    /**
     * Reads the saved texts on the shared executor, off the UI thread, and shows them.
     */
    private void loadData() {
        final Activity activity = getActivity();
        KANGAROOS.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                final BleService.ListTextItem saved = (BleService.ListTextItem) CacheManager.readObject(TEXT_DATA_KEY);
                CLog.i(TAG, "loadData>>>" + saved);
                if (saved == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listTextItem.textItems.addAll(saved.textItems);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Called by TextDialog after it added or changed a text: shows the list and stores it.
     */
    void updateData() {
        mAdapter.notifyDataSetChanged();
        saveData();
    }

    private void saveData() {
        // A copy taken on the UI thread is written, so later edits cannot change the list while
        // it is being serialized.
        final BleService.ListTextItem copy = new BleService.ListTextItem(new ArrayList<>(listTextItem.textItems));
        KANGAROOS.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                CacheManager.writeObject(copy, TEXT_DATA_KEY);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CLog.i(TAG, "onItemClick>>>" + position);
        BleService.isMusic = false;
        EventAgent.post(new BleService.TextDataEvent(LightUtils.getTextDataString(mAdapter.getItem(position).text)));
    }

    void editText(int position) {
        TextDialog.showDialog(getActivity(), getListTextItem(), position, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * One row per text: the text and an edit icon.
     */
    static class TextAdapter extends BaseAdapter<BleService.TextItem> {
        private final TextFragment fragment;

        TextAdapter(Context context, TextFragment fragment) {
            super(context, fragment.listTextItem.textItems);
            this.fragment = fragment;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.text_item, null);
            }
            ((TextView) convertView.findViewById(R.id.text_tv)).setText(getItem(position).text);
            // Rebound on every call so a recycled row edits its current position.
            convertView.findViewById(R.id.edit_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.editText(position);
                }
            });
            return convertView;
        }
    }
}
