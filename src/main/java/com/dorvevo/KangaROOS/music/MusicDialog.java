/*
 * Shows a song list as a full-width dialog anchored to the bottom of the screen, with the entry at
 * the given index highlighted. Tapping a row posts PlayScheduleEvent, ChangePlayEvent and
 * NewPlayEvent for that song on the default EventBus, in that order. It then moves the highlight
 * to the tapped row while the dialog stays open. The list and index are captured in the
 * constructor and only turned into an adapter in onCreate.
 */
package com.dorvevo.KangaROOS.music;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.service.PlayService;
import com.dorvevo.KangaROOS.service.ScanService;
import com.dorvevo.KangaROOS.widget.international.AppTextView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MusicDialog extends Dialog implements AdapterView.OnItemClickListener {

    private WeakReference<Activity> mAtyReference;

    @BindView(R.id.number_tv)
    AppTextView mNumberTv;
    @BindView(R.id.lv)
    ListView mLv;
    @BindView(R.id.close_tv)
    AppTextView mCloseTv;

    MusicAdapter mAdapter;
    List<ScanService.SongBean> songBeans;

    /**
     * Position of the highlighted song; -1 is the field default, but the constructor always
     * replaces it with the caller's value.
     */
    int index = -1;

    public MusicDialog(Activity activity, List<ScanService.SongBean> songBeans, int index) {
        super(activity);
        this.mAtyReference = new WeakReference<>(activity);
        this.songBeans = songBeans;
        this.index = index;
    }

    /**
     * The caller keeps no reference to the dialog, so closing it is left to the close button, the
     * back key or a touch outside, as enabled in onCreate.
     */
    public static void showDialog(Activity activity, List<ScanService.SongBean> songBeans, int index) {
        new MusicDialog(activity, songBeans, index).show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_music);
        ButterKnife.bind(this);

        initWindowParams();
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        mAdapter = new MusicAdapter(getContext(), songBeans);
        mLv.setAdapter(mAdapter);
        // The header shows mAdapter.getCount() as the argument of the music_list format string.
        mAdapter.setIndex(index);
        mLv.setOnItemClickListener(this);
        mNumberTv.setText(getContext().getResources().getString(R.string.music_list, mAdapter.getCount()));
    }

    /**
     * Transparent background, bottom gravity, AnimBottom animations, full width and height
     * wrapping the content give the sheet-like look; when there is no window, nothing is changed.
     */
    private void initWindowParams() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.AnimBottom);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The same position serves both as the schedule index and to fetch the SongBean from the
        // adapter, so rows are read as matching songBeans one to one.
        EventBus.getDefault().post(new PlayService.PlayScheduleEvent(position));
        EventBus.getDefault().post(new PlayService.ChangePlayEvent(mAdapter.getItem(position)));
        EventBus.getDefault().post(new PlayService.NewPlayEvent(mAdapter.getItem(position)));
        mAdapter.setIndex(position);
        // Redraws the rows so the highlight follows the new index.
        mAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.close_tv)
    public void onClick() {
        dismiss();
    }
}
