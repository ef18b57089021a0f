/*
 * Runs the infrared learning screen, which keeps a TCP link to the device while it is open. On
 * load it connects to the current Wi-Fi gateway through IRSocketUtils, sends a study-on status 500
 * ms later, and puts a main fragment and a number fragment in one container. The main fragment
 * calls back through showFragment to switch pages. Back and the toolbar arrow either leave the
 * screen or return to the main page. Tapping the edit label toggles edit mode and pushes the new
 * state to every registered ChangeEditModeListener. On destroy the status is set off, the link is
 * closed and all fragment and listener references are dropped.
 */
package com.velmetec.videotrans.ui.activity.setting;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.velmetec.videotrans.lib.event.FinishSettingActivityEvent;
import com.velmetec.videotrans.ui.fragment.ChangeFragmentListener;
import com.velmetec.videotrans.ui.fragment.IRMainFragment;
import com.velmetec.videotrans.ui.fragment.IRNumberFragment;
import com.velmetec.videotrans.utils.IRSocketUtils;
import com.velmetec.videotrans.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class IRLearningActivity extends BaseActivity implements View.OnClickListener, ChangeFragmentListener{


    public static final String STUDY_BUTTON_LIST = "study_button_list";
    private TextView mTvEdit;
    private FragmentManager mManager;
    private IRMainFragment mMainFragment;
    private IRNumberFragment mNumberFragment;
    /**
     * True while the main fragment is the visible page. Only changePage flips it, and back
     * handling reads it to choose between leaving the screen and returning to the main page.
     */
    private boolean isMain = true;
    /**
     * Starts false, so the first tap on the edit label turns edit mode on.
     */
    private boolean isEdit = false;

    /**
     * Fragments register here through addListener to hear each edit-mode toggle. The list is
     * cleared and set to null in onDestroy.
     */
    private List<ChangeEditModeListener> mListeners = new ArrayList<>();
    private TextView mTvTitle;
    private Handler mHandler;

    @Override
    protected void onStop() {
        super.onStop();
        // A stop caused by the screen turning off posts a finish event for subscribed setting
        // screens, then closes this one as well.
        if (!Util.getIsScreenOn(getApplicationContext())) {
            EventBus.getDefault().post(new FinishSettingActivityEvent(true));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what loadData set up: the study status sent as true there is sent as false here,
        // and the TCP connection opened there is closed.
        IRSocketUtils.getInstance().sendStudyStatus(false);
        IRSocketUtils.getInstance().closeTcp();
        if (mListeners.size() > 0) {
            mListeners.clear();
        }
        // Clears this activity from the fragments' listener slots so they keep no reference to it
        // after it is destroyed.
        if (mMainFragment != null) {
            mMainFragment.setListener(null);
        }
        if (mNumberFragment != null) {
            mNumberFragment.setListener(null);
        }
        mListeners = null;
        mMainFragment = null;
        mNumberFragment = null;
        mManager = null;

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_ir_learning;
    }

    @Override
    public void initView() {
        mTvEdit = findViewById(R.id.tv_edit);
        mTvTitle = findViewById(R.id.tv_title);
    }

    @Override
    public void loadData() {
        mHandler = new Handler();
        // Connects to the gateway address of the current Wi-Fi network. The study-on status is not
        // sent right away but is posted to run 500 ms after the connect call.
        IRSocketUtils.getInstance().createSocketTCP(NetworkUtils.getGatewayByWifi());
        mHandler.postDelayed(() -> IRSocketUtils.getInstance().sendStudyStatus(true), 500);

        mMainFragment = new IRMainFragment();
        // Only the main fragment gets this activity as its page-change listener, so only it can
        // trigger showFragment.
        mMainFragment.setListener(this);
        mNumberFragment = new IRNumberFragment();
        mManager = getSupportFragmentManager();
        // Both fragments are added to the same container once, with the number page hidden. Later
        // page switches only hide and show them, so neither fragment is recreated.
        mManager.beginTransaction()
                .add(R.id.fl_fragment, mMainFragment)
                .add(R.id.fl_fragment, mNumberFragment)
                .hide(mNumberFragment)
                .show(mMainFragment)
                .commit();
    }

    @Override
    protected void initToolbar() {
        Toolbar toolbar = findViewById(R.id.ir_tool_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setNavigationIcon(R.drawable.icon_arrows_left);
            // Works the same way as onBackPressed: on the main page it closes the screen,
            // otherwise it returns to the main page.
            toolbar.setNavigationOnClickListener(view -> {
                if (isMain) {
                    finish();
                } else {
                    changePage();
                }
            });
        }
    }

    @Override
    public void initEvent() {
        mTvEdit.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        if (isMain) {
            super.onBackPressed();
            finish();
        } else {
            changePage();
        }
    }

    /**
     * Swaps the visible fragment and the title. For example, with isMain true it hides the main
     * fragment, shows the number fragment, sets isMain to false and shows app_num_123. A second
     * call reverses all of this.
     */
    private void changePage() {

        mManager.beginTransaction()
                .hide(isMain ? mMainFragment : mNumberFragment)
                .show(isMain ? mNumberFragment : mMainFragment)
                .commit();

        // Must flip after the transaction, because the ternaries above choose which fragment to
        // hide and which to show from the old value.
        isMain = !isMain;
        mTvTitle.setText(isMain ? R.string.app_ir_learning : R.string.app_num_123);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_edit:
                // Each tap flips the mode, updates the label and the toast, then passes the new
                // value to each non-null listener in registration order.
                isEdit = !isEdit;
                mTvEdit.setText(isEdit ? R.string.app_exit_edit : R.string.app_edit);
                ToastUtils.showShort(isEdit ? "Edit Mode" : "Study Mode");
                for (ChangeEditModeListener i : mListeners) {
                    if (i != null) {
                        i.isEditMode(isEdit);
                    }
                }

                break;
            default:
                break;
        }
    }

    public interface ChangeEditModeListener {
        public void isEditMode(boolean isEdit);
    }

    /**
     * Nothing checks for duplicates, so a listener added twice is notified twice per toggle.
     */
    public void addListener(ChangeEditModeListener listener) {
        mListeners.add(listener);
    }


    /**
     * The position is ignored and the page simply toggles, so a call made while the number page is
     * showing returns to the main page.
     */
    @Override
    public void showFragment(int position) {
        // Change to number fragment.
        changePage();
    }

    @Override
    public void showFullFragment(int position) {

    }

}
