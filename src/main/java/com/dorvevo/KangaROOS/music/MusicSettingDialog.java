package com.dorvevo.KangaROOS.music;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.service.PlayService;
import com.dorvevo.KangaROOS.widget.international.AppCheckBox;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

/**
 * Bottom sheet with the play mode (1 sequential, 2 repeat one, 3 random; PlayService saves it) and
 * the "music rhythm" switch, which turns the spectrum frames to the lights on or off and is saved
 * here.
 */
public class MusicSettingDialog extends Dialog {
    static final String MUSIC_RHYTHM_STATUS = "MUSIC_RHYTHM_STATUS";

    public MusicSettingDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_music_setting);

        // Same window as MusicDialog: full width at the bottom, sliding in.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.AnimBottom);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);

        // The saved state is shown before the listeners are set, so showing it posts nothing.
        RadioGroup modeGroup = findViewById(R.id.play_mode_group);
        int[] modeIds = {R.id.play_mode_order, R.id.play_mode_single, R.id.play_mode_random};
        int mode = KANGAROOS.getInstance().readInt(PlayService.PLAY_MODE, 1);
        modeGroup.check(modeIds[mode - 1]);
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < modeIds.length; i++) {
                if (modeIds[i] == checkedId) {
                    EventAgent.post(new PlayService.PlayModeEvent(i + 1));
                }
            }
        });

        AppCheckBox rhythmCb = findViewById(R.id.music_rhythm_cb);
        rhythmCb.setChecked(KANGAROOS.getInstance().readBoolean(MUSIC_RHYTHM_STATUS, true));
        rhythmCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            KANGAROOS.getInstance().savePreference(MUSIC_RHYTHM_STATUS, isChecked);
            EventAgent.post(new PlayService.SetMusicParseFftEnableEvent(isChecked));
        });

        findViewById(R.id.music_setting_close_tv).setOnClickListener(v -> dismiss());
    }
}
