/*
 * Covers the product launcher and its welcome (agreement) screen, which share the KEY_SHOW_PER_TIP
 * flag in SPUtils. While the flag is unset or true, the launcher shows a tip dialog linking to the
 * welcome screen and Start opens nothing. Accepting the tip in the dialog or confirming on the
 * welcome screen writes false, after which Start opens the current page's product and no tip
 * appears on later launches. The launcher has three pages, each with a title and its own target
 * activity, and the last page viewed is restored on the next launch. Every test starts with
 * cleared preferences so the flag and the remembered page begin empty.
 */
package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.dranoren.btcontroller.activity.BTConnectActivity;
import com.oblezo.bluelight.activity.BlueLightSplashActivity;
import com.velmetec.videotrans.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    @Before
    public void clearSettings() {
        // Wipes all preferences, including the tip flag and the remembered page, so no test
        // depends on an earlier one.
        SPUtils.getInstance().clear();
    }

    private ProductActivity start() {
        ActivityController<ProductActivity> controller = Robolectric.buildActivity(ProductActivity.class).setup();
        // A full second of looper time lets delayed work such as showing the tip run before the
        // test looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    private String startedBy(ProductActivity activity, int id) {
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when the click started nothing, which is how a blocked Start is detected.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theTipLinksToTheAgreementAndStartWaitsForItsAcceptance() {
        ProductActivity activity = start();
        View tip = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView tips = tip.findViewById(R.id.tv_tips);
        assertEquals(activity.getString(R.string.per_tip), tips.getText().toString());

        Spanned text = (Spanned) tips.getText();
        // The tip text carries a ClickableSpan; clicking the first one opens the welcome screen.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tips);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertNull(startedBy(activity, R.id.btn_start));
        tip.findViewById(R.id.bt_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default true is passed, so reading false proves the dialog wrote the flag.
        assertFalse(SPUtils.getInstance().getBoolean(ProductActivity.KEY_SHOW_PER_TIP, true));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(VideoTransSplashActivity.class.getName(), startedBy(activity, R.id.btn_start));

        // Clears recorded dialogs so a null latest dialog proves the second launch showed no tip.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aScreenLeftBeforeTheTipShowsItWhenBack() {
        ActivityController<ProductActivity> controller = Robolectric.buildActivity(ProductActivity.class).setup();
        // Stops the activity before the one second passes; the tip must appear only after restart
        // and resume.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_tips);
        assertEquals(controller.get().getString(R.string.per_tip), tips.getText().toString());
    }

    @Test
    public void eachPageStartsItsProductAndThePageIsRemembered() {
        // Marks the tip accepted beforehand so no dialog blocks Start on any page.
        SPUtils.getInstance().put(ProductActivity.KEY_SHOW_PER_TIP, false);
        ProductActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals(3, pager.getAdapter().getCount());

        assertEquals("iscope", title.getText().toString());
        assertEquals(VideoTransSplashActivity.class.getName(), startedBy(activity, R.id.btn_start));
        pager.setCurrentItem(1);
        assertEquals("slider", title.getText().toString());
        assertEquals(BTConnectActivity.class.getName(), startedBy(activity, R.id.btn_start));
        pager.setCurrentItem(2);
        assertEquals("RGB light", title.getText().toString());
        assertEquals(BlueLightSplashActivity.class.getName(), startedBy(activity, R.id.btn_start));
        // The About link starts AboutUsActivity whichever page is current.
        assertEquals(AboutUsActivity.class.getName(), startedBy(activity, R.id.tv_about));

        // Preferences are not cleared within a test, so the new launcher opens on page 2, the last
        // one shown.
        ProductActivity again = start();
        assertEquals(2, ((ViewPager) again.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(((TextView) again.findViewById(R.id.tv_title)).getText().toString().equals("RGB light"));
    }

    @Test
    public void welcomeSwitchesPagesAndConfirmAcceptsTheTip() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The two radio buttons switch which of the two scroll views is visible.
        welcome.findViewById(R.id.rb_conceal).performClick();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.sv_conceal).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.sv_user_agrement).getVisibility());
        welcome.findViewById(R.id.rb_user_agreement).performClick();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.sv_user_agrement).getVisibility());

        // Confirming writes the flag directly and closes the welcome screen.
        welcome.findViewById(R.id.btn_confirm).performClick();
        assertFalse(SPUtils.getInstance().getBoolean(ProductActivity.KEY_SHOW_PER_TIP, true));
        assertTrue(welcome.isFinishing());
    }
}
