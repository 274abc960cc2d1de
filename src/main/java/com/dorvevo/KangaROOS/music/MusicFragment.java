/*
 * Drives the music screen: it asks for storage and recording permission, then starts the scan and
 * playback services and binds to the player. It fills the song list from the cache first and later
 * from scan results, and mirrors the player's state in the views: title, album art, seek bar, play
 * button and a rotating animation. Button clicks and seek-bar drags turn into direct calls on the
 * bound service or into events posted for it. While the fragment is attached it receives scan,
 * play and status events. The seek bar's position is saved to preferences in onDestroy and
 * restored on the next start.
 */
package com.dorvevo.KangaROOS.music;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.base.BaseFragment;
import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.PlayService;
import com.dorvevo.KangaROOS.service.ScanService;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.xiong.infrastructure.commom.cache.CacheManager;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.commom.tools.ServiceUtils;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Gets progress and play-state callbacks from the bound PlayService through the MusicPlayListener
 * interface, and seek-bar touches through the seek-bar listener.
 */
public class MusicFragment extends BaseFragment implements PlayService.MusicPlayListener, SeekBar.OnSeekBarChangeListener
{
    private static final String TAG = MusicFragment.class.getSimpleName();

    @BindView(R.id.progress_layout)
    LinearLayout progressLayout;

    @BindView(R.id.current_play_tv)
    TextView mCurrentPlayTv;

    @BindView(R.id.play_progress_bar)
    SeekBar mPlayProgressBar;

    @BindView(R.id.total_play_tv)
    TextView mTotalPlayTv;

    @BindView(R.id.menu_btn)
    ImageButton mMenuBtn;

    @BindView(R.id.start_btn)
    ImageButton mStartBtn;

    @BindView(R.id.pre_play_btn)
    ImageButton mPrePlayBtn;

    @BindView(R.id.next_play_btn)
    ImageButton mNextPlayBtn;

    @BindView(R.id.circle_image)
    ImageView mCircleImage;

    @BindView(R.id.music_name)
    TextView music_name;

    @BindView(R.id.round_image)
    ImageView mRoundImage;

    @BindView(R.id.circle_layout)
    RelativeLayout mCircleLayout;

    @BindView(R.id.music_setting)
    ImageButton music_setting;


    @BindView(R.id.micro_phone_btn)
    ImageView microPhoneBtn;

    /**
     * Set in onAttach.
     */
    private MainActivity mainActivity;
    Unbinder unbinder;
    public RxPermissions rxPermissions;
    /**
     * Position of the playing song in songBeans, handed to the menu dialog so it can mark the
     * current entry.
     */
    private int index;
    /**
     * Holds the cached list first and is replaced by each non-empty scan result; the menu and the
     * first-play fallback read it.
     */
    private List<ScanService.SongBean> songBeans = new ArrayList<>();

    /**
     * Last played song read from the cache, used to pick which song to show once a scan result
     * arrives.
     */
    ScanService.SongBean lastPlaySong;

    /**
     * Null until the service connection reports a connection, so every use checks it first.
     */
    PlayService playService;

    /**
     * Preference key for the seek bar's maximum, stored next to PlayService.PROGRESS.
     */
    public static final String MAX = "PLAY_MAX";

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        rxPermissions = new RxPermissions(getActivity());
        // Makes the hardware volume keys adjust music volume while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if(!hasMusicPermission())
        {
            getMusicPermission(R.string.music_permission_tips);
        }
        else
        {
            // Starts the services only if ScanService is not already running, so a recreated
            // fragment does not start them twice.
            if(!ServiceUtils.isServiceRunning(getActivity(), ScanService.class.getName()))
            {
                startScanAndPlayService();
            }

        }

    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        // Registration here and removal in onDetach limit the @Subscribe handlers below to the
        // time the fragment is attached.
        EventAgent.register(this);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        EventAgent.unregister(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.music_fragment, null);
        // ButterKnife builds a MusicFragment_ViewBinding that fills the @BindView fields and wires
        // the clicks; the returned Unbinder is released in onDestroy.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mPlayProgressBar.setOnSeekBarChangeListener(this);

        // Runs after binding because it writes straight to mPlayProgressBar and the title and art
        // views.
        initMusicCachedPlay();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(null != mPlayProgressBar)
        {
            // These two values are read back by initMusicCachedPlay to restore the seek bar on the
            // next start.
            KANGAROOS.getInstance().savePreference(PlayService.PROGRESS, mPlayProgressBar.getProgress());
            KANGAROOS.getInstance().savePreference(MAX, mPlayProgressBar.getMax());
        }
        else
        {
            CLog.i(TAG, "mPlayProgressBar is null");
        }

        // Unbind only after the progress bar state has been saved
        unbinder.unbind();

        // Shutdown order: stop playback, stop the scanner, unbind, then stop the player, which was
        // also started and so outlives the unbind.
        if(null != playService && playService.isPlaying())
        {
            playService.stop();
        }

        if(getActivity() != null)
        {
            getActivity().stopService(new Intent(getActivity(), ScanService.class));
            // Unbinding a connection that was never bound throws; without permission it never was.
            if(null != playService)
            {
                getActivity().unbindService(mServiceConnection);
            }
            getActivity().stopService(new Intent(getActivity(), PlayService.class));
        }

    }

    @Override
    public void onStartTrackingTouch(final SeekBar bar)
    {
        if(playService != null)
        {
            // Marks a drag as in progress until onStopTrackingTouch clears it.
            playService.setDragging(true);

            int progress = mPlayProgressBar.getProgress();
            int max = mPlayProgressBar.getMax();
            // A drag that starts with the thumb at the end skips to the next song; with both
            // values at 0, as before any progress arrives, this also holds.
            if(progress == max)
            {
                playService.changePlayNext();
            }

        }

    }

    @Override
    public void onStopTrackingTouch(final SeekBar bar)
    {
        if(null != playService)
        {
            // Scales the bar position down by 1000 before seeking, so a progress of 45000 is
            // passed as 45.0.
            float progress = bar.getProgress() / 1000.0F;
            playService.seekTo(progress);
            playService.setDragging(false);
        }
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {

    }

    @Override
    public void updatePlayAndPauseBtn(boolean isPlay)
    {
        if(isPlay)
        {
            if(null != playService)
            {
                // Records where the now-playing song sits in songBeans so the menu dialog opens on
                // it.
                index = getPlayIndex(playService.mCurrentPlayBean);
            }

            // The view can already be unbound here, because the service may call this at any time.
            if(null != mStartBtn)
            {
                mStartBtn.setImageResource(R.drawable.ic_music_pause);
            }
        }
        else
        {
            if(null != mStartBtn)
            {
                mStartBtn.setImageResource(R.drawable.ic_music_start);
            }
        }
    }

    ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override

        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder)
        {
            // From here on the service reports progress and play state to this fragment through
            // the listener.
            playService = ((PlayService.PlayServiceBinder) iBinder).getService();
            playService.setMusicPlayListener(MusicFragment.this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            playService.setMusicPlayListener(null);
            playService = null;
        }
    };

    @Override
    public void updateProgress(final long duration, final long position, final String time, final String totalTime)
    {
        if(null != mPlayProgressBar)
        {
            // The bar's range follows the track: max is the duration and progress the position,
            // both cast to int.
            mPlayProgressBar.setMax((int) duration);
            mPlayProgressBar.setProgress((int) position);
        }

        if(null != mCurrentPlayTv)
        {
            mCurrentPlayTv.setText(time);
        }

        if(null != mTotalPlayTv)
        {
            mTotalPlayTv.setText(totalTime);
        }
    }


    @OnClick({R.id.menu_btn, R.id.start_btn, R.id.next_play_btn, R.id.pre_play_btn, R.id.music_setting, R.id.micro_phone_btn})
    public void onClick(final View view)
    {
        switch (view.getId())
        {
            // 菜单
            case R.id.menu_btn:
                if(!hasMusicPermission())
                {
                    getMusicPermission(R.string.music_permission_tips);
                }
                else
                {
                    // With no songs loaded yet, asks for a rescan and shows a toast instead of an
                    // empty dialog.
                    if(songBeans != null && songBeans.size() > 0)
                    {
                        MusicDialog.showDialog(getActivity(), songBeans, index);
                    }
                    else
                    {
                        EventAgent.post(new ScanService.RefreshMusicEvent());
                        KANGAROOS.toastSafe(KANGAROOS.getInstance().string(R.string.refresh_muisc));
                    }
                }
                break;
            // 开始/暂停
            case R.id.start_btn:
                checkMusicPermissionAndPlayMusic();
                break;
            // 上一首
            case R.id.pre_play_btn:
                // Previous and next go through the event bus to PlayService and do not need the
                // binding.
                EventBus.getDefault().post(new PlayService.PrePlayEvent());
                break;
            // 下一首
            case R.id.next_play_btn:
                EventBus.getDefault().post(new PlayService.NextPlayEvent());
                break;
            // 音乐选项
            case R.id.music_setting:
                new MusicSettingDialog(getActivity()).show();
                break;
            // 跳转到麦克风界面
            case R.id.micro_phone_btn:
                MicroPhoneActivity.start(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Shows an explanation dialog and, on confirm, requests all three permissions together; cancel
     * does nothing. The boolean is held in an array so the callback can set it.
     */
    private boolean getMusicPermission(int resId)
    {
        boolean[] result = new boolean[]{false};
        if(!hasMusicPermission())
        {
            showTipsDialog(resId, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // 用户点击取消
                }
            }, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // requestEachCombined emits one Permission for the whole group: granted only
                    // when all are granted, and shouldShowRequestPermissionRationale when at least
                    // one was denied but may still be asked for again.
                    rxPermissions.requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                            .subscribe(new Consumer<Permission>()
                            {
                                @Override
                                public void accept(Permission permission) throws Exception
                                {
                                    // 用户允许权限  扫描
                                    if(permission.granted)
                                    {
                                        if(!ServiceUtils.isServiceRunning(getActivity(), ScanService.class.getName()))
                                        {
                                            startScanAndPlayService();
                                        }
                                        result[0] = true;
                                    }
                                    // 用户禁止了权限
                                    else if (permission.shouldShowRequestPermissionRationale)
                                    {
                                        // Asks again with a different message; when the denial is
                                        // permanent neither branch runs and nothing more happens.
                                        getMusicPermission(R.string.music_permission_no_tips);
                                    }
                                }
                            });
                }
            });
        }
        else
        {
            result[0] = true;
            // With permission already held, this branch starts the services without the running
            // check used elsewhere.
            startScanAndPlayService();
        }

        return result[0];
    }

    /**
     * Tries three sources in turn: the last played song, then pause or resume of the current song,
     * then the first scanned song. Nothing happens while the service is unbound.
     */
    private void checkMusicPermissionAndPlayMusic()
    {
        if(!hasMusicPermission())
        {
            getMusicPermission(R.string.music_permission_tips);
            return;
        }

        if(null != playService)
        {
            if(playService.mLastPlayBean != null)
            {
                // The schedule event carries the song's list position, and the change event
                // carries the song itself.
                EventBus.getDefault().post(new PlayService.PlayScheduleEvent(getPlayIndex(playService.mLastPlayBean)));
                EventBus.getDefault().post(new PlayService.ChangePlayEvent(playService.mLastPlayBean));
                updateView(playService.mLastPlayBean);
                show(mCircleLayout);

                return;
            }

            if(playService.mCurrentPlayBean != null)
            {
                updateView(playService.mCurrentPlayBean);

                // The animation is judged before the toggle: starting it when the song is paused,
                // since the toggle will resume it, and stopping it when the song is playing.
                if(!playService.isPlaying())
                {
                    show(mCircleLayout);
                }
                else
                {
                    hide(mCircleLayout);
                }

                playService.doPauseResume();

                return;
            }

            if(songBeans.size() > 0)
            {
                EventBus.getDefault().post(new PlayService.PlayScheduleEvent(0));
                EventBus.getDefault().post(new PlayService.ChangePlayEvent(songBeans.get(0)));
                updateView(songBeans.get(0));

                show(mCircleLayout);
            }
        }
    }

    private void initMusicCachedPlay()
    {
        // Restores the last session from CacheManager so the screen shows songs before any new
        // scan finishes.
        ScanService.SongsBean songsBean = (ScanService.SongsBean) CacheManager.readObject(ScanService.SONGS_BEAN_KEYS);

        if(null != songsBean && songsBean.songBeans != null && songsBean.songBeans.size() > 0)
        {
            songBeans = songsBean.songBeans;
            CLog.i(TAG, "songsBean size = " + songBeans.size());
            lastPlaySong = (ScanService.SongBean)CacheManager.readObject(PlayService.PRE_PLAY_BEAN_KEY);
            // updateView ignores null, so a missing last song leaves the views as they are.
            updateView(lastPlaySong);
            if(lastPlaySong != null)
            {
                CLog.i(TAG, "lastPlaySong name = " + lastPlaySong.title);
            }

            int progress = KANGAROOS.getInstance().readInt(PlayService.PROGRESS, 0);
            int max = KANGAROOS.getInstance().readInt(MAX, 0);

            // Max is set before progress because SeekBar clamps progress to max; with the default
            // max of 100, a saved progress of 50000 set first would become 100.
            mPlayProgressBar.setMax(max);
            mPlayProgressBar.setProgress(progress);

        }
        else
        {
            // With nothing cached, asks for a scan; its result arrives as a ScanMusicResultEvent
            // and fills songBeans.
            EventAgent.post(new ScanService.RefreshMusicEvent());
        }
    }

    private void startScanAndPlayService()
    {
        // Started as well as bound, so PlayService keeps running independently of the binding;
        // onDestroy stops it explicitly. PlayService is started first, so that it already listens
        // when ScanService's first scan, which may end at once, posts its result.
        getActivity().startService(new Intent(getActivity(), PlayService.class));
        getActivity().startService(new Intent(getActivity(), ScanService.class));
        // Adding the two flags gives the same value as OR-ing them, because they are separate
        // bits.
        getActivity().bindService(new Intent(getActivity(), PlayService.class), mServiceConnection, Context.BIND_AUTO_CREATE + Context.BIND_DEBUG_UNBIND);

        // Sends the saved rhythm setting, which defaults to true, to the player as soon as the
        // services are started.
        boolean isMusicRhythmEnable = KANGAROOS.getInstance().readBoolean(MusicSettingDialog.MUSIC_RHYTHM_STATUS, true);
        EventAgent.post(new PlayService.SetMusicParseFftEnableEvent(isMusicRhythmEnable));
    }

    /**
     * Compares file paths without regard to case and falls back to 0 when there is no match; bean
     * must not be null.
     */
    private int getPlayIndex(ScanService.SongBean bean)
    {
        for(int i = 0; i < songBeans.size(); i++)
        {
            if(songBeans.get(i).path.equalsIgnoreCase(bean.path))
            {
                return i;
            }
        }
        return 0;
    }

    private void updateView(ScanService.SongBean bean)
    {
        if(bean != null)
        {
            // Loads the album art into mRoundImage with a circular crop and a 1000 ms cross-fade,
            // showing the logo until the art arrives.
            Glide.with(getActivity())
                    .load(getAlbumArtUri(bean.albumId).toString())
                    .placeholder(R.drawable.logo_icon)
                    .bitmapTransform(new CropCircleTransformation(getContext()))
                    .crossFade(1000)
                    .into(mRoundImage);

            music_name.setText(bean.title);
        }
    }


    /**
     * Appends the album id as the last path segment, so album 12 gives a URI ending in
     * /albumart/12.
     */
    private Uri getAlbumArtUri(long album_id)
    {
        Uri artUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(artUri, album_id);
    }

    private void show(View view)
    {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.playing);
        // Clears the animation first so that each call starts it again from the beginning.
        view.clearAnimation();
        view.startAnimation(animation);
    }

    private void hide(View view)
    {
        view.clearAnimation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PlayService.NewPlayEvent event)
    {
        show(mCircleLayout);
        updateView(event.songBean);
        // Reads event.songBean.title directly, so the event must carry a song.
        CLog.i(TAG, "onEvent name=" + event.songBean.title);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ScanService.ScanMusicResultEvent event)
    {
        if(event.songBeans != null && event.songBeans.size() > 0)
        {
            // Replaces the list, so indices from getPlayIndex refer to the new scan from now on.
            songBeans = event.songBeans;

            // contains relies on SongBean equality; a null or vanished last song falls back to
            // showing the first song.
            if(songBeans.contains(lastPlaySong))
            {
                updateView(lastPlaySong);
            }
            else
            {
                updateView(songBeans.get(0));
            }
        }
        else
        {
            KANGAROOS.toastSafe(KANGAROOS.getInstance().string(R.string.no_muisc));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PlayService.StopPlayEvent event)
    {
        // The animation stops only while the service is bound.
        if(null != playService)
        {
            hide(mCircleLayout);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayService.CheckStateEvent event)
    {
        // Applies the same play/pause toggle as the start button's current-song branch.
        if(playService != null && playService.mCurrentPlayBean != null)
        {
            if(!playService.isPlaying())
            {
                show(mCircleLayout);
            }
            else
            {
                hide(mCircleLayout);
            }

            playService.doPauseResume();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayService.PlayServiceStatusChangeEvent event)
    {
        // Sends the rhythm setting again each time the service reports the working status, in
        // addition to the send at startup.
        if(event.mStatus == PlayService.PLAYSERVICE_STATUS_WORK)
        {
            boolean isMusicRhythmEnable = KANGAROOS.getInstance().readBoolean(MusicSettingDialog.MUSIC_RHYTHM_STATUS, true);
            EventAgent.post(new PlayService.SetMusicParseFftEnableEvent(isMusicRhythmEnable));
        }
    }
}
