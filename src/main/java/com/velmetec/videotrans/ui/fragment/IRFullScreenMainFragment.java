/*
 * Full-screen remote-control panel whose buttons, OK text and direction circle each map to a
 * two-digit key code. A press sends "PLAY" plus the code over UDP if that key is flagged as
 * learned in a 20-entry list, and otherwise shows a toast. initData fills the flags from the
 * "study_button_list" preference, onHiddenChanged reloads them from Util, and refreshView repaints
 * each control to show its learned state. initView must run before initEvent and initData, since
 * both use the views it finds.
 */
package com.velmetec.videotrans.ui.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseFragment;
import com.velmetec.videotrans.lib.base.BasePresenter;
import com.velmetec.videotrans.lib.widget.AzimuthCircle;
import com.velmetec.videotrans.utils.RemoteControlUDPSocketUtils;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;

public class IRFullScreenMainFragment extends BaseFragment<BasePresenter> implements View.OnClickListener {

    private AppCompatTextView mTvOk;
    private Button mBt11, mBt12, mBt13, mBt14, mBtNum;
    private AzimuthCircle mCircle;
    private ChangeFragmentListener mListener;
    private TcpClient.SocketListener mSocketListener;
    /**
     * Holds the last key code pressed, which is also its index into mEnableList.
     */
    private int mCurrentBt = -1;
    /**
     * Holds one flag per key code, 0 to 19, where 1 means learned. Entries 0 to 9 are the digit
     * keys and 11 to 19 are this panel's controls.
     */
    private int [] mEnableList;
    private Handler mHandler;

    public void setListener(ChangeFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ir_learning_full_screen_main;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in initEvent so TcpClient stops holding it once the fragment
        // is gone.
        TcpClient.getInstance().removeListener(mSocketListener);
    }

    @Override
    public void initView() {
        mBt11 = findViewById(R.id.bt_11);
        mBt12 = findViewById(R.id.bt_12);
        mBt13 = findViewById(R.id.bt_13);
        mBt14 = findViewById(R.id.bt_14);
        mBtNum = findViewById(R.id.bt_num);
        mCircle = findViewById(R.id.bt_remote);
        mTvOk = findViewById(R.id.tv_ok);
    }

    @Override
    public void initEvent() {
        mBt11.setOnClickListener(this);
        mBt12.setOnClickListener(this);
        mBt13.setOnClickListener(this);
        mBt14.setOnClickListener(this);
        mBtNum.setOnClickListener(this);
        mCircle.setOnClickListener(this);
        mTvOk.setOnClickListener(this);
        mSocketListener = TcpClient.getInstance().addListener(new TcpMessageListener(){
        });

    }

    @Override
    public void initData() {
        mHandler = new Handler();
        SPUtils spUtils = SPUtils.getInstance();
        String listStudy = spUtils.getString("study_button_list");
        // Turns text such as "[1, 0, 1]" into "1,0,1" and then into {"1","0","1"}.
        String[] list = listStudy.replaceAll("[\\[\\]]", "").replaceAll(" ", "").split(",");
        mEnableList = new int[20];
        try {
            // Any count other than 20 leaves every flag at 0. A non-numeric entry throws, and the
            // catch also resets every flag to 0.
            if (list.length == 20){
                for (int i = 0; i < list.length; i++) {
                    mEnableList[i] = Integer.parseInt(list[i]);
                }
            } else {
                for (int i = 0; i < 20; i++) {
                    mEnableList[i] = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            for (int i = 0; i < 20; i++) {
                mEnableList[i] = 0;
            }
        }

        refreshView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This runs on both hide and show, so the flags are current whenever the panel reappears.
        mEnableList = Util.getRegexStudyKeyedList();
        refreshView();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.bt_11) {
            sendCommand("11");
        } else if (i == R.id.bt_12) {
            sendCommand("12");
        } else if (i == R.id.bt_13) {
            sendCommand("13");
        } else if (i == R.id.bt_14) {
            sendCommand("14");
        } else if (i == R.id.bt_num) {
            // The number button sends nothing; it asks the host to show full-screen fragment 2.
            if (mListener != null)
                mListener.showFullFragment(2);
        } else if (i == R.id.bt_remote) {
            // Directions 1 to 4 send codes 18, 16, 19 and 17; any other value sends nothing.
            int direction = mCircle.getPressDirection();
            if (direction ==  1) {
                sendCommand("18");
            } else if (direction ==  2) {
                sendCommand("16");
            }else if (direction ==  3) {
                sendCommand("19");
            }else if (direction ==  4) {
                sendCommand("17");
            }
        } else if (i == R.id.tv_ok) {
            sendCommand("15");
        }
    }

    private void refreshView() {
        mBt11.setBackgroundResource(mEnableList[11] == 0 ? R.drawable.bt_close_normal : R.drawable.bt_close_study);
        mBt12.setBackgroundResource(mEnableList[12] == 0 ? R.drawable.bt_return_normal : R.drawable.bt_return_study);
        mBt13.setBackgroundResource(mEnableList[13] == 0 ? R.drawable.bt_home_normal : R.drawable.bt_home_study);
        mBt14.setBackgroundResource(mEnableList[14] == 0 ? R.drawable.bt_menu_normal : R.drawable.bt_menu_study);
        // The OK control shows its learned state by text color, not by background.
        mTvOk.setTextColor(mEnableList[15] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        // The circle gets flags 16 to 19 in index order, which is not the order of the direction
        // numbers.
        mCircle.setDrawSelect(mEnableList[16] == 1,mEnableList[17] == 1,mEnableList[18] == 1,mEnableList[19] == 1);
        boolean isChose = false;
        // The number button is highlighted if any digit key 0 to 9 is learned.
        for (int i = 0; i < 10; i++) {
            if (mEnableList[i] == 1) {
                isChose = true;
                break;
            }
        }
        mBtNum.setBackgroundResource(isChose ? R.drawable.bt_num_select : R.drawable.bt_num_normal);
    }

    private void sendCommand(String cmd) {

        // The code doubles as the index into mEnableList. The codes used here are 11 to 19, so the
        // index stays inside the 20 entries.
        mCurrentBt = Integer.parseInt(cmd);
        boolean isStudy = mEnableList[mCurrentBt] == 1;

        if (isStudy) {
            sendPlay(cmd);
        } else{
            ToastUtils.showLong(R.string.app_learn_tips);
        }
    }

    private void sendPlay(String cmd) {
        // OK, for example, sends "PLAY15\r\n". Every character is ASCII, so the default-charset
        // bytes match the text.
        RemoteControlUDPSocketUtils.getInstance().sendUdpData(("PLAY" + cmd + "\r\n").getBytes());
    }
}
