/*
 * Shows a full-screen pad of eleven number buttons and replays learned infrared codes over UDP.
 * initData, and every later hide or show, reloads the per-button learned flags from
 * Util.getRegexStudyKeyedList and recolors the buttons. A click on a digit sends "PLAY", then the
 * button's two-digit index, then CRLF through RemoteControlUDPSocketUtils, but only when that
 * index is flagged as learned; otherwise it shows a tip toast. The return icon hands control to
 * the attached ChangeFragmentListener, and a TCP listener lives from initEvent until onDestroy.
 */
package com.velmetec.videotrans.ui.fragment;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.blankj.utilcode.util.ToastUtils;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.lib.base.BaseFragment;
import com.velmetec.videotrans.lib.base.BasePresenter;
import com.velmetec.videotrans.utils.RemoteControlUDPSocketUtils;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;

public class IRFullScreenNumberFragment extends BaseFragment<BasePresenter> implements View.OnClickListener {

    private ImageView mIvReturn;
    private Button mBt00;
    private Button mBt01;
    private Button mBt02;
    private Button mBt03;
    private Button mBt04;
    private Button mBt05;
    private Button mBt06;
    private Button mBt07;
    private Button mBt08;
    private Button mBt09;
    private Button mBt10;
    private TcpClient.SocketListener mSocketListener;
    /**
     * Learned flags indexed by button number, where 1 means learned; refreshView reads indices 0
     * through 10, so the array needs at least eleven entries.
     */
    private int[] mEnableList;
    private ChangeFragmentListener mListener;
    private Handler mHandler;
    /**
     * Index of the most recently pressed digit, set by sendCommand; -1 before any press.
     */
    private int mCurrentBt = -1;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ir_learning_full_screen_number;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener that initEvent added to the shared TcpClient instance.
        TcpClient.getInstance().removeListener(mSocketListener);
    }

    public void setListener(ChangeFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public void initView() {
        mIvReturn = findViewById(R.id.iv_return);
        mBt00 = findViewById(R.id.bt_0);
        mBt01 = findViewById(R.id.bt_1);
        mBt02 = findViewById(R.id.bt_2);
        mBt03 = findViewById(R.id.bt_3);
        mBt04 = findViewById(R.id.bt_4);
        mBt05 = findViewById(R.id.bt_5);
        mBt06 = findViewById(R.id.bt_6);
        mBt07 = findViewById(R.id.bt_7);
        mBt08 = findViewById(R.id.bt_8);
        mBt09 = findViewById(R.id.bt_9);
        mBt10 = findViewById(R.id.bt_10);
    }

    @Override
    public void initEvent() {
        mIvReturn.setOnClickListener(this);
        mBt00.setOnClickListener(this);
        mBt01.setOnClickListener(this);
        mBt02.setOnClickListener(this);
        mBt03.setOnClickListener(this);
        mBt04.setOnClickListener(this);
        mBt05.setOnClickListener(this);
        mBt06.setOnClickListener(this);
        mBt07.setOnClickListener(this);
        mBt08.setOnClickListener(this);
        mBt09.setOnClickListener(this);
        mBt10.setOnClickListener(this);


        // The TcpMessageListener overrides nothing; the returned handle is kept only so onDestroy
        // can remove it.
        mSocketListener = TcpClient.getInstance().addListener(new TcpMessageListener() {
        });
    }

    @Override
    public void initData() {
        mHandler = new Handler();
        // The flags must be loaded before refreshView, which indexes into mEnableList for every
        // button.
        mEnableList = Util.getRegexStudyKeyedList();
        refreshView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hide and show, so flags saved by another page while this one was hidden
        // appear once it is shown again.
        mEnableList = Util.getRegexStudyKeyedList();
        refreshView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                if (null != mListener) {
                    // Passes 1 to showFullFragment; which view that selects is decided by the
                    // listener.
                    mListener.showFullFragment(1);
                }
                break;
            // Each button sends its own two-digit index, so bt_10 sends "10" and bt_0 sends "00";
            // for example bt_7 sends "07", which sendCommand reads as index 7.
            case R.id.bt_10:
                sendCommand("10");
                break;
            case R.id.bt_1:
                sendCommand("01");
                break;
            case R.id.bt_2:
                sendCommand("02");
                break;
            case R.id.bt_3:
                sendCommand("03");
                break;
            case R.id.bt_4:
                sendCommand("04");
                break;
            case R.id.bt_5:
                sendCommand("05");
                break;
            case R.id.bt_6:
                sendCommand("06");
                break;
            case R.id.bt_7:
                sendCommand("07");
                break;
            case R.id.bt_8:
                sendCommand("08");
                break;
            case R.id.bt_9:
                sendCommand("09");
                break;
            case R.id.bt_0:
                sendCommand("00");
                break;
            default:
                break;
        }
    }

    private void refreshView() {
        // A flag of 0 gives gray text and any other value gives blue, so the color alone does not
        // prove a flag is exactly 1.
        mBt00.setTextColor(mEnableList[0] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt01.setTextColor(mEnableList[1] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt02.setTextColor(mEnableList[2] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt03.setTextColor(mEnableList[3] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt04.setTextColor(mEnableList[4] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt05.setTextColor(mEnableList[5] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt06.setTextColor(mEnableList[6] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt07.setTextColor(mEnableList[7] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt08.setTextColor(mEnableList[8] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt09.setTextColor(mEnableList[9] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
        mBt10.setTextColor(mEnableList[10] == 0 ? getResources().getColor(R.color.bt_gray) : getResources().getColor(R.color.tv_blue));
    }

    private void sendCommand(String cmd) {
        // The command string doubles as the array index: "07" parses to 7 and "10" to 10.
        mCurrentBt = Integer.parseInt(cmd);

        boolean isLearning = false;
        // Only a flag of exactly 1 allows playback; any other value leads to the tip toast.
        if (mEnableList[mCurrentBt] == 1) {
            isLearning = true;
        }

        if (isLearning) {
            sendPlay(cmd);
        } else {
            ToastUtils.showLong(R.string.app_learn_tips);
        }
    }

    private void sendPlay(String hexCmd) {
        // For "07" the packet is the text "PLAY07\r\n", encoded with the platform default charset
        // by getBytes.
        RemoteControlUDPSocketUtils.getInstance().sendUdpData(("PLAY" + hexCmd + "\r\n").getBytes());
    }
}
