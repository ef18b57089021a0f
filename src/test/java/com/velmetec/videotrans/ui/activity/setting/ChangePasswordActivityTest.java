package com.velmetec.videotrans.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velmetec.videotrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void menuOpensBothPasswordScreens() {
        ChangePasswordActivity menu = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertEquals(menu.getString(R.string.app_change_password), ((TextView) menu.findViewById(R.id.tv_title)).getText().toString());
        menu.findViewById(R.id.ll_wifi).performClick();
        assertEquals(ChangeWiFiPasswordActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.ll_admin).performClick();
        assertEquals(ChangeAdminPasswordActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminPasswordNeedsEightCharactersAndCanBeShown() {
        ChangeAdminPasswordActivity screen = Robolectric.buildActivity(ChangeAdminPasswordActivity.class).setup().get();
        EditText password = screen.findViewById(R.id.et_password_two);
        password.setText("  short  ");
        screen.findViewById(R.id.bt_reset_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        password.setText(" 12345678 ");
        screen.findViewById(R.id.bt_reset_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.iv_password_two).performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(R.drawable.icon_unshow, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.iv_password_two)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wifiPasswordBoxShowsTheNewPasswordField() {
        ChangeWiFiPasswordActivity screen = Robolectric.buildActivity(ChangeWiFiPasswordActivity.class).setup().get();
        assertFalse(screen.findViewById(R.id.bt_reset_password).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_edit).getVisibility());
        screen.findViewById(R.id.iv_check).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_edit).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_tips).getVisibility());
        screen.findViewById(R.id.iv_check).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.ll_edit).getVisibility());
    }
}
