/*
 * Builds the About screen and a sub-page to check their titles, where each link leads, and that
 * back finishes the page. No opened activity is launched. Only the intent each click leaves on the
 * activity's shadow is read.
 */
package com.velmetec.videotrans.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.velmetec.videotrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /**
     * Clicks the view, then takes the next started intent off the shadow's queue. This keeps each
     * link's check separate from the others.
     */
    private Intent clickAndNext(AboutUsActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachLinkOpensItsPageAndBackFinishes() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(activity.getString(R.string.about), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        assertEquals(FeedbackActivity.class.getName(), clickAndNext(activity, R.id.root_feedback).getComponent().getClassName());
        assertEquals(UserAgrementActivity.class.getName(), clickAndNext(activity, R.id.tv_user_agrement).getComponent().getClassName());
        assertEquals(UserPermissionActivity.class.getName(), clickAndNext(activity, R.id.tv_user_permis).getComponent().getClassName());

        activity.findViewById(R.id.iv_back).performClick();
        // Back finishes the activity instead of starting another page.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSubPageShowsItsTitleAndGoesBack() {
        UserAgrementActivity terms = Robolectric.buildActivity(UserAgrementActivity.class).setup().get();
        assertEquals(terms.getString(R.string.prefix_user_terms), ((TextView) terms.findViewById(R.id.tv_title)).getText().toString());
        terms.findViewById(R.id.iv_back).performClick();
        assertTrue(terms.isFinishing());
    }
}
