/*
 * Drives a screen that turns the microphone on and off and draws its spectrum as bars. Toggling
 * the switch, or receiving a StartMicroPhoneEvent or StopMicroPhoneEvent over EventAgent, does
 * several things: it posts pause and stop events to PlayService, sets this activity as the
 * MicManager listener, and starts or stops recording. Each onMicData callback forwards the FFT
 * bytes to PlayService as a RecordEvent and hands them to the VisualizerView on the main thread.
 * The RECORD_AUDIO permission is requested through a tips dialog before recording begins.
 */
package com.dorvevo.KangaROOS.music;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.base.BaseActivity;
import com.dorvevo.KangaROOS.service.PlayService;
import com.dorvevo.KangaROOS.service.record.MicManager;
import com.dorvevo.KangaROOS.service.record.visualizer.VisualizerView;
import com.dorvevo.KangaROOS.service.record.visualizer.render.BarGraphRenderer;
import com.dorvevo.KangaROOS.widget.international.AppCheckBox;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.commom.tools.ServiceUtils;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MicroPhoneActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, MicManager.MicListener {

    private static final String TAG = MicroPhoneActivity.class.getSimpleName();

    @BindView(R.id.back_btn)
    ImageView mBackBtn;
    @BindView(R.id.visualizerView)
    VisualizerView mVisualizerView;
    @BindView(R.id.micro_phone_switch)
    AppCheckBox mMicroPhoneSwitch;

    /**
     * Bound to the main looper so visualizer updates posted from onMicData run on the UI thread,
     * whatever thread MicManager calls back on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MicroPhoneActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micro_phone);
        EventAgent.register(this);
        // Must come before setOnCheckedChangeListener and setupVisualizer, which use the fields
        // that MicroPhoneActivity_ViewBinding assigns.
        ButterKnife.bind(this);

        // Keeps PlayService running while this screen is open, since the switch and onMicData post
        // its events.
        if (!ServiceUtils.isServiceRunning(this, PlayService.class.getName())) {
            startService(new Intent(this, PlayService.class));
        }

        mMicroPhoneSwitch.setOnCheckedChangeListener(this);

        setupVisualizer();

        // This only asks when the permission is missing; onCheckedChanged checks again, because
        // the user may decline here.
        if (!hasMicPermission()) {
            checkMicPermission(R.string.mic_permission_tips);
        }
    }

    /**
     * The negative button does nothing and the positive one requests RECORD_AUDIO. If the user
     * denies but Android still allows a rationale, the dialog reopens with the
     * mic_permission_no_tips text. This repeats until the permission is granted or permanently
     * denied, after which nothing further happens here.
     */
    private void checkMicPermission(int tip) {
        showTipsDialog(tip, (DialogInterface dialog, int which) -> {
        }, (DialogInterface dialog, int which) -> {
            rxPermissions.requestEachCombined(Manifest.permission.RECORD_AUDIO).subscribe(permission -> {
                if (!permission.granted) {
                    if (permission.shouldShowRequestPermissionRationale) {
                        checkMicPermission(R.string.mic_permission_no_tips);
                    }
                }
            });
        }, false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventAgent.unregister(this);
        mHandler = null;
        // Also when destroyed without back or the back button.
        releaseMicrophone();
    }

    /**
     * Detaches this screen from MicManager but stops recording only when
     * checkMicAndMusicListenerEmpty reports no listener left, so recording continues while another
     * listener is registered. Both onDestroy and onBackPressed call it; a second call just clears
     * the listener again and repeats the check.
     */
    private void releaseMicrophone() {
        MicManager.getInstance().setMicListener(null);
        if (MicManager.getInstance().checkMicAndMusicListenerEmpty()) {
            MicManager.getInstance().stopRecording();
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the microphone is released and any visualizer updates
        // still queued on mHandler are dropped.
        super.onBackPressed();
        releaseMicrophone();
        mHandler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * MicManager calls this for each batch of FFT bytes while this activity is its listener. The
     * same array goes both into the RecordEvent and to the visualizer, so both receivers share it.
     */
    @Override
    public void onMicData(byte[] fft) {
        CLog.i(TAG, "onMicData");

        EventAgent.post(new PlayService.RecordEvent(fft));

        // local copy: onDestroy may clear the field while recording data arrives
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mVisualizerView != null) {
                        mVisualizerView.updateVisualizerFFT(fft);
                    }
                }
            });

        }
    }

    /**
     * Attaches one BarGraphRenderer that draws 10-pixel anti-aliased bars in white at alpha 200 of
     * 255. The renderer is added once; later code only toggles the view's visibility.
     */
    private void setupVisualizer() {
        Paint barPaint = new Paint();
        barPaint.setStrokeWidth(10f);
        barPaint.setAntiAlias(true);
        barPaint.setColor(Color.argb(200, 255, 255, 255));
        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(4, barPaint, false);
        mVisualizerView.addRenderer(barGraphRendererBottom);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Playback is paused before the UI changes and stopped after them. The listener is set
        // before startRecording so the first onMicData batch already reaches this activity.
        if (isChecked) {
            if (hasMicPermission()) {
                EventAgent.post(new PlayService.PausePlayEvent());
                mMicroPhoneSwitch.setText(getResources().getString(R.string.stop_micro_phone));
                mMicroPhoneSwitch.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                mVisualizerView.setVisibility(View.VISIBLE);

                EventAgent.post(new PlayService.StopPlayEvent());
                MicManager.getInstance().setMicListener(this);
                MicManager.getInstance().startRecording();
            } else {
                getMicPermission(R.string.mic_permission_tips);
            }
        } else {
            // Stops recording without the checkMicAndMusicListenerEmpty test that
            // releaseMicrophone applies.
            mMicroPhoneSwitch.setText(getResources().getString(R.string.start_micro_phone));
            mVisualizerView.setVisibility(View.GONE);
            mMicroPhoneSwitch.setTextColor(getResources().getColor(android.R.color.white));
            MicManager.getInstance().setMicListener(null);
            MicManager.getInstance().stopRecording();
        }
    }

    /**
     * Works like checkMicPermission but is tied to the switch. The negative button and a permanent
     * denial both uncheck it and restore the idle label, white text and hidden visualizer. A grant
     * runs the same start sequence as onCheckedChanged, and a denial that still allows a rationale
     * reopens the dialog with the mic_permission_no_tips text.
     */
    private void getMicPermission(int tip) {

        showTipsDialog(tip, (DialogInterface dialog, int which) -> {
            mMicroPhoneSwitch.setChecked(false);
            mMicroPhoneSwitch.setText(getResources().getString(R.string.start_micro_phone));
            mVisualizerView.setVisibility(View.GONE);
            mMicroPhoneSwitch.setTextColor(getResources().getColor(android.R.color.white));
        }, (DialogInterface dialog, int which) -> {
            rxPermissions.requestEachCombined(
                    Manifest.permission.RECORD_AUDIO)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            EventAgent.post(new PlayService.PausePlayEvent());

                            mMicroPhoneSwitch.setText(getResources().getString(R.string.stop_micro_phone));
                            mMicroPhoneSwitch.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                            mVisualizerView.setVisibility(View.VISIBLE);

                            EventAgent.post(new PlayService.StopPlayEvent());
                            MicManager.getInstance().setMicListener(this);
                            MicManager.getInstance().startRecording();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            getMicPermission(R.string.mic_permission_no_tips);
                        } else {
                            mMicroPhoneSwitch.setChecked(false);
                            mMicroPhoneSwitch.setText(getResources().getString(R.string.start_micro_phone));
                            mVisualizerView.setVisibility(View.GONE);
                            mMicroPhoneSwitch.setTextColor(getResources().getColor(android.R.color.white));
                        }
                    });

        }, false);
    }

    /**
     * Stops recording without checking checkMicAndMusicListenerEmpty, unlike the back-key path
     * through releaseMicrophone.
     */
    @OnClick(R.id.back_btn)
    public void onClick() {
        MicManager.getInstance().setMicListener(null);
        MicManager.getInstance().stopRecording();
        finish();
    }

    /**
     * Delivered on the main thread, so the view calls are allowed. It resets the label, color and
     * visualizer but leaves the switch's checked state as it is, then posts StopPlayEvent and
     * stops recording.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopMicroPhoneEvent event) {
        mMicroPhoneSwitch.setText(getResources().getString(R.string.start_micro_phone));
        mVisualizerView.setVisibility(View.GONE);
        mMicroPhoneSwitch.setTextColor(getResources().getColor(android.R.color.white));

        EventAgent.post(new PlayService.StopPlayEvent());
        MicManager.getInstance().setMicListener(null);
        MicManager.getInstance().stopRecording();
    }

    /**
     * Shows the recording state and starts recording directly; the switch's checked state is not
     * changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartMicroPhoneEvent event) {
        mMicroPhoneSwitch.setText(getResources().getString(R.string.stop_micro_phone));
        mMicroPhoneSwitch.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        mVisualizerView.setVisibility(View.VISIBLE);

        MicManager.getInstance().setMicListener(this);
        MicManager.getInstance().startRecording();
    }

    /**
     * Payload-free marker types: only the event's class decides which onEvent overload runs.
     */
    public static class StopMicroPhoneEvent {
    }

    public static class StartMicroPhoneEvent {
    }
}
