/*
 * Robolectric tests of the IR-learning guide. The first test walks its steps forward, through
 * replay and on to IRLearningActivity. The second checks that the skip dialog's two buttons
 * decide, through the is_skip_guide preference, whether SettingActivity's IR item later opens the
 * guide or IRLearningActivity directly. The third checks that stopping GuideTipsActivity while the
 * phone is not interactive finishes the setting, password and guide screens together. The helpers
 * skip and irItemOpens are used only by the second test.
 */
package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.PowerManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.ui.activity.setting.ChangePasswordActivity;
import com.velmetec.videotrans.ui.activity.setting.IRLearningActivity;
import com.velmetec.videotrans.ui.activity.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    private static String text(GuideActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Both dialog buttons go on to IRLearningActivity and finish the guide; the button passed in
     * only decides what is remembered. The main looper is idled after each click so the dialog is
     * shown and its click handled before the checks.
     */
    private static void skip(GuideActivity activity, int button) {
        activity.findViewById(R.id.iv_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_skip_ir_guide), ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString());
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IRLearningActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The screen SettingActivity's IR item opens. */
    private static String irItemOpens() {
        // A fresh SettingActivity each call, so its IR item reflects the preference as it stands
        // now; it is taken through to destroy before returning.
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        setting.get().findViewById(R.id.ll_ir).performClick();
        String opened = shadowOf(setting.get()).getNextStartedActivity().getComponent().getClassName();
        setting.pause().stop().destroy();
        return opened;
    }

    @Test
    public void stepsGoForwardReplayAndOpenLearning() {
        // At the start the title is the IR-learning one and tapping it opens GuideTipsActivity;
        // from step one on, the same tap opens nothing.
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(activity.getString(R.string.app_ir_learning), text(activity, R.id.tv_title));
        activity.findViewById(R.id.tv_title).performClick();
        assertEquals(GuideTipsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.bt_go).performClick();
        assertEquals(activity.getString(R.string.app_step_one), text(activity, R.id.tv_title));
        assertEquals(activity.getString(R.string.app_next), text(activity, R.id.bt_go));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_guide).getVisibility());
        activity.findViewById(R.id.tv_title).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Step two hides bt_go and shows cl_control in its place.
        activity.findViewById(R.id.bt_go).performClick();
        assertEquals(activity.getString(R.string.app_step_tips_two), text(activity, R.id.tv_content));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_control).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_go).getVisibility());

        // Replay returns to the first screen's main picture and text, so two more presses of bt_go
        // are needed to reach step two and bt_go_setting again.
        activity.findViewById(R.id.bt_replay).performClick();
        assertEquals(activity.getString(R.string.app_learning_tips), text(activity, R.id.tv_content));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_guide_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_control).getVisibility());

        activity.findViewById(R.id.bt_go).performClick();
        activity.findViewById(R.id.bt_go).performClick();
        activity.findViewById(R.id.bt_go_setting).performClick();
        assertEquals(IRLearningActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipOnlyOnceForgetsAndSkipAlwaysRemembers() {
        skip(Robolectric.buildActivity(GuideActivity.class).setup().get(), R.id.bt_confirm);
        // Confirm skips this time only: the preference stays false and the setting screen still
        // routes to the guide.
        assertFalse(SPUtils.getInstance().getBoolean("is_skip_guide"));
        assertEquals(GuideActivity.class.getName(), irItemOpens());

        skip(Robolectric.buildActivity(GuideActivity.class).setup().get(), R.id.bt_cancel);
        // Cancel makes the skip stick, so the IR item goes straight to IRLearningActivity; the key
        // is removed afterwards so the guide is shown again.
        assertTrue(SPUtils.getInstance().getBoolean("is_skip_guide"));
        assertEquals(IRLearningActivity.class.getName(), irItemOpens());
        SPUtils.getInstance().remove("is_skip_guide");
    }

    @Test
    public void settingScreensCloseWhenStoppedWithTheScreenOff() {
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        ActivityController<ChangePasswordActivity> password = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class).setup();
        ActivityController<GuideTipsActivity> tips = Robolectric.buildActivity(GuideTipsActivity.class).setup();
        // Stopping the tips screen while the phone is interactive must leave the other screens
        // open.
        tips.pause().stop();
        assertFalse(guide.get().isFinishing());

        PowerManager power = (PowerManager) guide.get().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // With the screen reported off, the same stop finishes every open setting screen; idle
        // runs any work the stop queued on the main thread.
        shadowOf(power).setIsInteractive(false);
        tips.restart().start().resume().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guide.get().isFinishing());
        assertTrue(setting.get().isFinishing());
        assertTrue(password.get().isFinishing());
        // The finished setting screens are still driven through to destroy.
        setting.pause().stop().destroy();
        password.pause().stop().destroy();
    }
}
