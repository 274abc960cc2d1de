/*
 * Shows the user's saved drawings in a swipe-menu list and lets them add, edit, delete or play one
 * on the light. The list is read from the object cache on the app executor at every resume. It is
 * written back there on destroy and after each confirmed deletion, and the adapter is only changed
 * on the UI thread. Tapping a row posts a begin-transfer event and, 50 ms later, that drawing's
 * data, both through EventAgent.
 */
package com.dorvevo.KangaROOS.light;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.base.BaseFragment;
import com.dorvevo.KangaROOS.service.BleService;
import com.dorvevo.KangaROOS.service.LightUtils;
import com.dorvevo.KangaROOS.widget.DrawView;
import com.dorvevo.KangaROOS.widget.international.AppTextView;
import com.tubb.smrv.SwipeMenuListView;
import com.xiong.infrastructure.commom.cache.CacheManager;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.commom.tools.VibratorUtil;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

public class DrawIconFragment extends BaseFragment implements DrawIconAdapter.OnMenuClickListener {
    /**
     * 画图数据Key
     */
    public static final String DRAW_DATA_KEY = "DRAW_DATA_KEY";
    private static final String TAG = DrawIconFragment.class.getSimpleName();
    Unbinder unbinder;
    @BindView(R.id.add_tv)
    AppTextView mAddTv;
    @BindView(R.id.lv)
    SwipeMenuListView mLv;
    DrawIconAdapter mAdapter;

    /**
     * The cached list of drawings. It stays null until the first background read in onResume
     * finishes, and the worker thread replaces it while the UI thread reads it in saveData and
     * deleteData.
     */
    DrawView.DrawListDatas drawListDatas;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied; the binder
        // kept in unbinder is released in onDestroyView.
        View inflate = inflater.inflate(R.layout.draw_icon_fragment, null);
        unbinder = ButterKnife.bind(this, inflate);
        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        KANGAROOS.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // A null read is replaced by an empty list, so the UI step below and saveData both
                // get a list to work with.
                drawListDatas = (DrawView.DrawListDatas) CacheManager.readObject(DRAW_DATA_KEY);
                if (drawListDatas == null) {
                    drawListDatas = new DrawView.DrawListDatas();
                }
                // The adapter is only touched on the UI thread. It is cleared and refilled on
                // every resume, so it reflects the cache as last written. A fragment that left its
                // activity before the read finished has nothing to refill.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.removeAll();
                        mAdapter.addData(drawListDatas.data);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving here rather than in onDestroyView writes the list when the fragment itself goes
        // away; the write itself runs later on the executor.
        saveData();
    }

    private void saveData() {
        // Before the first read has finished there is no list to save. A copy is written, so a
        // deletion on the UI thread cannot change the list while it is serialized.
        if (drawListDatas == null) {
            return;
        }
        final DrawView.DrawListDatas copy = new DrawView.DrawListDatas();
        copy.data.addAll(drawListDatas.data);
        KANGAROOS.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {

                CacheManager.writeObject(copy, DRAW_DATA_KEY);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new DrawIconAdapter(getActivity());
        mAdapter.setMenuClickListener(this);
        mLv.setAdapter(mAdapter);


    }


    private void deleteData(DrawView.DrawListData data) {
        // Vibrates for 500 ms, then asks for confirmation; nothing is removed unless the listener
        // passed to showTipsDialog runs.
        VibratorUtil.Vibrate(getActivity(), 500L);
        showTipsDialog(getResources().getString(R.string.delete_draw), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The drawing leaves both the cached list, which saveData writes, and the
                // adapter's list, which the view shows, so screen and cache agree before the
                // write.
                drawListDatas.data.remove(data);
                mAdapter.getDataSet().remove(data);
                mAdapter.notifyDataSetChanged();
                saveData();
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.add_tv)
    public void onViewClicked() {
        DrawActivity.start(getActivity());

    }

    @Override
    public void onItemEditClick(final int position) {
        // Opens DrawActivity with the row's stored drawing data and its row index.
        DrawActivity.start(getActivity(), mAdapter.getItem(position).listData, position);
    }

    @Override
    public void onItemDeleteClick(int position) {
        deleteData(mAdapter.getItem(position));
    }

    @Override
    public void onItemClick(final int position) {
        BleService.isMusic = false;
        CLog.i(TAG, "onItemClick>>>" + position);
        // Highlights the tapped row, then posts the begin-transfer event; the drawing's data
        // follows 50 ms later on the view's handler, so the two events are posted in that order,
        // and getItem(position) is read only when the delayed runnable runs.
        mAdapter.setSelectedIndex(position);
        EventAgent.post(new BleService.BeginTransferEvent(LightUtils.getBeginDataString()));
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventAgent.post(new BleService.DrawDataEvent(LightUtils.getDrawListData(mAdapter.getItem(position))));
            }
        }, 50L);
    }
}
