/*
 * Runs the live monitor for a video transmitter. LibVideo's listener delivers H.264 packets to
 * onFrame, which builds a MediaCodecUtil decoder on the first SPS once SurfaceRender has handed
 * over its SurfaceTexture. Decoded frames are drawn in a GLSurfaceView whose filters, masks,
 * overlays and LUT are driven by the settings panel and the favorite sub-panels. Device settings
 * travel as TCP commands through sendTcpCmd, and their replies arrive on the TcpMessageListener
 * registered in initEvent, which commits a pending value only on success. One Handler,
 * mMsgHandler, serializes reconnects, network checks, record-time ticks, brightness polling and
 * LUT results, while a 2 s watchdog reconnects when packets stop. Recording feeds NAL units and
 * PCM into an Mp4Muxer, and favorites persist as JSON through SPUtils.
 */
package com.velmetec.videotrans.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.UriUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.velmetec.videotrans.R;
import com.velmetec.videotrans.gles.SurfaceRender;
import com.velmetec.videotrans.gles.VideoMonitorParams;
import com.velmetec.videotrans.lib.base.BaseActivity;
import com.velmetec.videotrans.lib.socket.SocketConstants;
import com.velmetec.videotrans.lib.utils.ViewMoveHelper;
import com.velmetec.videotrans.service.OnServerChangeListener;
import com.velmetec.videotrans.service.ServerPresenter;
import com.velmetec.videotrans.ui.activity.setting.SettingActivity;
import com.velmetec.videotrans.ui.bean.FavoriteBean;
import com.velmetec.videotrans.ui.bean.UpdateBean;
import com.velmetec.videotrans.ui.decode.H264Header;
import com.velmetec.videotrans.ui.decode.MediaCodecUtil;
import com.velmetec.videotrans.ui.decode.MediaDataPacket;
import com.velmetec.videotrans.ui.decode.Mp4Muxer;
import com.velmetec.videotrans.ui.decode.PcmPlayer;
import com.velmetec.videotrans.ui.decode.SPSParser;
import com.velmetec.videotrans.ui.fragment.ChangeFragmentListener;
import com.velmetec.videotrans.ui.fragment.IRFullScreenMainFragment;
import com.velmetec.videotrans.ui.fragment.IRFullScreenNumberFragment;
import com.velmetec.videotrans.ui.fragment.IRMainFragment;
import com.velmetec.videotrans.ui.fragment.IRNumberFragment;
import com.velmetec.videotrans.ui.fragment.OpenRemoteControlFragment;
import com.velmetec.videotrans.ui.view.BaseLineView;
import com.velmetec.videotrans.ui.view.LongClickRepeatImageButton;
import com.velmetec.videotrans.ui.view.VerticalSeekBar;
import com.velmetec.videotrans.ui.view.WifiLevelView;
import com.velmetec.videotrans.utils.CommandSendUtils;
import com.velmetec.videotrans.utils.LibVideo;
import com.velmetec.videotrans.utils.LongClickTriggerHelper;
import com.velmetec.videotrans.utils.RemoteControlUDPSocketUtils;
import com.velmetec.videotrans.utils.TcpClient;
import com.velmetec.videotrans.utils.TcpMessageListener;
import com.velmetec.videotrans.utils.Util;
import com.example.zhouwei.library.CustomPopWindow;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.oblezo.commom.receiver.NetworkType;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;
import com.shehuan.nicedialog.ViewConvertListener;
import com.shehuan.nicedialog.ViewHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import rx_activity_result2.RxActivityResult;

public class HomeActivity extends BaseActivity implements View.OnClickListener, SurfaceTexture.OnFrameAvailableListener, ChangeFragmentListener {
    private static final String TAG = "HomeActivity";
    /**
     * Holds the version name last reported by the device in versionNameString; public and static,
     * so it can be read without a reference to this activity.
     */
    public static String FIRMWARE = "";

    public static String versionName;

    /**
     * Handler codes for the network path: testNetWork queues RECONNECT_NETWORK after 1 s and
     * CHECK_NETWORK 5.1 s after that, so the check sees the result of the reconnect.
     */
    private static final int RECONNECT_NETWORK = 2;
    private static final int CHECK_NETWORK = 3;
    /**
     * Re-posted 2 s ahead by resetVideoWatchDog on every video packet, so it only runs after 2 s
     * with no packet, and then restarts the video socket.
     */
    private Runnable videoWatchDog = new Runnable() {
        @Override
        public void run() {
            reConnectDevice();
        }
    };

    // H264解码器
    MediaCodecUtil mVideoDecode;
    /**
     * Used by handVolClick to read and set the phone's media-stream volume, not the device's.
     */
    private AudioManager mAudioManager;

    /**
     * Favorite shortcuts in the order they were added; onFavoriteClick refuses additions past 5,
     * and the list is saved to and loaded from SPUtils under KEY_FAVORITE.
     */
    private List<FavoriteBean> mFavoriteList = new ArrayList<>(16);

    /**
     * Checkboxes of the settings panel; updateFavoriteViews checks each one whose tag appears in
     * mFavoriteList.
     */
    List<CheckBox> viewListFavorite = new ArrayList<>();
    /**
     * Maps a favorite tag "1" to "15" to the icon of a quick slot; the same tags choose the
     * sub-panel layout in onFavBtnClick.
     */
    Map<String, Integer> mFavResMap = new HashMap<>(20);

    CheckBox favorite_camera;
    CheckBox favorite_grey;
    CheckBox favorite_rgb;
    CheckBox favorite_focus;
    CheckBox favorite_pseudo_color;
    CheckBox favorite_zebra;
    CheckBox favorite_center_mask;
    CheckBox favorite_safe_mask;
    CheckBox favorite_ratio_mask;
    CheckBox favorite_scale;
    CheckBox favorite_color_range;
    CheckBox favorite_wifi_chanel;
    CheckBox favorite_bit_rate;
    CheckBox favorite_frame_rate;

    /**
     * Five quick slots plus an empty-state icon; updateFavoriteViews fills slots in list order and
     * shows iv_fav_empty only when no favorite exists.
     */
    ImageView iv_fav_empty;
    ImageView iv_fav_1;
    ImageView iv_fav_2;
    ImageView iv_fav_3;
    ImageView iv_fav_4;
    ImageView iv_fav_5;

    /**
     * Overlay menu shown and hidden together with the back icon, Wi-Fi level and favorites by
     * toggleMenuView.
     */
    View mMenuView;
    /**
     * Visible while the device reports no HDMI input; photo and record clicks return early while
     * it is shown.
     */
    private View root_no_hdmi;
    WifiLevelView wifiLevelView;
    private View mFavView;

    /**
     * Last edit dialog shown for the Wi-Fi name, password or channel; its cancel buttons clear it.
     */
    private BaseNiceDialog mDialog;
    private ImageView mIvBack;
    /**
     * Camera control panel, looked up lazily on the first call of updateCameraControlViewState.
     */
    private View mViewCameraControl;
    /**
     * Zoom buttons whose held state repeats ZOOM_OUT / ZOOM_IN through their long-click-repeat
     * listeners in initView.
     */
    private LongClickRepeatImageButton mBtnCameraW;
    private LongClickRepeatImageButton mBtnCameraT;

    /**
     * Brightness histogram fed by calcBrightness; hidden until rb_bright is selected.
     */
    LineChart brightChart;
    private WifiManager wifiManager;

    /**
     * Created and started in startUpdate; updateFail and finishAll stop, unregister and clear it,
     * and goConnect does nothing while it is null.
     */
    private ServerPresenter mServerPresenter;
    /**
     * Asset read both for the MD5 and size in sendUpdateFileData and for the archive copy in
     * startUpdate.
     */
    private String mFileName = "update.txt";
    /**
     * External-storage path of the copied update archive; deleted again on both goConnect and
     * updateFail.
     */
    private String mPath = "";
    /**
     * Size sent in FW_UPDATE, taken from InputStream.available() on the freshly opened asset.
     */
    private long mFileLength;

    /************ new  mainMenu **********/
    private View root_settings;
    /**
     * Option groups of the main settings panel; each update*View clears all entries and then
     * selects one by index or text, so the list order must match the index used by the renderer or
     * the switch.
     */
    List<TextView> viewListCamera = new ArrayList<>();
    List<ToggleButton> glToggleList = new ArrayList<>();
    List<TextView> viewListFocusColor = new ArrayList<>();
    List<TextView> viewListSingleColor = new ArrayList<>();

    List<TextView> viewListSafeMask = new ArrayList<>();
    List<TextView> viewListRatioMask = new ArrayList<>();
    List<TextView> viewListWifiChannel = new ArrayList<>();
    List<TextView> viewListBitRate = new ArrayList<>();
    List<TextView> viewListRecFrame = new ArrayList<>();

    TextView tv_rec_frame_30;
    TextView tv_rec_frame_60;
    TextView tv_camera_sony;
    TextView tv_camera_nikon;
    TextView tv_camera_canon;
    TextView tv_camera_panasonic;

    /**
     * Shared container that holds one sub-panel at a time; onFavBtnClick and showSubLineViewDialog
     * replace its children, so the updateSub* methods look their controls up in it and return
     * early when their layout is not the one inflated.
     */
    RelativeLayout root_subSetting;
    TextView tv_wifi_name;
    TextView tv_wifi_pwd;
    /**
     * Confirmed device values (wifiSsid to mRecFrame) next to the pending values (mTemp*) a set
     * command waits on; the matching onSet* reply copies the pending value only on success, then
     * redraws from the confirmed value, so a failure restores the old selection.
     */
    private String wifiSsid;
    private String wifiPwd;
    private String wifiChannel;
    private String mCamera;
    private String mBitRate;
    private String mRecFrame;
    private String mTempCameraStr;
    private String mTempBitRateStr;
    private String mTempRecFrameStr;
    private TextView tv_msg_log;
    TextView tv_wifi_chanel_149;
    TextView tv_wifi_chanel_153;
    TextView tv_wifi_chanel_157;
    /**
     * Mute state requested by the last iv_mute click; onSetMuteState shows it on success and its
     * opposite on failure.
     */
    private boolean tempVolMute;

    /************ 退出时断开连接 **************/
    private TcpClient.SocketListener mSocketListener;

    private LinkedBlockingQueue<MediaDataPacket> videoQueue;
    private LinkedBlockingQueue<MediaDataPacket> audioQueue;
    /**
     * Gates decoder feeding and speaker output. onPause and onStop clear it, the busy check clears
     * it, and onResume restores it only when onPause was the one that cleared it, as recorded in
     * isPauseStop.
     */
    private boolean isPlaying = true;
    /**
     * Becomes true when onFrame sees an IDR slice; voice packets reach the speaker only after
     * that.
     */
    private boolean isPlayingSound = false;

    private boolean isPauseStop = false;
    /**
     * Last orientation seen; onConfigurationChanged acts only when the new orientation differs
     * from it.
     */
    private boolean isPortrait = true;
    /**
     * Current sizing mode of the video view, flipped by each setScaleType call.
     */
    private boolean isFullScreen = false;
    /**
     * True while a remote page other than the opener is shown; orientation changes re-show that
     * page.
     */
    private boolean isShowRemoteControl = false;
    /**
     * Formats elapsed recording seconds as HH:mm:ss; the GMT zone set in loadData keeps seconds *
     * 1000 from being shifted by the local offset.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Time of the last voice packet; initMuxer treats audio as live when it is at most 1000 ms
     * old.
     */
    private long lastRevVoiceTime;
    /**
     * Recording clock in seconds; its parity also drives the blinking record dot.
     */
    private int recordingSeconds;
    /**
     * Kept so showNetworkErrorDialog does not stack a second dialog and so a later check can
     * dismiss it.
     */
    private BaseNiceDialog mNetDialog;
    private BaseNiceDialog mHdmiDialog;
    /**
     * Renderer texture stored by handleSetSurfaceTexture; onFrame builds no decoder while it is
     * null.
     */
    private SurfaceTexture surface;

    private RelativeLayout mRlRootView;

    /**
     * Indices into mRemoteFragments; the landscape twins sit 2 higher, so 1 maps to 3 and 2 to 4,
     * and the opener at 0 has no twin.
     */
    public static final int FRAGMENT_OPEN_REMOTE_CONTROL = 0;// 打开局域网遥控器

    public static final int FRAGMENT_REMOTE_CONTROL_MAIN = 1;// 局域网遥控器主界面

    public static final int FRAGMENT_REMOTE_CONTROL_NUMBER = 2;// 局域网遥控器拨号界面
    private TextView tv_record_time;
    private ImageView iv_record_state;
    private View root_record;
    ToggleButton tg_ratio_mark;
    ToggleButton tg_safe_mark;
    private BaseLineView view_sub_line;

    private int mIndex = 0;
    /**
     * saveVoiceData flushes the player and clears LibVideo's cache once mDataCount has reached
     * this count, that is on the 10001st chunk after a reset.
     */
    private final int MAX_COUNT = 10000;// 最大音频存留
    private int mDataCount = 0;

    private SurfaceRender mRenderer;
    private GLSurfaceView mGLView;
    /**
     * Starts as 1920x1080, becomes the fitted 16:9 view size in initGLES, and is replaced by the
     * received video size on every onFrameAvailable.
     */
    private int mPreviewWidth = 1920;
    private int mPreviewHeight = 1080;

    private LibVideo mVideo;
    /**
     * Sample rate the PCM player was built with; 0 until the first voice packet, and a change
     * reported by LibVideo rebuilds the player.
     */
    private int mRateInHz = 0;
    PcmPlayer mAudioPlayer;
    /**
     * What codes for mMsgHandler, which is handed to SurfaceRender in initGLES. This class never
     * sends the texture, LUT or off-screen stop messages itself. MSG_REPEAT_GET_BRIGHTNESS and
     * MSG_REPEAT_GET_BRIGHT share the value 20, so either starts the brightness poll.
     */
    public static final int MSG_SURFACE_TEXTURE_CREATE = 1;
    public static final int MSG_UPDATE_BRIGHTNESS_DATA = 100;
    public static final int MSG_REPEAT_GET_BRIGHTNESS = 20;
    public static final int MSG_REPEAT_GET_BRIGHT = 20;
    public static final int MSG_LOAD_LUT_SUCCESS = 31;
    public static final int MSG_LOAD_LUT_FAIL = 35;
    public static final int MSG_LOAD_LUT_START = 36;
    public static final int MSG_UPDATE_RECORD_STATE = 101;

    /**
     * SPUtils key under which mFavoriteList is stored as a JSON array.
     */
    private static final String KEY_FAVORITE = "key_favorite";
    private static final String KEY_LUT_FILE = "key_lut_file";

    /**
     * Restarts the video link in order: close the socket, reset LibVideo's data, then open again
     * toward the phone's current IP. It is called by the watchdog and by RECONNECT_NETWORK, and it
     * returns before loadData has assigned mVideo.
     */
    private void reConnectDevice() {
        LogUtils.e("HomeActivity =====xgh=====,reConnectDevice():重新连接设备....");
        if (mVideo == null) {
            return;
        }
        mVideo.closeSocket(1);
        mVideo.initVideoData();
        mVideo.startSocket(Util.getIpAddress(mContext));
    }


    /**
     * Removing first keeps at most one poll queued. True schedules the next poll in 200 ms, and
     * the handler case re-arms it, giving a 200 ms loop until a call with false or
     * MSG_STOP_OFF_SCREEN ends it.
     */
    private void repeatGetBright(boolean isOnOff) {
        mMsgHandler.removeMessages(MSG_REPEAT_GET_BRIGHT);
        if (isOnOff) {
            mMsgHandler.sendEmptyMessageDelayed(MSG_REPEAT_GET_BRIGHT, 200);
        }
    }


    /**
     * Created during field initialization on the main thread, so every case below runs on the UI
     * thread. Runnables posted with postDelayed bypass this switch. Returning false lets the
     * Handler's own empty handleMessage run as well, and unknown codes throw, so each new message
     * code needs a case.
     */
    Handler mMsgHandler = new Handler(message -> {
        int what = message.what;
        switch (what) {
            case RECONNECT_NETWORK:
                reConnectDevice();
                break;
            // Runs 5.1 s after the reconnect queued by testNetWork; the error dialog is dismissed
            // only if the server link is back, otherwise it stays up.
            case CHECK_NETWORK:
                if (mVideo.isServerConnect()) {
                    if (mNetDialog != null) {
                        mNetDialog.dismiss();
                    }
                }
                break;
            case MSG_SURFACE_TEXTURE_CREATE:
                handleSetSurfaceTexture((SurfaceTexture) message.obj);
                break;
            case MSG_UPDATE_RECORD_STATE:
                updateRecordingView();
                break;
            // Accepted without action so this code does not reach the throwing default.
            case 102:
                break;
            // Asks the renderer for one off-screen draw, whose pixels return through the handle
            // set in initGLES into calcBrightness, then re-arms the 200 ms poll.
            case MSG_REPEAT_GET_BRIGHT:
                LogUtils.e("HomeActivity =====xgh=====,():获取亮度的任务....");
                mRenderer.setNeedDrawOnceOffScreen();
                repeatGetBright(true);
                break;
            // Cancels the pending brightness poll and zeroes recordingSeconds.
            case SurfaceRender.MSG_STOP_OFF_SCREEN: {
                stopUPdateDrawOffScreen();
            }
            break;
            // Hides the loading dialog and turns the LUT pre-filter on; rb_lut was already
            // selected by its click.
            case MSG_LOAD_LUT_SUCCESS: {
                dismissLoadingDialog();
                openLut(true);
                ToastUtils.showShort(R.string.load_lut_success);
                LogUtils.e("HomeActivity =====xgh=====,():加载lut 成功");
                break;
            }
            // Accepted without action so these codes do not reach the throwing default.
            case 32:
            case 33:
                break;

            // Turns the pre-filter off, which also deselects rb_lut; message.obj is cast to
            // Integer only for the log line.
            case MSG_LOAD_LUT_FAIL: {
                dismissLoadingDialog();
                openLut(false);
                Integer error = (Integer) message.obj;
                ToastUtils.showShort(R.string.load_lut_fail);
                LogUtils.e("HomeActivity =====xgh=====,():加载lut 失败, error=" + error);
                break;
            }

            case MSG_LOAD_LUT_START: {
                showLoadingDialog();
                break;
            }
            default:
                throw new RuntimeException("unknown msg " + message.what);
        }
        return false;
    });

    /**
     * LUTs use the renderer's pre-filter, which is separate from changeFilterMode: PRE_FILTER_LUT
     * turns it on and 0 turns it off. Turning it off also deselects rb_lut.
     */
    public void openLut(boolean isOpen) {
        if (isOpen) {
            mRenderer.changePreFilterMode(SurfaceRender.PRE_FILTER_LUT);
        } else {
            resetLutButtonState();
            mRenderer.changePreFilterMode(0);
        }
    }

    /**
     * Opens the system chooser for any openable file, converts the returned Uri to a File and
     * hands its file Uri to the renderer's cube LUT loader. The load is not awaited here; the
     * MSG_LOAD_LUT_* cases show and hide the loading dialog. Any error in the chain, including a
     * cancelled pick with no data, turns the LUT off and shows a toast.
     */
    @SuppressLint("CheckResult")
    private void goSelectLutActivity() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        RxActivityResult.on(this)
                .startIntent(Intent.createChooser(intent, "choose file"))
                .map(result -> result.data())
                .subscribe(data -> {
                    //任何对文件的操作，包括弹出文件选择框，最好都进行异常捕获
                    Uri uri = data.getData();
                    File file = UriUtils.uri2File(uri);
                    mRenderer.loadCube3DFile(HomeActivity.this, Uri.fromFile(file), null);
                    LogUtils.e("HomeActivity =====xgh=====,openSelectLutActivity():选中的文件: " + uri);
                }, err -> {
                    openLut(false);
                    ToastUtils.showShort(R.string.error_open_file);
                    LogUtils.e("HomeActivity =====xgh=====,goSelectLutActivity():" + err);
                });
    }

    /**
     * Clears only the button's selected look; the renderer's pre-filter is switched by openLut.
     */
    private void resetLutButtonState() {
        findViewById(R.id.rb_lut).setSelected(false);
    }

    /**
     * One tick of the recording clock: shows the banner, shows the dot on even counts, increments
     * the count and re-posts itself in 1 s. Removing first keeps one tick chain when both the
     * button and the handler call it. Example: with the count at 0, the dot is visible and the
     * text becomes 00:00:01.
     */
    private void updateRecordingView() {
        root_record.setVisibility(View.VISIBLE);

        iv_record_state.setVisibility(recordingSeconds % 2 == 0 ? View.VISIBLE : View.INVISIBLE);

        mMsgHandler.removeMessages(MSG_UPDATE_RECORD_STATE);

        recordingSeconds++;
        tv_record_time.setText(timeFormat.format(recordingSeconds * 1000L));
        mMsgHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD_STATE, 1000);
    }

    /**
     * Stops the tick chain and resets the clock so the next recording starts from zero.
     */
    private void dismissRecordingView() {
        recordingSeconds = 0;
        mMsgHandler.removeMessages(MSG_UPDATE_RECORD_STATE);
        root_record.setVisibility(View.GONE);
    }

    private void stopUPdateDrawOffScreen() {
        recordingSeconds = 0;
        mMsgHandler.removeMessages(MSG_REPEAT_GET_BRIGHT);
    }

    /**
     * Listens for decoded frames on the texture and stores it as the decoder's future output;
     * queueEvent runs the preview-size update on the GL thread, where the renderer draws.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        st.setOnFrameAvailableListener(this);
        Log.d("LYJ", "surfaceTexture:" + st);
        initVideoCodec(st);
        mGLView.queueEvent(() -> mRenderer.setPreviewSize(mPreviewWidth, mPreviewHeight));
    }

    /**
     * Restores playback only when onPause stopped it, re-checks Wi-Fi and the server link,
     * refreshes the handshake IP and, if the link is down, queues a reconnect in 2 s.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isPauseStop) {
            isPauseStop = false;
            isPlaying = true;
        }
        checkNetWork();
        if (mVideo != null) {
            mVideo.updateHandShakeIp(Util.getIpAddress(mContext));
            if (!mVideo.isServerConnect()) {
                mMsgHandler.sendEmptyMessageDelayed(RECONNECT_NETWORK, 2000);
            }
        }
        if (wifiLevelView != null) {
            wifiLevelView.onStart();
        }
    }

    /**
     * isPauseStop records that playback was running, so that onResume resumes it and does not
     * override a stop caused by the busy check.
     */
    public void onPause() {
        super.onPause();
        if (isPlaying) {
            isPlaying = false;
            isPauseStop = true;
        }
        if (wifiLevelView != null) {
            wifiLevelView.onStop();
        }
    }

    /**
     * The loading dialog is dismissed before the state is saved, so it is not kept with the saved
     * state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        dismissLoadingDialog();
        super.onSaveInstanceState(outState);
    }

    /**
     * If still playing, LibVideo is told to wait for a first frame again and its cache is cleared.
     * An active recording is finalized, and the button tag is reset to "0" so the next click
     * starts a new recording rather than stopping a null muxer. The watchdog is cancelled so no
     * reconnect fires while stopped.
     */
    protected void onStop() {
        super.onStop();
        if (isPlaying) {
            isPlaying = false;
            mVideo.setFirst(true);
            mVideo.clearCache();
        }
        if (isRecording) {
            if (mp4Muxer != null) {
                findViewById(R.id.rb_take_video).setTag("0");
                mp4Muxer.stop();
                mp4Muxer = null;
                dismissRecordingView();
            }
        }
        mMsgHandler.removeCallbacks(videoWatchDog);
    }

    /**
     * Stops the Wi-Fi timer, drops every queued handler message and runnable, and detaches the TCP
     * listener.
     */
    protected void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
        mMsgHandler.removeCallbacksAndMessages(null);
        TcpClient.getInstance().removeListener(mSocketListener);
    }

    /**
     * Back behaves like the on-screen back icon, whose click runs finishAll.
     */
    public void onBackPressed() {
        findViewById(R.id.iv_back).performClick();
    }

    /**
     * Binds views and builds the renderer. The init* helpers only look up views and fill the
     * option lists; mRenderer is created in initGLES, and the seek-bar listeners wired before it
     * reach the renderer only when they fire later.
     */
    @Override
    public void initView() {
        // 设置录制的样式
        tv_record_time = findViewById(R.id.tv_record_time);
        iv_record_state = findViewById(R.id.iv_record_state);
        root_record = findViewById(R.id.root_record);

        tg_safe_mark = findViewById(R.id.tg_safe_mark);
        tg_ratio_mark = findViewById(R.id.tg_ratio_mark);

        view_sub_line = findViewById(R.id.view_sub_line);
        initGlToggleButton();
        initFragment();
        initFocusTextView();
        initSingleColorTextView();
        initSafeMaskTextView();
        initRatioMaskTextView();
        initWifiChannelTextView();
        initSeekBar();
        initBitRateViews();
        initRecFrameViews();
        initLineChartView();
        initCameraViews();
        intFavoriteViews();
        initGLES();
        mIvBack = findViewById(R.id.iv_back);
        mRlRootView = findViewById(R.id.rl_root_view);
        root_subSetting = findViewById(R.id.root_subSetting);
        BarUtils.setNavBarVisibility(this, false);
        BarUtils.setStatusBarVisibility(this, false);

        root_settings = findViewById(R.id.root_setting);
        tv_wifi_name = findViewById(R.id.tv_wifi_name);
        tv_wifi_pwd = findViewById(R.id.tv_wifi_pwd);

        mMenuView = findViewById(R.id.group_menu);
        root_no_hdmi = findViewById(R.id.root_no_hdmi);
        wifiLevelView = findViewById(R.id.wifi_level);
        mFavView = findViewById(R.id.root_favorite);

        mBtnCameraW = findViewById(R.id.btn_camera_focus_down);
        // Holding the button resends the command on each repeat; a plain click of the same ids is
        // handled in onClick.
        mBtnCameraW.setLongClickRepeatListener(() -> {
            sendTcpCmd("CAMERA_ACTION", "ZOOM_OUT");
        });

        mBtnCameraT = findViewById(R.id.btn_camera_focus_up);
        mBtnCameraT.setLongClickRepeatListener(() -> {
            sendTcpCmd("CAMERA_ACTION", "ZOOM_IN");
        });
        tv_msg_log = findViewById(R.id.tv_msg_log);
    }

    /**
     * A checkbox's tag becomes the FavoriteBean tag in onFavoriteClick and is then looked up in
     * mFavResMap by updateFavoriteViews. Every checkbox tag must therefore be a key of this map,
     * or the int unboxing there would fail on null.
     */
    private void intFavoriteViews() {

        favorite_camera = findViewById(R.id.favorite_camera);
        favorite_grey = findViewById(R.id.favorite_grey);
        favorite_rgb = findViewById(R.id.favorite_rgb);
        favorite_focus = findViewById(R.id.favorite_focus);
        favorite_pseudo_color = findViewById(R.id.favorite_pseudo_color);
        favorite_zebra = findViewById(R.id.favorite_zebra);
        favorite_center_mask = findViewById(R.id.favorite_center_mask);
        favorite_safe_mask = findViewById(R.id.favorite_safe_mask);
        favorite_ratio_mask = findViewById(R.id.favorite_ratio_mask);
        favorite_scale = findViewById(R.id.favorite_scale);
        favorite_color_range = findViewById(R.id.favorite_color_range);
        favorite_wifi_chanel = findViewById(R.id.favorite_wifi_chanel);
        favorite_bit_rate = findViewById(R.id.favorite_bit_rate);
        favorite_frame_rate = findViewById(R.id.favorite_frame_rate);

        viewListFavorite.add(favorite_camera);
        viewListFavorite.add(favorite_grey);
        viewListFavorite.add(favorite_rgb);
        viewListFavorite.add(favorite_focus);
        viewListFavorite.add(favorite_pseudo_color);
        viewListFavorite.add(favorite_zebra);
        viewListFavorite.add(favorite_center_mask);
        viewListFavorite.add(favorite_safe_mask);
        viewListFavorite.add(favorite_ratio_mask);
        viewListFavorite.add(favorite_scale);
        viewListFavorite.add(favorite_color_range);
        viewListFavorite.add(favorite_wifi_chanel);
        viewListFavorite.add(favorite_bit_rate);
        viewListFavorite.add(favorite_frame_rate);
        // The grid-overlay checkbox has no field; it is taken straight from the layout.
        viewListFavorite.add(findViewById(R.id.favorite_sub_line));

        mFavResMap.put("1", R.drawable.icon_camera);
        mFavResMap.put("2", R.drawable.icon_grey);
        mFavResMap.put("3", R.drawable.icon_rgb);
        mFavResMap.put("4", R.drawable.icon_focus);
        mFavResMap.put("5", R.drawable.icon_pseudo_color);
        mFavResMap.put("6", R.drawable.icon_zebra);
        mFavResMap.put("7", R.drawable.icon_center_mark);
        mFavResMap.put("8", R.drawable.icon_safe);
        mFavResMap.put("9", R.drawable.icon_ratio);
        mFavResMap.put("10", R.drawable.icon_scale);
        mFavResMap.put("11", R.drawable.icon_color_range);
        mFavResMap.put("12", R.drawable.icon_wifi_channel);
        mFavResMap.put("13", R.drawable.icon_bit_rate);
        mFavResMap.put("14", R.drawable.icon_frame_rate);
        mFavResMap.put("15", R.drawable.icon_base_line);

        iv_fav_empty = findViewById(R.id.iv_fav_empty);
        iv_fav_1 = findViewById(R.id.iv_fav_1);
        iv_fav_2 = findViewById(R.id.iv_fav_2);
        iv_fav_3 = findViewById(R.id.iv_fav_3);
        iv_fav_4 = findViewById(R.id.iv_fav_4);
        iv_fav_5 = findViewById(R.id.iv_fav_5);
    }

    /**
     * List order does not matter here: updateCameraView matches the reported camera by button
     * text.
     */
    private void initCameraViews() {
        tv_camera_sony = findViewById(R.id.tv_camera_sony);
        tv_camera_nikon = findViewById(R.id.tv_camera_nikon);
        tv_camera_canon = findViewById(R.id.tv_camera_canon);
        tv_camera_panasonic = findViewById(R.id.tv_camera_panasonic);

        viewListCamera.add(tv_camera_sony);
        viewListCamera.add(tv_camera_nikon);
        viewListCamera.add(tv_camera_canon);
        viewListCamera.add(tv_camera_panasonic);

    }

    /**
     * Sets the histogram up hidden, with a left axis fixed to 0..20 and an x axis of 0..255. It
     * starts with 25 random points at x = 0, 10, ..., 240, and updateBrightnessChatView later
     * replaces the values of this same data set.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initLineChartView() {
        brightChart = findViewById(R.id.line_chart);

        GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The selected flag doubles as the zoom state: selected means scaled to 2x, and a
                // second double tap returns to 1x.
                brightChart.setSelected(!brightChart.isSelected());
                if (brightChart.isSelected()) {
                    scaleView(brightChart, 1.0f, 2.0f);
                } else {
                    scaleView(brightChart, 2.0f, 1.0f);
                }
                return false;
            }
        });

        ViewMoveHelper moveHelper = new ViewMoveHelper(brightChart);
        //先处理移动事件，再处理双击事件
        brightChart.setOnTouchListener((v, event) -> {
            moveHelper.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // Returning true claims the whole gesture, so later MOVE and UP events keep coming
            // here for the move helper.
            return true;
        });

        brightChart.setVisibility(View.GONE);
        brightChart.setBackgroundColor(0xAA000000);
        brightChart.setBorderColor(0xFFFFFFFF);
        brightChart.setGridBackgroundColor(0xFFFFFFFF);
        brightChart.setDrawBorders(true);

        brightChart.setDescription(null);
        brightChart.getAxisRight().setEnabled(false);
        brightChart.getAxisLeft().setGridColor(Color.WHITE);

        brightChart.getAxisLeft().setAxisMinimum(0);
        brightChart.getAxisLeft().setAxisMaximum(20);
        brightChart.getAxisLeft().setDrawLabels(false);
        brightChart.getAxisLeft().setDrawGridLines(true);

        brightChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        brightChart.getXAxis().setAxisMinimum(0);
        // The x range covers brightness 0..255; buckets are plotted at x = index * 10.
        brightChart.getXAxis().setAxisMaximum(255);
        brightChart.getXAxis().setGridColor(Color.WHITE);
        brightChart.getXAxis().setTextColor(Color.WHITE);
        brightChart.getXAxis().setDrawGridLines(true);
        brightChart.getXAxis().setSpaceMin(1);
        brightChart.getXAxis().setLabelCount(3, true);
        brightChart.getLegend().setEnabled(false);

        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            entries.add(new Entry(i * 10, (float) (Math.random() * 80)));
        }
        LineDataSet dataSet = new LineDataSet(entries, "brightness");
        dataSet.setDrawValues(false);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(0xFF444444);
        dataSet.setFillAlpha(0xFF);
        dataSet.setColor(0xFFFFFFFF);
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setDrawCircles(false);
        brightChart.setData(new LineData(dataSet));
    }

    /**
     * The view animates from its current scale to `to` on both axes over 200 ms.
     */
    private void scaleView(View view, float from, float to) {
        view.animate().scaleX(to).scaleY(to).setDuration(200).start();
    }

    /**
     * Builds a 26-bucket luma histogram of the off-screen frame. Each pixel's 0xRRGGBB bytes are
     * weighted 0.30/0.59/0.11, and the result is divided by 10. Example: 0xFF8040 gives 76.5 +
     * 75.52 + 7.04 = 159, bucket 15. The weights sum to 1, so an 8-bit pixel stays at most 255,
     * bucket 25, the last index. The alpha byte is masked away.
     */
    private void calcBrightness(IntBuffer intBuffer) {
        int[] array = intBuffer.array();
        // The bucket array is reused across frames, so it is zeroed before counting.
        Arrays.fill(brigthValues, 0);
        for (int i = 0; i < array.length; i++) {
            int oneRgb = array[i];
            int red = (oneRgb >> 16) & 0xFF;
            int green = (oneRgb >> 8) & 0xFF;
            int blue = (oneRgb >> 0) & 0xFF;
            int brightness = (int) (red * 0.30 + green * 0.59 + blue * 0.11);
            if (brightness > 255) {
                brightness = 255;
            }
            int index = brightness / 10;
            if (index > 25) {
                index = 25;
            }
            brigthValues[index]++;
        }
        LogUtils.e("HomeActivity =====xgh=====,calcBrightness():brigthValues.size=" + brigthValues.length + ",arrays=" + Arrays.toString(brigthValues));
        updateBrightnessChatView(brigthValues);
    }

    int brightnessChartX = 0;
    int brightnessChartY = 0;
    PointF touchStartPos = new PointF();
    PointF chartStartPos = new PointF();

    /**
     * Turns bucket i into a point at x = i * 10 with y = count * 10000 / 19000, so 26 buckets span
     * x 0..250. Example: a bucket of 38 pixels maps to 20, the top of the left axis. Existing data
     * sets get the new values in place; otherwise a set styled like initLineChartView is created.
     * postInvalidate may be called from any thread.
     */
    private void updateBrightnessChatView(int[] array) {
        if (brightChart == null) {
            return;
        }
        LogUtils.e("HomeActivity =====xgh=====,updateBrightnessChatView():array=" + Arrays.toString(array));
        List<Entry> entries = new ArrayList<>();

        for (int i = 0; i < array.length; i++) {
            entries.add(new Entry(i * 10, (array[i]) * 100.f * 100.f / 19000.f));
        }

        List<ILineDataSet> sets = brightChart.getLineData().getDataSets();
        if (sets != null && sets.size() > 0) {
            for (ILineDataSet set : sets) {
                ((LineDataSet) set).setValues(entries);
            }
        } else {
            LineDataSet dataSet = new LineDataSet(entries, "brightness");
            dataSet.setDrawValues(false);
            dataSet.setDrawFilled(true);
            dataSet.setFillColor(0xFF444444);
            dataSet.setFillAlpha(0xFF);
            dataSet.setColor(0xFFFFFFFF);
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            dataSet.setDrawCircles(false);
            brightChart.setData(new LineData(dataSet));
        }
        brightChart.postInvalidate();
    }

    boolean showBrightnessChart = true;
    /**
     * Bucket i counts pixels with brightness 10*i to 10*i+9; index 25 also takes 250..255.
     */
    int[] brigthValues = new int[26];

    /**
     * Index 0 is 60 Hz and 1 is 30 Hz, the order updateRecFrameView relies on.
     */
    private void initRecFrameViews() {
        tv_rec_frame_60 = findViewById(R.id.tv_frame_rate_60);
        tv_rec_frame_30 = findViewById(R.id.tv_frame_rate_30);

        viewListRecFrame.add(tv_rec_frame_60);
        viewListRecFrame.add(tv_rec_frame_30);
    }

    TextView tv_bit_rate_auto;
    TextView tv_bit_rate_2M;
    TextView tv_bit_rate_4M;
    TextView tv_bit_rate_6M;
    TextView tv_bit_rate_8M;

    /**
     * Order Auto, 2M, 4M, 6M, 8M is indices 0..4 in updateBitRateView.
     */
    private void initBitRateViews() {

        tv_bit_rate_auto = findViewById(R.id.tv_bit_rate_auto);
        tv_bit_rate_2M = findViewById(R.id.tv_bit_rate_2M);
        tv_bit_rate_4M = findViewById(R.id.tv_bit_rate_4M);
        tv_bit_rate_6M = findViewById(R.id.tv_bit_rate_6M);
        tv_bit_rate_8M = findViewById(R.id.tv_bit_rate_8M);

        viewListBitRate.add(tv_bit_rate_auto);
        viewListBitRate.add(tv_bit_rate_2M);
        viewListBitRate.add(tv_bit_rate_4M);
        viewListBitRate.add(tv_bit_rate_6M);
        viewListBitRate.add(tv_bit_rate_8M);
    }

    TextView tv_wifi_chanel_auto;
    TextView tv_wifi_chanel_36;
    TextView tv_wifi_chanel_40;
    TextView tv_wifi_chanel_44;
    TextView tv_wifi_chanel_48;
    TextView tv_wifi_chanel_161;

    TextView tv_wifi_chanel_165;

    /**
     * Order must match the switch in updateWifiChannelView: Auto, 36, 40, 44, 48, 149, 153, 157,
     * 161, 165 at indices 0..9.
     */
    private void initWifiChannelTextView() {
        tv_wifi_chanel_auto = findViewById(R.id.tv_wifi_chanel_auto);
        tv_wifi_chanel_36 = findViewById(R.id.tv_wifi_chanel_36);
        tv_wifi_chanel_40 = findViewById(R.id.tv_wifi_chanel_40);
        tv_wifi_chanel_44 = findViewById(R.id.tv_wifi_chanel_44);
        tv_wifi_chanel_48 = findViewById(R.id.tv_wifi_chanel_48);

        tv_wifi_chanel_149 = findViewById(R.id.tv_wifi_chanel_149);
        tv_wifi_chanel_153 = findViewById(R.id.tv_wifi_chanel_153);
        tv_wifi_chanel_157 = findViewById(R.id.tv_wifi_chanel_157);
        tv_wifi_chanel_161 = findViewById(R.id.tv_wifi_chanel_161);
        tv_wifi_chanel_165 = findViewById(R.id.tv_wifi_chanel_165);

        viewListWifiChannel.add(tv_wifi_chanel_auto);
        viewListWifiChannel.add(tv_wifi_chanel_36);
        viewListWifiChannel.add(tv_wifi_chanel_40);
        viewListWifiChannel.add(tv_wifi_chanel_44);
        viewListWifiChannel.add(tv_wifi_chanel_48);
        viewListWifiChannel.add(tv_wifi_chanel_149);
        viewListWifiChannel.add(tv_wifi_chanel_153);
        viewListWifiChannel.add(tv_wifi_chanel_157);
        viewListWifiChannel.add(tv_wifi_chanel_161);
        viewListWifiChannel.add(tv_wifi_chanel_165);
    }

    TextView tv_ratio_mark_235;
    TextView tv_ratio_mark_185;
    TextView tv_ratio_mark_16_9;
    TextView tv_ratio_mark_15_9;
    TextView tv_ratio_mark_14_9;
    TextView tv_ratio_mark_13_9;
    TextView tv_ratio_mark_4_3;

    /**
     * Order equals the renderer's ratio-mark index 0..6 set by the onClick cases and read back in
     * updateRatioMarkView.
     */
    private void initRatioMaskTextView() {
        tv_ratio_mark_235 = findViewById(R.id.tv_ratio_mark_235);
        tv_ratio_mark_185 = findViewById(R.id.tv_ratio_mark_185);
        tv_ratio_mark_16_9 = findViewById(R.id.tv_ratio_mark_16_9);
        tv_ratio_mark_15_9 = findViewById(R.id.tv_ratio_mark_15_9);
        tv_ratio_mark_14_9 = findViewById(R.id.tv_ratio_mark_14_9);
        tv_ratio_mark_13_9 = findViewById(R.id.tv_ratio_mark_13_9);
        tv_ratio_mark_4_3 = findViewById(R.id.tv_ratio_mark_4_3);
        viewListRatioMask.add(tv_ratio_mark_235);
        viewListRatioMask.add(tv_ratio_mark_185);
        viewListRatioMask.add(tv_ratio_mark_16_9);
        viewListRatioMask.add(tv_ratio_mark_15_9);
        viewListRatioMask.add(tv_ratio_mark_14_9);
        viewListRatioMask.add(tv_ratio_mark_13_9);
        viewListRatioMask.add(tv_ratio_mark_4_3);
    }

    SeekBar seek_focus_rate;
    SeekBar seek_zebra_rate;
    SeekBar seek_scale;

    /**
     * Wires the three main-panel sliders to the renderer and mirrors each value into the open
     * sub-panel. The sub-panel sliders' own listeners write only to the renderer, so the mirroring
     * does not loop.
     */
    private void initSeekBar() {
        seek_focus_rate = findViewById(R.id.seek_focus_rate);
        seek_focus_rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values above 100 are clamped, then mapped inversely to a threshold of 0.5..1.5:
                // progress 0 gives 1.5, 40 gives 1.1, 100 gives 0.5.
                progress = progress > 100 ? 100 : progress;
                mRenderer.setThreshold((100 - progress) / 100.f + 0.5f);
                updateSubFocusSeekBar(progress);
            }
        });

        seek_zebra_rate = findViewById(R.id.seek_zebra_rate);
        seek_zebra_rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same inverse mapping as the focus slider, here for zebra exposure: progress 20
                // gives 1.3.
                progress = progress > 100 ? 100 : progress;
                mRenderer.setExposure((100 - progress) / 100.f + 0.5f);
                updateSubZebraSeekBar(progress);
            }
        });

        seek_scale = findViewById(R.id.seek_scale);
        seek_scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The scale slider's progress is passed unchanged as the renderer's preview scale
                // index.
                mRenderer.setPreviewScaleIndex(progress);
                updateSubScaleSeekBar(progress);
            }
        });
    }

    TextView tv_rgb_r, tv_rgb_g, tv_rgb_b;

    /**
     * Pre-selects green, matching the singleColorIndex of 1 given to the renderer in initGLES.
     */
    private void initSingleColorTextView() {
        tv_rgb_r = findViewById(R.id.tv_rgb_r);
        tv_rgb_g = findViewById(R.id.tv_rgb_g);
        tv_rgb_b = findViewById(R.id.tv_rgb_b);
        viewListSingleColor.add(tv_rgb_r);
        viewListSingleColor.add(tv_rgb_g);
        viewListSingleColor.add(tv_rgb_b);

        updateSingleIndexColor(tv_rgb_g);

    }


    TextView tv_focus_r, tv_focus_g, tv_focus_b, tv_focus_w;

    /**
     * Pre-selects the first colour; updateFocusView later reselects from the renderer's focus
     * colour index.
     */
    private void initFocusTextView() {
        tv_focus_r = findViewById(R.id.tv_focus_r);
        tv_focus_g = findViewById(R.id.tv_focus_g);
        tv_focus_b = findViewById(R.id.tv_focus_b);
        tv_focus_w = findViewById(R.id.tv_focus_w);

        viewListFocusColor.add(tv_focus_r);
        viewListFocusColor.add(tv_focus_g);
        viewListFocusColor.add(tv_focus_b);
        viewListFocusColor.add(tv_focus_w);

        updateFocusIndexColor(tv_focus_r);
    }

    TextView tv_safe_mark_96;
    TextView tv_safe_mark_92;
    TextView tv_safe_mark_90;
    TextView tv_safe_mark_88;
    TextView tv_safe_mark_85;

    /**
     * Order 96, 92, 90, 88, 85 is the renderer's safe-mark index 0..4.
     */
    private void initSafeMaskTextView() {
        tv_safe_mark_96 = findViewById(R.id.tv_safe_mark_96);
        tv_safe_mark_92 = findViewById(R.id.tv_safe_mark_92);
        tv_safe_mark_90 = findViewById(R.id.tv_safe_mark_90);
        tv_safe_mark_88 = findViewById(R.id.tv_safe_mark_88);
        tv_safe_mark_85 = findViewById(R.id.tv_safe_mark_85);
        viewListSafeMask.add(tv_safe_mark_96);
        viewListSafeMask.add(tv_safe_mark_92);
        viewListSafeMask.add(tv_safe_mark_90);
        viewListSafeMask.add(tv_safe_mark_88);
        viewListSafeMask.add(tv_safe_mark_85);
    }

    ToggleButton tg_grey;
    ToggleButton tg_rgb;
    ToggleButton tg_focus;
    ToggleButton tg_pseudo_color;
    ToggleButton tg_zebra;
    ToggleButton tg_center_mark;

    /**
     * The five filter toggles that exclude each other: updateGlToggleState unchecks all but the
     * clicked one. The center-mark toggle is not in this list, so it can stay on with any filter.
     */
    private void initGlToggleButton() {
        tg_grey = findViewById(R.id.tg_grey);
        tg_rgb = findViewById(R.id.tg_rgb);
        tg_focus = findViewById(R.id.tg_focus);
        tg_pseudo_color = findViewById(R.id.tg_pseudo_color);
        tg_zebra = findViewById(R.id.tg_zebra);
        glToggleList.add(tg_grey);
        glToggleList.add(tg_rgb);
        glToggleList.add(tg_focus);
        glToggleList.add(tg_pseudo_color);
        glToggleList.add(tg_zebra);
    }

    /**
     * Creates the renderer once, with default overlay parameters and mMsgHandler, and hooks its
     * off-screen read-back to calcBrightness. The GL view is sized to the largest 16:9 box that
     * fits the screen and draws only on request, from onFrameAvailable. Example: a 2400x1080
     * screen is wider than 16:9, so the view is 1920x1080; a 1080x2400 screen gives 1080x607.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initGLES() {
        VideoMonitorParams params = new VideoMonitorParams();
        params.lineWidthIndex = 0;//线条的宽度
        params.ratioMarkIndex = 0;//比例 2.35：1
        params.safeMarkIndex = 0;
        params.ratioMarkIndex = 0;
        params.centerMarkIsOpen = false;//中心标记
        params.previewScaleIndex = 0;//预览缩放
        params.singleColorIndex = 1;
        params.shadowBlackAlpha = 0.5f;
        if (mRenderer == null) {
            mRenderer = new SurfaceRender(mMsgHandler, params);
        }
        // FILTER_NONE is the state every filter toggle returns to when it is unchecked.
        mRenderer.changeFilterMode(SurfaceRender.FILTER_NONE);
        mRenderer.setCompleteOffScreenHandle(intBuffer -> {
            calcBrightness(intBuffer);
        });

        mGLView = findViewById(R.id.cameraPreview_surfaceView);
        // The helper receives every touch event forwarded below and calls back with another
        // FOCUS_DOWN on a long press.
        LongClickTriggerHelper mLCTGHelper = new LongClickTriggerHelper(mGLView, 100, v -> {
            sendTcpCmd("CAMERA_ACTION", "FOCUS_DOWN");
            LogUtils.e("HomeActivity =====xgh=====,initGLES():收到长按触发......");
        });
        // Each touch-down toggles the menu and sends FOCUS_DOWN, and each release sends FOCUS_UP;
        // returning true keeps the rest of the gesture coming here.
        mGLView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                toggleMenuView();
                sendTcpCmd("CAMERA_ACTION", "FOCUS_DOWN");
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                sendTcpCmd("CAMERA_ACTION", "FOCUS_UP");
            }
            mLCTGHelper.updateMotionEvent(event);
            return true;
        });


        int width = ScreenUtils.getScreenWidth();
        int height = ScreenUtils.getScreenHeight();
        ViewGroup.LayoutParams params2 = mGLView.getLayoutParams();
        if ((double) width / height >= 16 / 9.0) {
            params2.height = height;
            params2.width = (int) ((16 / 9.0) * params2.height);
        } else {
            params2.width = width;
            params2.height = (int) (params2.width / (16 / 9.0));
        }
        mPreviewWidth = params2.width;
        mPreviewHeight = params2.height;
        mGLView.setLayoutParams(params2);
        // GLSurfaceView needs the client version before setRenderer, and the render mode only
        // after it.
        mGLView.setEGLContextClientVersion(2);
        mGLView.setRenderer(mRenderer);

        mRenderer.setGLView(mGLView);
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Asks GLSurfaceView to keep the EGL context across onPause, so textures need not be
        // rebuilt on resume when the device allows it.
        mGLView.setPreserveEGLContextOnPause(true);
        mGLView.setKeepScreenOn(true);
    }

    /**
     * Shows or hides all overlay UI together. Hiding also closes the settings panel and the
     * sub-panel and hides the system bars again; showing refreshes the favorite slots. The camera
     * control panel follows the same state.
     */
    private void toggleMenuView() {
        boolean isShow = mMenuView.getVisibility() != View.VISIBLE;
        if (isShow) {
            mMenuView.setVisibility(View.VISIBLE);
            mIvBack.setVisibility(View.VISIBLE);
            wifiLevelView.setVisibility(View.VISIBLE);
            mFavView.setVisibility(View.VISIBLE);
            updateFavoriteViews();
        } else {
            mMenuView.setVisibility(View.GONE);

            root_settings.setVisibility(View.GONE);
            mIvBack.setVisibility(View.GONE);
            wifiLevelView.setVisibility(View.GONE);
            mFavView.setVisibility(View.GONE);
            dismissCenterSubSettingView();
            BarUtils.setNavBarVisibility(this, false);
            BarUtils.setStatusBarVisibility(this, false);
        }
        updateCameraControlViewState(isShow);
    }

    /**
     * Only stores the texture; the decoder itself is built in onFrame on the first SPS.
     */
    private void initVideoCodec(SurfaceTexture st) {
        surface = st;
    }

    /**
     * Registers one listener for all device replies. A get* reply overwrites the confirmed value.
     * An onSet* reply copies the pending temp value only on success, then redraws both the panel
     * and the open sub-panel from the confirmed value. After registering, it asks for the camera
     * type at once and for the firmware version 2 s later.
     */
    public void initEvent() {
        mSocketListener = TcpClient.getInstance().addListener(new TcpMessageListener() {
            @Override
            public void onSetMuteState(boolean success) {
                // On failure the opposite of the request is shown, which is the state before the
                // click.
                updateVolMuteState(success ? tempVolMute : !tempVolMute);
            }

            @Override
            public void getMuteState(boolean mute) {
                updateVolMuteState(mute);
            }

            @Override
            public void onGetCameraType(String cameraType) {
                mCamera = cameraType;
                updateCameraView(cameraType);
                updateSubCameraView(mCamera);
            }

            @Override
            public void onSetCameraType(boolean success) {
                ToastUtils.showShort(success ? R.string.tip_set_camera_success : R.string.tip_set_camera_fail);
                if (success) {
                    mCamera = mTempCameraStr;
                }
                updateCameraView(mCamera);
                updateSubCameraView(mCamera);
            }

            @Override
            public void onGetRecFrame(String recFrame) {
                LogUtils.e("HomeActivity =====xgh=====,onGetRecFrame():recFrame=" + recFrame);
                // The device sends the bare number; "Hz" is appended to match the button labels
                // that onClick strips before sending, such as "60Hz".
                mRecFrame = recFrame + "Hz";
                updateSubRecFrameView(mRecFrame);
                updateRecFrameView(mRecFrame);
            }

            @Override
            public void onSetRecFrame(boolean success) {
                ToastUtils.showShort(success ? R.string.tip_set_rec_frame_success : R.string.tip_set_rec_frame_fail);
                if (success) {
                    mRecFrame = mTempRecFrameStr;
                }
                updateSubRecFrameView(mRecFrame);
                updateRecFrameView(mRecFrame);
            }

            @Override
            public void onGetMaxbitrate(String bitRate) {
                // "0" means automatic; other values get an "M" suffix to match the button labels,
                // so "4" becomes "4M".
                mBitRate = bitRate.equals("0") ? "Auto" : bitRate + "M";
                updateSubBitRateView(mBitRate);
                updateBitRateView(mBitRate);
                LogUtils.e("HomeActivity =====xgh=====,onGetMaxbitrate():bitRate=" + bitRate);
            }

            @Override
            public void onSetMaxbitrate(boolean success) {
                ToastUtils.showShort(success ? R.string.tip_set_bitrate_success : R.string.tip_set_bitrate_fail);
                if (success) {
                    mBitRate = mTempBitRateStr;
                }
                updateSubBitRateView(mBitRate);
                updateBitRateView(mBitRate);
            }

            @Override
            public void getWifiSSid(String ssid) {
                wifiSsid = ssid;
                tv_wifi_name.setText(wifiSsid);
                LogUtils.e("HomeActivity =====xgh=====,getWifiSSid():ssid=" + ssid);
            }

            @Override
            public void getWifiPwd(String pwd) {
                wifiPwd = pwd;
                tv_wifi_pwd.setText(pwd);
                LogUtils.e("HomeActivity =====xgh=====,getWifiPwd():pwd received");
            }

            @Override
            public void getWifiChannel(String wifiChannel) {
                // Qualified with HomeActivity.this because the parameter shadows the field.
                HomeActivity.this.wifiChannel = wifiChannel;
                updateSubWifiChannelView(wifiChannel);
                updateWifiChannelView(wifiChannel);
                updateSubCameraView(wifiChannel);
                LogUtils.e("HomeActivity =====xgh=====,getWifiChannel():channel=" + wifiChannel);
            }

            @Override
            public void onSetWifiChannel(boolean success) {
                dismissLoadingDialog();
                if (success) {
                    ToastUtils.showShort(R.string.set_wifi_channel_success);
                    // tempWifiChannel was set when the channel dialog opened; the loading dialog
                    // closes on either result.
                    wifiChannel = tempWifiChannel;
                } else {
                    ToastUtils.showShort(R.string.set_wifi_channel_fail);
                }
                updateSubWifiChannelView(wifiChannel);
                updateWifiChannelView(wifiChannel);
            }

            @Override
            public void onSetWifiSSid(boolean success) {
                dismissLoadingDialog();
                if (success) {
                    ToastUtils.showShort(R.string.set_wifi_ssid_success);
                    // The loading dialog shown by the name dialog closes on either result; on
                    // failure the field keeps the old name.
                    wifiSsid = tempWifiSsid;
                    tv_wifi_name.setText(wifiSsid);
                } else {
                    ToastUtils.showShort(R.string.set_wifi_ssid_fail);
                }
            }

            @Override
            public void onSetWifiPwd(boolean success) {
                dismissLoadingDialog();
                if (success) {
                    ToastUtils.showShort(R.string.set_wifi_pwd_success);
                    wifiPwd = tempWifiPwd;
                    tv_wifi_pwd.setText(wifiPwd);
                } else {
                    ToastUtils.showShort(R.string.set_wifi_pwd_fail);
                }
            }

            // Ends a firmware transfer started here: deletes the local archive copy, hides the
            // loading dialog and offers the success dialog. It is ignored when no update server
            // was created in this activity.
            @Override
            public void goConnect() {
                if (mServerPresenter == null) return;
                FileUtils.delete(mPath);
                dismissLoadingDialog();
                showUpgradeSuccessDialog();
            }

            @Override
            public void versionNameString(String versionName, int versionCode) {
                FIRMWARE = versionName;
                LogUtils.e("HomeActivity =====xgh=====,versionNameString():versionName=" + versionName + ",versionCode=" + versionCode);
                // The same number is sent as the version in sendUpdateFileData. SettingActivity
                // offers the update itself while it is open.
                if (versionCode < SocketConstants.VERSION_CODE && !ActivityUtils.isActivityExistsInStack(SettingActivity.class)) {
                    // Storage permission comes first because startUpdate writes the archive to
                    // external storage; a denial only shows a toast.
                    if (!PermissionUtils.isGranted(PermissionConstants.STORAGE)) {
                        PermissionUtils.permission(PermissionConstants.STORAGE)
                                .callback(new PermissionUtils.SimpleCallback() {
                                    @Override
                                    public void onGranted() {
                                        showUpgradeDialog();
                                    }

                                    @Override
                                    public void onDenied() {
                                        ToastUtils.showShort("No Permission");
                                    }
                                })
                                .request();
                    } else {
                        showUpgradeDialog();
                    }
                }

            }

            // Removes the local copy, hides the dialog and stops and clears the server, so the
            // next attempt starts from scratch.
            @Override
            public void updateFail() {
                FileUtils.delete(mPath);
                dismissLoadingDialog();
                if (mServerPresenter != null) {
                    mServerPresenter.stopServer(mContext);
                    mServerPresenter.unregister(mContext);
                    mServerPresenter = null;
                }
                ToastUtils.showLong("Update Failed, Please try again.");
            }

            // Copies the update asset to mPath, deleting any old copy, and starts a
            // ServerPresenter; it is skipped while SettingActivity is on the stack. Any failure is
            // only logged and hides the loading dialog, and the asset stream is closed in finally.
            @Override
            public void startUpdate() {
                if (ActivityUtils.isActivityExistsInStack(SettingActivity.class)) return;
                InputStream is = null;
                try {
                    is = getAssets().open(mFileName);
                    mPath = Environment.getExternalStorageDirectory().getPath() + "/cache/update.tar.gz";
                    FileUtils.delete(mPath);
                    FileUtils.createOrExistsFile(mPath);
                    // Append mode does not matter here, because the file was just deleted and
                    // recreated empty.
                    FileIOUtils.writeFileFromIS(FileUtils.getFileByPath(mPath), is, true);
                    mServerPresenter = new ServerPresenter(mContext, new OnServerChangeListener() {
                        @Override
                        public void onServerStarted(String ip) {

                        }

                        @Override
                        public void onServerStopped() {
                        }

                        @Override
                        public void onServerError(String error) {

                        }
                    });
                    mServerPresenter.startServer(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingDialog();
                } finally {
                    try {
                        if (null != is) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void getUpdateProgress(String progress) {
                try {
                    // Progress arrives as a decimal string; a non-number is caught and only
                    // logged.
                    long percent = Long.parseLong(progress);
                    LogUtils.e(String.format("progress_v: %2d", percent));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void busy() {
                ToastUtils.showShort(R.string.tip_server_busy);
            }
        });

        sendTcpCmd("GET_CAMERA_LOGO", "1");

        // Posted as a Runnable, so it bypasses the handler switch and is cleared by
        // removeCallbacksAndMessages(null).
        mMsgHandler.postDelayed(() -> {
            sendTcpCmd("GET_VERSION", "1");
        }, 2000);
    }

    /**
     * Reads its buttons fresh from root_subSetting each time because onFavBtnClick rebuilds that
     * panel; it returns when the camera layout is not inflated there. Buttons are selected by
     * exact text match.
     */
    private void updateSubCameraView(String camera) {
        Log.e(TAG, "updateSubCameraView: camera=" + camera);
        if (root_subSetting.findViewById(R.id.sub_setting_camera) == null) {
            return;
        }
        List<TextView> list = new ArrayList<>(10);
        list.add(root_subSetting.findViewById(R.id.tv_camera_sony));
        list.add(root_subSetting.findViewById(R.id.tv_camera_nikon));
        list.add(root_subSetting.findViewById(R.id.tv_camera_canon));
        list.add(root_subSetting.findViewById(R.id.tv_camera_panasonic));
        for (TextView textView : list) {
            if (textView.getText().equals(camera)) {
                textView.setSelected(true);
            } else {
                textView.setSelected(false);
            }
        }
    }

    /**
     * Matches by label text, so a reported value equal to no label leaves every button deselected.
     */
    private void updateCameraView(String camera) {
        for (TextView textView : viewListCamera) {
            if (textView.getText().equals(camera)) {
                textView.setSelected(true);
            } else {
                textView.setSelected(false);
            }
        }
    }

    /**
     * Clears every entry, then selects by channel string; an unlisted value such as "52" leaves
     * none selected, and a null channel would throw in the string switch.
     */
    private void updateWifiChannelView(String channel) {
        for (TextView textView : viewListWifiChannel) {
            textView.setSelected(false);
        }
        switch (channel) {
            case "Auto":
                viewListWifiChannel.get(0).setSelected(true);
                break;
            case "36":
                viewListWifiChannel.get(1).setSelected(true);
                break;
            case "40":
                viewListWifiChannel.get(2).setSelected(true);
                break;
            case "44":
                viewListWifiChannel.get(3).setSelected(true);
                break;
            case "48":
                viewListWifiChannel.get(4).setSelected(true);
                break;
            case "149":
                viewListWifiChannel.get(5).setSelected(true);
                break;
            case "153":
                viewListWifiChannel.get(6).setSelected(true);
                break;
            case "157":
                viewListWifiChannel.get(7).setSelected(true);
                break;
            case "161":
                viewListWifiChannel.get(8).setSelected(true);
                break;
            case "165":
                viewListWifiChannel.get(9).setSelected(true);
                break;
        }
    }

    /**
     * Same selection as updateWifiChannelView, applied to the sub-panel copy when the Wi-Fi
     * channel layout is inflated.
     */
    private void updateSubWifiChannelView(String channel) {
        if (root_subSetting.findViewById(R.id.sub_setting_wifi_channel) == null) {
            return;
        }
        List<TextView> list = new ArrayList<>(10);
        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_auto));
        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_36));
        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_40));
        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_44));
        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_48));

        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_149));
        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_153));
        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_157));
        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_161));
        list.add(root_subSetting.findViewById(R.id.tv_wifi_chanel_165));
        for (TextView textView : list) {
            textView.setSelected(false);
        }
        switch (channel) {
            case "Auto":
                list.get(0).setSelected(true);
                break;
            case "36":
                list.get(1).setSelected(true);
                break;
            case "40":
                list.get(2).setSelected(true);
                break;
            case "44":
                list.get(3).setSelected(true);
                break;
            case "48":
                list.get(4).setSelected(true);
                break;
            case "149":
                list.get(5).setSelected(true);
                break;
            case "153":
                list.get(6).setSelected(true);
                break;
            case "157":
                list.get(7).setSelected(true);
                break;
            case "161":
                list.get(8).setSelected(true);
                break;
            case "165":
                list.get(9).setSelected(true);
                break;
        }
    }

    /**
     * Same as updateRecFrameView for the sub-panel; unlike the other sub-panel updaters it skips
     * buttons that are not found.
     */
    private void updateSubRecFrameView(String recFrame) {
        if (root_subSetting.findViewById(R.id.sub_frame_rate) == null) {
            return;
        }
        List<TextView> list = new ArrayList<>(10);
        list.add(root_subSetting.findViewById(R.id.tv_frame_rate_60));
        list.add(root_subSetting.findViewById(R.id.tv_frame_rate_30));
        for (TextView textView : list) {
            if (textView == null) {
                continue;
            }
            textView.setSelected(false);
        }
        TextView tv = null;
        switch (recFrame) {
            case "60Hz":
                tv = list.get(0);
                break;
            case "30Hz":
                tv = list.get(1);
                break;
        }
        if (tv != null) {
            tv.setSelected(true);
        }
    }

    /**
     * Expects the "Hz" form produced in onGetRecFrame or taken from a label; any other string
     * leaves both buttons deselected.
     */
    private void updateRecFrameView(String recFrame) {
        for (TextView textView : viewListRecFrame) {
            textView.setSelected(false);
        }
        switch (recFrame) {
            case "60Hz":
                viewListRecFrame.get(0).setSelected(true);
                break;
            case "30Hz":
                viewListRecFrame.get(1).setSelected(true);
                break;
        }
    }

    /**
     * Accepts only the labels with "M" and "Auto"; updateBitRateView also accepts the bare
     * numbers.
     */
    private void updateSubBitRateView(String bitrate) {
        if (root_subSetting.findViewById(R.id.sub_bit_rate) == null) {
            return;
        }
        LogUtils.e("HomeActivity =====xgh=====,updateSubBitRateView():bitRate=" + bitrate);
        List<TextView> list = new ArrayList<>(10);
        list.add(root_subSetting.findViewById(R.id.tv_bit_rate_auto));
        list.add(root_subSetting.findViewById(R.id.tv_bit_rate_2M));
        list.add(root_subSetting.findViewById(R.id.tv_bit_rate_4M));
        list.add(root_subSetting.findViewById(R.id.tv_bit_rate_6M));
        list.add(root_subSetting.findViewById(R.id.tv_bit_rate_8M));
        for (TextView textView : list) {
            textView.setSelected(false);
        }
        switch (bitrate) {
            case "Auto":
                list.get(0).setSelected(true);
                break;


            case "2M":
                list.get(1).setSelected(true);
                break;

            case "4M":
                list.get(2).setSelected(true);
                break;

            case "6M":
                list.get(3).setSelected(true);
                break;
            case "8M":
                list.get(4).setSelected(true);
                break;

        }
    }

    /**
     * Both "4" and "4M" select the same button, so callers may pass either the raw or the labelled
     * value.
     */
    private void updateBitRateView(String bitrate) {
        for (TextView textView : viewListBitRate) {
            textView.setSelected(false);
        }
        switch (bitrate) {
            case "Auto":
                viewListBitRate.get(0).setSelected(true);
                break;

            case "2":
            case "2M":
                viewListBitRate.get(1).setSelected(true);
                break;

            case "4":
            case "4M":
                viewListBitRate.get(2).setSelected(true);
                break;

            case "6":
            case "6M":
                viewListBitRate.get(3).setSelected(true);
                break;
            case "8":
            case "8M":
                viewListBitRate.get(4).setSelected(true);
                break;

        }
    }

    /**
     * Filter toggles reflect the mode read back from the renderer, not the clicked state, so the
     * panel and the sub-panel agree after a click on either.
     */
    private void updateSubGreyView() {
        if (root_subSetting.findViewById(R.id.sub_setting_grey) == null) {
            return;
        }
        ToggleButton tg_grey = root_subSetting.findViewById(R.id.tg_grey);
        tg_grey.setChecked(mRenderer.getNewFilter() == SurfaceRender.FILTER_GREY);
    }

    private void updateGreyView() {
        ToggleButton tg_grey = root_settings.findViewById(R.id.tg_grey);
        tg_grey.setChecked(mRenderer.getNewFilter() == SurfaceRender.FILTER_GREY);
    }

    /**
     * Rebuilds the sub-panel single-colour block from the renderer: the toggle is checked in
     * single-colour mode, and the choice matching getSingleColorIndex (0 R, 1 G, 2 B) is selected.
     */
    private void updateSubRGBView() {
        if (root_subSetting.findViewById(R.id.sub_setting_rgb) == null) {
            return;
        }
        ToggleButton tg_rgb = root_subSetting.findViewById(R.id.tg_rgb);
        if (mRenderer.getNewFilter() == SurfaceRender.FILTER_SINGLE_COLOR) {
            tg_rgb.setChecked(true);
        } else {
            tg_rgb.setChecked(false);
        }
        List<TextView> list = new ArrayList<>();
        list.add(root_subSetting.findViewById(R.id.tv_rgb_r));
        list.add(root_subSetting.findViewById(R.id.tv_rgb_g));
        list.add(root_subSetting.findViewById(R.id.tv_rgb_b));
        for (TextView textView : list) {
            textView.setSelected(false);
            // The colour choices are enabled only while single-colour mode is active, which
            // matches onClick ignoring them in any other mode.
            if (mRenderer.getNewFilter() == SurfaceRender.FILTER_SINGLE_COLOR) {
                textView.setEnabled(true);
            } else {
                textView.setEnabled(false);
            }
        }

        switch (mRenderer.getSingleColorIndex()) {
            case 0:
                list.get(0).setSelected(true);
                break;
            case 1:
                list.get(1).setSelected(true);
                break;
            case 2:
                list.get(2).setSelected(true);
                break;
        }
    }

    /**
     * Main-panel version of the single-colour block; it changes only the selection, not the
     * enabled state.
     */
    private void updateRGBView() {
        ToggleButton tg_rgb = root_settings.findViewById(R.id.tg_rgb);
        tg_rgb.setChecked(mRenderer.getNewFilter() == SurfaceRender.FILTER_SINGLE_COLOR);
        for (TextView textView : viewListSingleColor) {
            textView.setSelected(false);
        }
        switch (mRenderer.getSingleColorIndex()) {
            case 0:
                viewListSingleColor.get(0).setSelected(true);
                break;
            case 1:
                viewListSingleColor.get(1).setSelected(true);
                break;
            case 2:
                viewListSingleColor.get(2).setSelected(true);
                break;
        }
    }

    /**
     * Rebuilds the sub-panel focus block, enabling the colour choices only in focus mode. It also
     * installs the sub slider's listener and sets its progress with the inverse mapping 100 - (t -
     * 0.5) * 100, so t = 1.1 gives 40; the listener then writes back the threshold that progress
     * maps to.
     */
    private void updateSubFocusView() {
        if (root_subSetting.findViewById(R.id.sub_setting_focus) == null) {
            return;
        }

        ToggleButton tg_focus = root_subSetting.findViewById(R.id.tg_focus);
        tg_focus.setChecked(mRenderer.getNewFilter() == SurfaceRender.FILTER_FOCUS);

        List<TextView> list = new ArrayList<>(4);
        list.add(root_subSetting.findViewById(R.id.tv_focus_r));
        list.add(root_subSetting.findViewById(R.id.tv_focus_g));
        list.add(root_subSetting.findViewById(R.id.tv_focus_b));
        list.add(root_subSetting.findViewById(R.id.tv_focus_w));
        for (TextView textView : list) {
            textView.setSelected(false);
            if (mRenderer.getNewFilter() == SurfaceRender.FILTER_FOCUS) {
                textView.setEnabled(true);
            } else {
                textView.setEnabled(false);
            }
        }

        switch (mRenderer.getFocusColorIndex()) {
            case 0:
                list.get(0).setSelected(true);
                break;
            case 1:
                list.get(1).setSelected(true);
                break;
            case 2:
                list.get(2).setSelected(true);
                break;
            case 3:
                list.get(3).setSelected(true);
                break;
        }

        SeekBar seek_focus_rate = root_subSetting.findViewById(R.id.seek_focus_rate);
        seek_focus_rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = progress > 100 ? 100 : progress;
                mRenderer.setThreshold((100 - progress) / 100.f + 0.5f);
            }
        });
        seek_focus_rate.setProgress(100 - (int) ((mRenderer.getThreshold() - 0.5f) * 100));
    }

    /**
     * Called from the main slider's listener to mirror its value; the sub slider's own listener
     * then sets the same threshold.
     */
    private void updateSubFocusSeekBar(int prog) {
        if (root_subSetting.findViewById(R.id.sub_setting_focus) == null) {
            return;
        }
        SeekBar seek_focus_rate = root_subSetting.findViewById(R.id.seek_focus_rate);
        seek_focus_rate.setProgress(prog);
    }

    /**
     * Setting seek_focus_rate fires its listener from initSeekBar, which sets the threshold again
     * and mirrors the value to the sub-panel.
     */
    private void updateFocusView() {
        boolean show = mRenderer.getNewFilter() == SurfaceRender.FILTER_FOCUS;
        ToggleButton tg_focus = root_settings.findViewById(R.id.tg_focus);
        tg_focus.setChecked(show);
        for (TextView textView : viewListFocusColor) {
            textView.setSelected(false);
        }

        switch (mRenderer.getFocusColorIndex()) {
            case 0:
                viewListFocusColor.get(0).setSelected(true);
                break;
            case 1:
                viewListFocusColor.get(1).setSelected(true);
                break;
            case 2:
                viewListFocusColor.get(2).setSelected(true);
                break;
            case 3:
                viewListFocusColor.get(3).setSelected(true);
                break;
        }
        seek_focus_rate.setProgress(100 - (int) ((mRenderer.getThreshold() - 0.5f) * 100));
    }


    /**
     * Checked only while the renderer is in pseudo-colour mode.
     */
    private void updateSubPseudoColorView() {
        if (root_subSetting.findViewById(R.id.sub_setting_pseudo_color) == null) {
            return;
        }
        ToggleButton tg_pseudo_color = root_subSetting.findViewById(R.id.tg_pseudo_color);
        tg_pseudo_color.setChecked(mRenderer.getNewFilter() == SurfaceRender.FILTER_PSEUDO_COLOR);

    }

    private void updatePseudoColorView() {
        ToggleButton tg_pseudo_color = root_settings.findViewById(R.id.tg_pseudo_color);
        tg_pseudo_color.setChecked(mRenderer.getNewFilter() == SurfaceRender.FILTER_PSEUDO_COLOR);
    }

    /**
     * Installs the sub zebra slider's listener, then sets its progress from the exposure with the
     * same inverse mapping as focus: 1.3 gives 20.
     */
    private void updateSubZebraView() {
        if (root_subSetting.findViewById(R.id.sub_setting_zebra) == null) {
            return;
        }
        ToggleButton tg_zebra = root_subSetting.findViewById(R.id.tg_zebra);
        tg_zebra.setChecked(mRenderer.getNewFilter() == SurfaceRender.FILTER_ZEBRA);

        View view = root_subSetting;
        SeekBar seek_zebra_rate = view.findViewById(R.id.seek_zebra_rate);
        seek_zebra_rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = progress > 100 ? 100 : progress;
                mRenderer.setExposure((100 - progress) / 100.f + 0.5f);
            }
        });
        seek_zebra_rate.setProgress(100 - (int) ((mRenderer.getExposure() - 0.5f) * 100));
    }

    /**
     * Mirrors the main slider into the open zebra sub-panel, if any.
     */
    private void updateSubZebraSeekBar(int prog) {
        if (root_subSetting.findViewById(R.id.sub_setting_zebra) == null) {
            return;
        }
        SeekBar seek_zebra_rate = root_subSetting.findViewById(R.id.seek_zebra_rate);
        seek_zebra_rate.setProgress(prog);
    }

    /**
     * Setting the main slider's progress fires its initSeekBar listener, which rewrites the
     * exposure and mirrors to the sub-panel.
     */
    private void updateZebraView() {
        ToggleButton tg_zebra = root_settings.findViewById(R.id.tg_zebra);
        tg_zebra.setChecked(mRenderer.getNewFilter() == SurfaceRender.FILTER_ZEBRA);
        seek_zebra_rate.setProgress(100 - (int) ((mRenderer.getExposure() - 0.5f) * 100));
    }

    /**
     * The center mark is a separate flag in the renderer, independent of the filter mode.
     */
    private void updateSubCenterMarkView() {
        if (root_subSetting.findViewById(R.id.sub_setting_center_mark) == null) {
            return;
        }
        ToggleButton tg_center_mark = root_subSetting.findViewById(R.id.tg_center_mark);
        tg_center_mark.setChecked(mRenderer.isNeedDrawCross());
    }

    private void updateCenterMarkView() {
        ToggleButton tg_center_mark = root_settings.findViewById(R.id.tg_center_mark);
        tg_center_mark.setChecked(mRenderer.isNeedDrawCross());
    }

    /**
     * Renderer index 0..4 maps to the 96, 92, 90, 88 and 85 buttons; any other index leaves all
     * deselected.
     */
    private void updateSubSafeMaskView() {
        if (root_subSetting.findViewById(R.id.sub_setting_safe_mark) == null) {
            return;
        }
        ToggleButton tg_safe_mark = root_subSetting.findViewById(R.id.tg_safe_mark);
        tg_safe_mark.setChecked(mRenderer.isNeedDrawSafeRect());

        List<TextView> list = new ArrayList<>(10);
        list.add(root_subSetting.findViewById(R.id.tv_safe_mark_96));
        list.add(root_subSetting.findViewById(R.id.tv_safe_mark_92));
        list.add(root_subSetting.findViewById(R.id.tv_safe_mark_90));
        list.add(root_subSetting.findViewById(R.id.tv_safe_mark_88));
        list.add(root_subSetting.findViewById(R.id.tv_safe_mark_85));
        for (TextView textView : list) {
            textView.setSelected(false);
        }
        switch (mRenderer.getSafeMarkIndex()) {
            case 0:
                list.get(0).setSelected(true);
                break;
            case 1:
                list.get(1).setSelected(true);
                break;
            case 2:
                list.get(2).setSelected(true);
                break;
            case 3:
                list.get(3).setSelected(true);
                break;
            case 4:
                list.get(4).setSelected(true);
                break;
        }
    }

    /**
     * Main-panel version; its toggle state gates the safe-mark choices in onClick.
     */
    private void updateSafeMaskView() {
        ToggleButton tg_safe_mark = root_settings.findViewById(R.id.tg_safe_mark);
        tg_safe_mark.setChecked(mRenderer.isNeedDrawSafeRect());
        for (TextView textView : viewListSafeMask) {
            textView.setSelected(false);
        }
        int index = mRenderer.getSafeMarkIndex();
        LogUtils.e("HomeActivity =====xgh=====,updateSafeMaskView():index=" + index);
        switch (index) {
            case 0:
                viewListSafeMask.get(0).setSelected(true);
                break;
            case 1:
                viewListSafeMask.get(1).setSelected(true);
                break;
            case 2:
                viewListSafeMask.get(2).setSelected(true);
                break;
            case 3:
                viewListSafeMask.get(3).setSelected(true);
                break;
            case 4:
                viewListSafeMask.get(4).setSelected(true);
                break;
        }
    }

    /**
     * Renderer index 0..6 maps to the ratio buttons in initRatioMaskTextView order.
     */
    private void updateSubRatioMarkView() {
        if (root_subSetting.findViewById(R.id.sub_setting_ratio_mark) == null) {
            return;
        }
        ToggleButton tg_ratio_mark = root_subSetting.findViewById(R.id.tg_ratio_mark);
        tg_ratio_mark.setChecked(mRenderer.isNeedDrawShadow());

        List<TextView> list = new ArrayList<>(10);
        list.add(root_subSetting.findViewById(R.id.tv_ratio_mark_235));
        list.add(root_subSetting.findViewById(R.id.tv_ratio_mark_185));
        list.add(root_subSetting.findViewById(R.id.tv_ratio_mark_16_9));
        list.add(root_subSetting.findViewById(R.id.tv_ratio_mark_15_9));
        list.add(root_subSetting.findViewById(R.id.tv_ratio_mark_14_9));
        list.add(root_subSetting.findViewById(R.id.tv_ratio_mark_13_9));
        list.add(root_subSetting.findViewById(R.id.tv_ratio_mark_4_3));
        for (TextView textView : list) {
            textView.setSelected(false);
        }
        switch (mRenderer.getRatioMarkIndex()) {
            case 0:
                list.get(0).setSelected(true);
                break;
            case 1:
                list.get(1).setSelected(true);
                break;
            case 2:
                list.get(2).setSelected(true);
                break;
            case 3:
                list.get(3).setSelected(true);
                break;
            case 4:
                list.get(4).setSelected(true);
                break;
            case 5:
                list.get(5).setSelected(true);
                break;
            case 6:
                list.get(6).setSelected(true);
                break;
        }
    }

    /**
     * Main-panel version; its toggle state gates the ratio choices in onClick.
     */
    private void updateRatioMarkView() {
        ToggleButton tg_ratio_mark = root_settings.findViewById(R.id.tg_ratio_mark);
        tg_ratio_mark.setChecked(mRenderer.isNeedDrawShadow());
        for (TextView textView : viewListRatioMask) {
            textView.setSelected(false);
        }
        switch (mRenderer.getRatioMarkIndex()) {
            case 0:
                viewListRatioMask.get(0).setSelected(true);
                break;
            case 1:
                viewListRatioMask.get(1).setSelected(true);
                break;
            case 2:
                viewListRatioMask.get(2).setSelected(true);
                break;
            case 3:
                viewListRatioMask.get(3).setSelected(true);
                break;
            case 4:
                viewListRatioMask.get(4).setSelected(true);
                break;
            case 5:
                viewListRatioMask.get(5).setSelected(true);
                break;
            case 6:
                viewListRatioMask.get(6).setSelected(true);
                break;
        }
    }

    /**
     * Progress is set before the listener is installed, so this initial sync does not write back
     * to the freshly inflated slider's renderer value.
     */
    private void updateSubScaleView() {
        if (root_subSetting.findViewById(R.id.sub_setting_scale) == null) {
            return;
        }
        SeekBar seek_scale = root_subSetting.findViewById(R.id.seek_scale);
        seek_scale.setProgress(mRenderer.getPreviewScaleIndex());
        seek_scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mRenderer.setPreviewScaleIndex(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Setting progress here fires the main slider's listener, which writes the same index back and
     * mirrors it to the sub-panel.
     */
    private void updateScaleView() {
        SeekBar seek_scale = root_settings.findViewById(R.id.seek_scale);
        seek_scale.setProgress(mRenderer.getPreviewScaleIndex());
    }

    private void updateSubScaleSeekBar(int i) {
        if (root_subSetting.findViewById(R.id.sub_setting_scale) == null) {
            return;
        }
        SeekBar seek_scale = root_subSetting.findViewById(R.id.seek_scale);
        seek_scale.setProgress(i);
    }

    /**
     * isOpenRange true checks the full-range button, false the rb_color_cideo button.
     */
    private void updateSubColorRangeView() {
        if (root_subSetting.findViewById(R.id.sub_setting_color_range) == null) {
            return;
        }
        boolean range = mRenderer.isOpenRange();
        RadioGroup radioGroup = root_subSetting.findViewById(R.id.rg_color_range);
        radioGroup.check(range ? R.id.rb_color_full : R.id.rb_color_cideo);
    }

    private void updateColorRangeView() {
        boolean range = mRenderer.isOpenRange();
        RadioGroup radioGroup = root_settings.findViewById(R.id.rg_color_range);
        radioGroup.check(range ? R.id.rb_color_full : R.id.rb_color_cideo);
    }

    /**
     * Last inflated volume popup; mute replies update its icon and are dropped before the first
     * popup exists.
     */
    private View volBar;

    private void updateVolMuteState(boolean mute) {
        if (volBar == null) {
            return;
        }
        ImageView ivMute = volBar.findViewById(R.id.iv_mute);
        ivMute.setSelected(mute);
    }

    /**
     * Runs on the IO pool from showUpgradeDialog. It reads the update asset once through a
     * DigestInputStream only to get its MD5, then sends FW_UPDATE with the archive name, size,
     * version code, hex MD5 and a URL built from this phone's Wi-Fi IP. The loading dialog stays
     * up until goConnect, updateFail or an exception here closes it.
     */
    private void sendUpdateFileData() {
        InputStream is = null;
        try {
            showLoadingDialog();
            is = getAssets().open(mFileName);
            mFileLength = is.available();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            DigestInputStream dis = new DigestInputStream(is, digest);
            int len;
            byte[] b = new byte[256 * 1024];
            // The loop body is empty because reading alone is enough for the digest to see every
            // byte.
            while ((len = dis.read(b)) > 0) {

            }
            dis.close();
            is.close();
            is = null;

            byte[] digestArray = dis.getMessageDigest().digest();

            // The digest bytes are sent as a hex string.
            String md5 = ConvertUtils.bytes2HexString(digestArray);
            sendTcpCmd("FW_UPDATE", GsonUtils.toJson(new UpdateBean("update.tar.gz", mFileLength, SocketConstants.VERSION_CODE, md5, 1, "http://" + NetworkUtils.getIpAddressByWifi() + ":8200/file")));
        } catch (IOException e) {
            e.printStackTrace();
            dismissLoadingDialog();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            dismissLoadingDialog();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing or empty preference gives an empty list; otherwise the stored JSON array is parsed
     * with fastjson, and parse errors are not caught here.
     */
    private List<FavoriteBean> readFavoriteListFromJson() {
        List<FavoriteBean> tempList = new ArrayList<>();
        String json = SPUtils.getInstance().getString(KEY_FAVORITE);
        if (!TextUtils.isEmpty(json)) {
            tempList.addAll(JSONArray.parseArray(json, FavoriteBean.class));
        }
        Log.e(TAG, "readFavoriteListFromJson: tempList=" + tempList);
        return tempList;
    }

    private void initWifiChannelStrMap() {

    }

    /**
     * Uses root_no_hdmi and the renderer, so it must run after initView. Besides favorites, time
     * format and system services, it wires LibVideo's listener, the entry point of the media path.
     * It then schedules the busy check, shows the no-HDMI notice if needed and starts the 1 s
     * Wi-Fi signal timer.
     */
    @Override
    public void loadData() {
        mFavoriteList = readFavoriteListFromJson();
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //设置状态栏字体为亮色
        BarUtils.setStatusBarLightMode(this, false);
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mVideo = LibVideo.getInstance();
        mVideo.setListener(new LibVideo.VideoListener() {
            @Override
            public void getVideoData(byte[] videoBuffer, int videoSize, int type) {
                // Every video packet pushes the watchdog 2 s further, even while playback is
                // paused.
                resetVideoWatchDog();
                if (isPlaying) {
                    onFrame(videoBuffer, videoSize, type);
                }
                mVideo.getReceiveVideoWidth();
                mVideo.getReceiveVideoHeight();
            }

            @Override
            public void getVoiceData(final byte[] voiceBuffer) {
                lastRevVoiceTime = System.currentTimeMillis();
                // The first packet records the rate. A later change stops and drops the player so
                // the block below rebuilds it at the new rate: 48000 followed by 44100 recreates
                // the player at 44100.
                if (mRateInHz <= 0) {
                    mRateInHz = mVideo.getAudioRate();
                } else if (mRateInHz != mVideo.getAudioRate() && mAudioPlayer != null) {
                    mRateInHz = mVideo.getAudioRate();
                    mAudioPlayer.stop();
                    mAudioPlayer = null;
                }

                if (mAudioPlayer == null) {
                    initVoice(mVideo.getAudioRate());
                    LogUtils.e("AudioRate: " + mVideo.getAudioRate());
                }

                // Speaker output waits until onFrame has seen a key frame (isPlayingSound) and
                // pauses with isPlaying.
                if (isPlaying && isPlayingSound) {
                    saveVoiceData(voiceBuffer);
                }

                // A recording takes PCM whether or not playback is paused.
                if (mp4Muxer != null) {
                    mp4Muxer.addMuxerPcmData(voiceBuffer);
                }
            }

            @Override
            public void hdmiIn() {
                root_no_hdmi.setVisibility(View.GONE);
            }

            @Override
            public void hdmiOut() {
                root_no_hdmi.setVisibility(View.VISIBLE);
            }
        });

        // If five or more devices are connected 2 s after start, a notice that cannot be dismissed
        // by tapping outside is shown, and packets stop reaching the decoder.
        mMsgHandler.postDelayed(() -> {
            if (mVideo.getConnectDeviceCount() >= 5) {
                showBusyDialog();
                isPlaying = false;
            }
        }, 2000);

        if (!mVideo.isHDMIConnect()) {
            root_no_hdmi.setVisibility(View.VISIBLE);
        }

        initWifiChannelStrMap();
        initDeviceUpgrade();
        // The first signal reading comes after 1 s, then one each second until onDestroy cancels
        // the timer.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(taskReadWifiSignalLevel, 1000, 1000);
    }

    /**
     * Builds the decoder from LibVideo's current received size and the SPS/PPS parsed from the
     * first SPS packet; a null header returns without building one.
     */
    private void initVideoDecoder(H264Header header) {
        if (header == null) {
            return;
        }
        mVideoDecode = new MediaCodecUtil(mVideo.getReceiveVideoWidth(), mVideo.getReceiveVideoHeight(), header.sps, header.pps, new MediaCodecUtil.OnDecoderCallback() {

            @Override
            public void onFrame(byte[] buf, int offset, int length) {

            }

        });
    }

    /**
     * Runs on the Timer thread each second: reads the RSSI, passes it to wifiLevelView and posts
     * the numeric text to the UI thread.
     */
    TimerTask taskReadWifiSignalLevel = new TimerTask() {
        @Override
        public void run() {
            int wifiLevel = getWifiLevel();
            wifiLevelView.setLevel(wifiLevel);
            runOnUiThread(() -> {
                TextView tvLevel = findViewById(R.id.tv_wifi_level);
                tvLevel.setText("" + wifiLevel);
            });
        }
    };
    private Timer mTimer;

    /**
     * Returns the RSSI in dBm, a negative number, while Wi-Fi is connected, and 0 otherwise.
     */
    private int getWifiLevel() {
        return NetworkUtils.isWifiConnected() ? wifiManager.getConnectionInfo().getRssi() : 0;
    }

    /**
     * Remove-then-post keeps exactly one watchdog pending, so it fires only after 2 s without
     * video.
     */
    private void resetVideoWatchDog() {
        mMsgHandler.removeCallbacks(videoWatchDog);
        mMsgHandler.postDelayed(videoWatchDog, 2000);
    }

    private void initDeviceUpgrade() {

        mPath = Environment.getExternalStorageDirectory().getPath() + "/cache/update.tar.gz";
    }

    /**
     * Adds the keep-screen-on flag as a side effect before returning the layout.
     */
    public int getLayoutId() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return R.layout.activity_home;
    }

    /**
     * Central click dispatcher keyed by view id; the sub-panel layouts reuse the main panel's ids,
     * so a click from either copy routed here takes the same case. Filter toggles uncheck their
     * siblings, set the renderer mode and redraw both copies. Device settings only send a command
     * and change the UI when the reply arrives in initEvent.
     */
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            case R.id.btn_about:
                startActivity(new Intent(mContext, AboutActivity.class));
                break;
            case R.id.btn_test_upgrade:
                sendTcpCmd("GET_VERSION", "1");
                break;
            case R.id.btn_device_setting:
                startActivity(new Intent(mContext, SettingActivity.class));
                break;

            case R.id.iv_back:
                finishAll();
                break;
            case R.id.rb_voice:
                handVolClick();
                break;
            case R.id.tv_wifi_chanel_auto:
            case R.id.tv_wifi_chanel_36:
            case R.id.tv_wifi_chanel_40:
            case R.id.tv_wifi_chanel_44:
            case R.id.tv_wifi_chanel_48:
            case R.id.tv_wifi_chanel_149:
            case R.id.tv_wifi_chanel_153:
            case R.id.tv_wifi_chanel_157:
            case R.id.tv_wifi_chanel_161:
            case R.id.tv_wifi_chanel_165:
                // The label text is passed to the confirm dialog, which sends it as the channel or
                // "0" for the auto label.
                showChangeWifiChannelDialog(((TextView) v).getText().toString());
                break;
            case R.id.tv_wifi_pwd:
                showEditPasswordDialog();
                break;
            case R.id.tv_wifi_name:
                showEditWifiNameDialog();
                break;
            case R.id.btn_camera_take_video:
            case R.id.btn_camera_take_pic:
            case R.id.btn_camera_focus_down:
            case R.id.btn_camera_focus_up:
                String param = "";
                if (v.getId() == R.id.btn_camera_take_pic) {
                    param = "PHOTO";
                } else if (v.getId() == R.id.btn_camera_take_video) {
                    // The record button's selected look flips locally on each click without
                    // waiting for a device reply.
                    v.setSelected(!v.isSelected());
                    param = "RECORD";
                } else if (v.getId() == R.id.btn_camera_focus_up) {
                    param = "ZOOM_IN";
                } else if (v.getId() == R.id.btn_camera_focus_down) {
                    param = "ZOOM_OUT";
                }
                sendTcpCmd("CAMERA_ACTION", param);
                break;
            case R.id.btn_camera_preview:
                sendTcpCmd("CAMERA_PREVIEW", "");
                break;
            case R.id.rb_bright:
                handBrightnessButtonClick((ImageView) v);
                break;
            // rb_color_cideo turns the renderer's range flag off and rb_color_full turns it on;
            // both panel copies are then redrawn.
            case R.id.rb_color_cideo:
                mRenderer.setOpenRange(false);
                updateColorRangeView();
                updateSubColorRangeView();
                break;
            case R.id.rb_color_full:
                mRenderer.setOpenRange(true);
                updateColorRangeView();
                updateSubColorRangeView();
                break;
            case R.id.rb_setting:
                handSettingButtonClick();
                break;
            case R.id.rb_take_video:
                handVideoButtonClick(v);
                break;
            case R.id.rb_file:
                handFileButtonClick();
                break;
            case R.id.rb_line:
                showSubLineViewDialog();
                break;
            case R.id.rb_take_pic:
                // A photo needs a picture, so it is skipped while the no-HDMI notice is shown.
                if (root_no_hdmi.getVisibility() == View.VISIBLE) {
                    return;
                }
                takePhoto();
                break;
            case R.id.rb_lut: {
                ImageView iv = (ImageView) v;
                // Selecting opens the picker, and the LUT is turned on only by
                // MSG_LOAD_LUT_SUCCESS; deselecting turns it off at once.
                iv.setSelected(!iv.isSelected());
                if (iv.isSelected()) {
                    goSelectLutActivity();
                } else {
                    openLut(false);
                }
            }
            break;

            case R.id.tg_center_mark:
                ToggleButton toggle_center_mark = (ToggleButton) v;
                if (toggle_center_mark.isChecked()) {
                    mRenderer.setNeedDrawCross(true);
                } else {
                    mRenderer.setNeedDrawCross(false);
                }
                updateSubCenterMarkView();
                updateCenterMarkView();
                break;

            case R.id.tv_focus_r:
                // Colour choices are ignored unless focus mode is active; indices 0 to 3 are R, G,
                // B and W.
                if (mRenderer.getNewFilter() != SurfaceRender.FILTER_FOCUS) {
                    break;
                }
                updateFocusIndexColor(v);
                mRenderer.setFocusColorIndex(0);
                updateSubFocusView();
                updateFocusView();
                break;
            case R.id.tv_focus_g:
                if (mRenderer.getNewFilter() != SurfaceRender.FILTER_FOCUS) {
                    break;
                }
                updateFocusIndexColor(v);
                mRenderer.setFocusColorIndex(1);
                updateSubFocusView();
                updateFocusView();
                break;
            case R.id.tv_focus_b:
                if (mRenderer.getNewFilter() != SurfaceRender.FILTER_FOCUS) {
                    break;
                }
                updateFocusIndexColor(v);
                mRenderer.setFocusColorIndex(2);
                updateSubFocusView();
                updateFocusView();
                break;
            case R.id.tv_focus_w:
                if (mRenderer.getNewFilter() != SurfaceRender.FILTER_FOCUS) {
                    break;
                }
                updateFocusIndexColor(v);
                mRenderer.setFocusColorIndex(3);
                updateSubFocusView();
                updateFocusView();
                break;
            case R.id.tv_rgb_r:
                // Ignored unless single-colour mode is active; indices 0 to 2 are R, G and B.
                if (mRenderer.getNewFilter() != SurfaceRender.FILTER_SINGLE_COLOR) {
                    break;
                }
                updateSingleIndexColor(v);
                mRenderer.setSingleColorIndex(0);
                updateSubRGBView();
                updateRGBView();
                break;
            case R.id.tv_rgb_g:
                if (mRenderer.getNewFilter() != SurfaceRender.FILTER_SINGLE_COLOR) {
                    break;
                }
                updateSingleIndexColor(v);
                mRenderer.setSingleColorIndex(1);
                updateSubRGBView();
                updateRGBView();
                break;
            case R.id.tv_rgb_b:
                if (mRenderer.getNewFilter() != SurfaceRender.FILTER_SINGLE_COLOR) {
                    break;
                }
                updateSingleIndexColor(v);
                mRenderer.setSingleColorIndex(2);
                updateSubRGBView();
                updateRGBView();
                break;
            case R.id.tg_pseudo_color:
                // Unchecks the other filter toggles first, because the renderer has one filter
                // mode at a time; unchecking returns to FILTER_NONE.
                updateGlToggleState(v);
                ToggleButton toggle_pseudo_color = (ToggleButton) v;
                if (toggle_pseudo_color.isChecked()) {
                    mRenderer.changeFilterMode(SurfaceRender.FILTER_PSEUDO_COLOR);
                } else {
                    mRenderer.changeFilterMode(SurfaceRender.FILTER_NONE);
                }
                updatePseudoColorView();
                updateSubPseudoColorView();
                break;
            case R.id.tg_sub_line:
                ToggleButton toggle_sub_line = (ToggleButton) v;
                // Shows or hides the grid overlay; the grid style itself is chosen in
                // showSubLineViewDialog.
                updateSubLineView(toggle_sub_line.isChecked());
                break;
            case R.id.tg_zebra:
                updateGlToggleState(v);
                ToggleButton toggle_zebra = (ToggleButton) v;
                if (toggle_zebra.isChecked()) {
                    mRenderer.changeFilterMode(SurfaceRender.FILTER_ZEBRA);
                } else {

                    mRenderer.changeFilterMode(SurfaceRender.FILTER_NONE);
                }
                updateZebraView();
                updateSubZebraView();
                break;
            case R.id.tg_rgb:
                ToggleButton toggle_rgb = (ToggleButton) v;
                updateGlToggleState(v);
                if (toggle_rgb.isChecked()) {
                    mRenderer.changeFilterMode(SurfaceRender.FILTER_SINGLE_COLOR);
                } else {
                    mRenderer.changeFilterMode(SurfaceRender.FILTER_NONE);
                }
                updateSubRGBView();
                updateRGBView();
                break;
            case R.id.tg_focus:
                updateGlToggleState(v);
                ToggleButton toggle_focus = (ToggleButton) v;
                if (toggle_focus.isChecked()) {
                    mRenderer.changeFilterMode(SurfaceRender.FILTER_FOCUS);
                } else {
                    mRenderer.changeFilterMode(SurfaceRender.FILTER_NONE);
                }
                updateSubFocusView();
                updateFocusView();
                break;
            case R.id.tg_grey:
                updateGlToggleState(v);
                ToggleButton button = (ToggleButton) v;
                if (button.isChecked()) {
                    mRenderer.changeFilterMode(SurfaceRender.FILTER_GREY);
                } else {
                    mRenderer.changeFilterMode(SurfaceRender.FILTER_NONE);
                }
                updateSubGreyView();
                updateGreyView();
                break;
            case R.id.tv_ratio_mark_235:
                // Gated on the main panel's tg_ratio_mark even for clicks from the sub-panel copy;
                // the two toggles are kept in step by the update*View calls.
                if (!tg_ratio_mark.isChecked()) {
                    break;
                }
                mRenderer.setRatioMarkIndex(0);
                updateRatioMarkView();
                updateSubRatioMarkView();
                break;
            case R.id.tv_ratio_mark_185:
                if (!tg_ratio_mark.isChecked()) {
                    break;
                }
                mRenderer.setRatioMarkIndex(1);
                updateRatioMarkView();
                updateSubRatioMarkView();
                break;
            case R.id.tv_ratio_mark_16_9:
                if (!tg_ratio_mark.isChecked()) {
                    break;
                }
                mRenderer.setRatioMarkIndex(2);
                updateRatioMarkView();
                updateSubRatioMarkView();
                break;
            case R.id.tv_ratio_mark_15_9:
                if (!tg_ratio_mark.isChecked()) {
                    break;
                }
                mRenderer.setRatioMarkIndex(3);
                updateRatioMarkView();
                updateSubRatioMarkView();
                break;
            case R.id.tv_ratio_mark_14_9:
                if (!tg_ratio_mark.isChecked()) {
                    break;
                }
                mRenderer.setRatioMarkIndex(4);
                updateRatioMarkView();
                updateSubRatioMarkView();
                break;
            case R.id.tv_ratio_mark_13_9:
                if (!tg_ratio_mark.isChecked()) {
                    break;
                }
                mRenderer.setRatioMarkIndex(5);
                updateRatioMarkView();
                updateSubRatioMarkView();
                break;
            case R.id.tv_ratio_mark_4_3:
                if (!tg_ratio_mark.isChecked()) {
                    break;
                }
                mRenderer.setRatioMarkIndex(6);
                updateRatioMarkView();
                updateSubRatioMarkView();
                break;
            case R.id.tv_safe_mark_96:
                // Gated on the main panel's tg_safe_mark, as the ratio choices are on
                // tg_ratio_mark.
                if (!tg_safe_mark.isChecked()) {
                    break;
                }
                mRenderer.setSafeMarkIndex(0);
                updateSafeMaskView();
                updateSubSafeMaskView();
                break;
            case R.id.tv_safe_mark_92:
                if (!tg_safe_mark.isChecked()) {
                    break;
                }
                mRenderer.setSafeMarkIndex(1);
                updateSafeMaskView();
                updateSubSafeMaskView();
                break;
            case R.id.tv_safe_mark_90:
                if (!tg_safe_mark.isChecked()) {
                    break;
                }
                mRenderer.setSafeMarkIndex(2);
                updateSafeMaskView();
                updateSubSafeMaskView();
                break;
            case R.id.tv_safe_mark_88:
                if (!tg_safe_mark.isChecked()) {
                    break;
                }
                mRenderer.setSafeMarkIndex(3);
                updateSafeMaskView();
                updateSubSafeMaskView();
                break;
            case R.id.tv_safe_mark_85:
                if (!tg_safe_mark.isChecked()) {
                    break;
                }
                mRenderer.setSafeMarkIndex(4);
                updateSafeMaskView();
                updateSubSafeMaskView();
                break;
            case R.id.tg_safe_mark:
                ToggleButton toggle_safe_mark = (ToggleButton) v;
                if (toggle_safe_mark.isChecked()) {
                    mRenderer.setNeedDrawSafeRect(true);
                } else {
                    mRenderer.setNeedDrawSafeRect(false);
                }
                updateSafeMaskView();
                updateSubSafeMaskView();
                break;
            case R.id.tg_ratio_mark:
                ToggleButton toggle_ratio_mark = (ToggleButton) v;
                if (toggle_ratio_mark.isChecked()) {
                    mRenderer.setNeedDrawShadow(true);
                } else {
                    mRenderer.setNeedDrawShadow(false);
                }
                updateRatioMarkView();
                updateSubRatioMarkView();
                break;
            case R.id.tv_bit_rate_auto:
            case R.id.tv_bit_rate_2M:
            case R.id.tv_bit_rate_4M:
            case R.id.tv_bit_rate_6M:
            case R.id.tv_bit_rate_8M:
                // The choice is kept in mTempBitRateStr until onSetMaxbitrate; the auto label is
                // sent as "0", and "6M" is sent as "6".
                mTempBitRateStr = ((TextView) v).getText().toString();
                sendTcpCmd("MAXBITRATE", mTempBitRateStr.equals(getString(R.string.menu_bit_rate_auto)) ? "0" : mTempBitRateStr.replace("M", ""));
                break;
            case R.id.tv_frame_rate_60:
            case R.id.tv_frame_rate_30:
                // "60Hz" is sent as "60" and kept as the pending value until onSetRecFrame.
                mTempRecFrameStr = ((TextView) v).getText().toString();
                sendTcpCmd("RECFRAME", mTempRecFrameStr.replace("Hz", ""));
                break;
            case R.id.tv_camera_sony:
            case R.id.tv_camera_nikon:
            case R.id.tv_camera_canon:
            case R.id.tv_camera_panasonic:
                // The camera label is sent verbatim and becomes mCamera only if onSetCameraType
                // reports success.
                mTempCameraStr = ((TextView) v).getText().toString();
                sendTcpCmd("CAMERA_LOGO", mTempCameraStr);
                break;
        }
        LogUtils.e("============ HomeActivity onClick()===id is " + v.getId());
    }

    /**
     * Each call goes through TcpClient.start, and the command is sent only when its callback
     * reports 1; any other result drops the command with no error shown.
     */
    private void sendTcpCmd(String cmd, String param) {
        TcpClient.getInstance().start(result -> {
            if (result == 1) {
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand(cmd, param));
            }
        });
    }

    private void updateCameraControlViewState(boolean isShow) {
        if (mViewCameraControl == null) {
            mViewCameraControl = findViewById(R.id.root_camera);
        }
        mViewCameraControl.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing the chart starts the 200 ms read-back polling, and hiding it stops the polling.
     * Either way, the filter mode returns to 0 and the filter toggles are unchecked.
     */
    private void handBrightnessButtonClick(ImageView imageView) {
        imageView.setSelected(!imageView.isSelected());
        if (imageView.isSelected()) {
            repeatGetBright(true);
            brightChart.setVisibility(View.VISIBLE);
        } else {
            repeatGetBright(false);
            brightChart.setVisibility(View.GONE);
        }
        mRenderer.changeFilterMode(SurfaceRender.FILTER_NONE);
        updateGlToggleState(null);
    }

    /**
     * Toggles the settings panel and, whether opening or closing, resyncs every display control
     * from the renderer. It then asks the device for camera type, Wi-Fi name, password, channel,
     * bit rate and frame rate in one connection callback; the replies update the views through
     * initEvent.
     */
    private void handSettingButtonClick() {
        showSettingView(root_settings.getVisibility() == View.VISIBLE);
        updateFavoriteViews();
        updateGreyView();
        updateRGBView();
        updateFocusView();
        updatePseudoColorView();
        updateZebraView();
        updateCenterMarkView();
        updateSafeMaskView();
        updateRatioMarkView();
        updateScaleView();
        updateColorRangeView();
        TcpClient.getInstance().start(result -> {
            if (result == 1) {
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand("GET_CAMERA_LOGO", "1"));
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand("GET_WIFI_NAME", "1"));
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand("GET_PASSWORD", "1"));
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand("GET_WIFI_CHANNEL", "1"));
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand("GET_MAXBITRATE", "1"));
                TcpClient.getInstance().sendData(CommandSendUtils.getCommand("GET_RECFRAME", "1"));
            }
        });
    }

    /**
     * Checks each settings checkbox whose tag is in the list, then shows the last five favorites
     * in slots 1 to 5 in list order. Example: seven stored entries show indices 2..6. With none,
     * only the empty slot shows.
     */
    private void updateFavoriteViews() {
        for (CheckBox cb : viewListFavorite) {
            cb.setChecked(false);
            for (FavoriteBean bean : mFavoriteList) {
                if (cb.getTag().equals(bean.getTag())) {
                    cb.setChecked(true);
                    break;
                }
            }
        }

        List<FavoriteBean> temp = new ArrayList<>();
        int size = mFavoriteList.size();
        if (size > 5) {
            for (int i = size - 5; i < size; i++) {
                temp.add(mFavoriteList.get(i));
            }
        } else {
            temp.addAll(mFavoriteList);
        }

        Log.e(TAG, "updateFavoriteViews: 取出的最后5个: " + temp);
        iv_fav_empty.setVisibility(View.GONE);
        iv_fav_1.setVisibility(View.GONE);
        iv_fav_2.setVisibility(View.GONE);
        iv_fav_3.setVisibility(View.GONE);
        iv_fav_4.setVisibility(View.GONE);
        iv_fav_5.setVisibility(View.GONE);
        for (int i = 0; i < temp.size(); i++) {
            FavoriteBean favoriteBean = temp.get(i);
            String tag = favoriteBean.getTag();
            switch (i) {
                case 0:
                    // The Integer from mFavResMap is unboxed, so each favorite tag must be one of
                    // the map's keys.
                    iv_fav_1.setImageResource(mFavResMap.get(tag));
                    iv_fav_1.setVisibility(View.VISIBLE);
                    iv_fav_1.setTag(tag);
                    break;
                case 1:
                    iv_fav_2.setImageResource(mFavResMap.get(tag));
                    iv_fav_2.setVisibility(View.VISIBLE);
                    iv_fav_2.setTag(tag);
                    break;
                case 2:
                    iv_fav_3.setImageResource(mFavResMap.get(tag));
                    iv_fav_3.setVisibility(View.VISIBLE);
                    iv_fav_3.setTag(tag);
                    break;
                case 3:
                    iv_fav_4.setImageResource(mFavResMap.get(tag));
                    iv_fav_4.setVisibility(View.VISIBLE);
                    iv_fav_4.setTag(tag);
                    break;
                case 4:
                    iv_fav_5.setImageResource(mFavResMap.get(tag));
                    iv_fav_5.setVisibility(View.VISIBLE);
                    iv_fav_5.setTag(tag);
                    break;

            }
        }
        if (temp.size() == 0) {
            iv_fav_empty.setVisibility(View.VISIBLE);
        }
    }

    private static final String MIME_TYPE = "video/avc"; // H.264
    /**
     * "录制视频"功能所需要的属性值
     */
    int trackIndex;
    Mp4Muxer mp4Muxer;
    /**
     * True between the start and stop clicks of rb_take_video; onStop uses it to finalize a
     * recording.
     */
    boolean isRecording = false;
    String recVideoPath = "";
    String recVideoName = "";
    int mCount = 0;
    Map<Integer, Integer> map = new HashMap<>();
    int save_x = 0;
    int time = 0;

    /**
     * The button's tag holds the recording state: "0" starts a recording, anything else stops it.
     * Stopping finalizes the MP4 and registers it with the media scanner. Clicks do nothing while
     * the no-HDMI notice is shown.
     */
    private void handVideoButtonClick(View v) {
        if (root_no_hdmi.getVisibility() == View.VISIBLE) {
            return;
        }
        String tag = (String) v.getTag();
        if (tag.equals("0")) {
            // 开始录制
            v.setTag("1");
            initMuxer();
            updateRecordingView();
            isRecording = true;
        } else {
            // 结束录制
            v.setTag("0");
            mp4Muxer.stop();
            mp4Muxer = null;
            dismissRecordingView();
            isRecording = false;

            ToastUtils.showShort(R.string.video_record_success);
            if (!TextUtils.isEmpty(recVideoPath) && !TextUtils.isEmpty(recVideoName)) {
                insertMedia(recVideoPath, recVideoName);
            }

        }
    }

    /**
     * 处理 ”音量“ 点击事件
     */
    private void handVolClick() {
        sendTcpCmd("GET_CAMERA_MUTE", "1");
        ImageView ivVol = findViewById(R.id.rb_voice);
        volBar = LayoutInflater.from(mContext)
                .inflate(R.layout.vol_dialog, null, false);

        VerticalSeekBar seek_vol = volBar.findViewById(R.id.seek_vol);
        final int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int curVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seek_vol.setSeekListener(new VerticalSeekBar.SeekbarChangeListener() {
            @Override
            public void onSeekChanged(VerticalSeekBar progress, int value_v, boolean Isfromuser) {
                // Integer math, scaled by the slider's current max; only user moves change the
                // stream volume.
                int setVol = maxVol * value_v / progress.getMax();
                Log.e(TAG, "---- onSeekChanged(), progress_v=" + value_v + ", maxVol=" + maxVol + ",setVol=" + setVol);
                if (Isfromuser) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVol, 0);
                }
            }
        });

        seek_vol.setMax(maxVol);
        seek_vol.setProgress(curVol * maxVol / seek_vol.getMax());

        ImageView iv_mute = volBar.findViewById(R.id.iv_mute);
        iv_mute.setOnClickListener(v -> {
            tempVolMute = !iv_mute.isSelected();
            sendTcpCmd("CAMERA_MUTE", tempVolMute ? "TRUE" : "FALSE");

            LogUtils.e("HomeActivity =====xgh=====,handVolClick():isChecked=" + tempVolMute);
        });
        CustomPopWindow customPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(volBar)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setAnimationStyle(-1)
                .create();
        // The x offset centres the popup on the button, and the negative y offset lifts it above
        // the button with a 20 px gap.
        customPopWindow.showAsDropDown(ivVol, (ivVol.getWidth() - customPopWindow.getWidth()) / 2,
                -(ivVol.getHeight() + customPopWindow.getHeight() + 20));
    }

    /**
     * 处理文件点击事件
     */
    private void handFileButtonClick() {

        startActivity(new Intent(mContext, FileListActivity.class));
    }

    /**
     * Names the file after the current epoch milliseconds under /muxer/ on external storage. The
     * muxer receives the current decoder, audio rate and video rate, and mRateInHz is 0 if no
     * audio has arrived yet. thresholdPass tells it whether a voice packet came within the last
     * second.
     */
    private void initMuxer() {
        long currentTimeMillis = System.currentTimeMillis();
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/muxer/";
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        recVideoName = currentTimeMillis + ".mp4";
        recVideoPath = path + recVideoName;

        boolean thresholdPass = System.currentTimeMillis() - lastRevVoiceTime <= 1000;
        mp4Muxer = new Mp4Muxer(recVideoPath, mVideoDecode, mRateInHz, mVideo.getVideoRate(), thresholdPass);
        mp4Muxer.startMuxer();
    }

    /**
     * The flag means the panel is shown now: true hides it, false shows it.
     */
    private void showSettingView(boolean isShow) {
        if (isShow) {
            root_settings.setVisibility(View.GONE);
        } else {
            root_settings.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Radio-style selection: only the given view stays selected among the three colours.
     */
    private void updateSingleIndexColor(View view) {
        for (TextView textView : viewListSingleColor) {
            if (view == textView) {
                textView.setSelected(true);
            } else {
                textView.setSelected(false);
            }
        }
    }

    private void updateFocusIndexColor(View view) {
        for (TextView textView : viewListFocusColor) {
            if (view == textView) {
                textView.setSelected(true);
            } else {
                textView.setSelected(false);
            }
        }
    }

    /**
     * Unchecks every filter toggle except view, and null unchecks all of them. It acts on the main
     * panel's toggles only; the sub-panel copy is synced by the update*View calls.
     */
    private void updateGlToggleState(View view) {
        for (ToggleButton toggleButton : glToggleList) {
            if (toggleButton != view) {
                toggleButton.setChecked(false);
            }
        }
    }

    /**
     * Full shutdown: detaches and closes the video socket, closes UDP, finishes every activity,
     * and pauses GL after queuing the renderer's pause notice on its thread. It then drops handler
     * work, the TCP listener and connection, and stops any update server.
     */
    void finishAll() {
        Log.d("TEST_ACTIVITY", "finish All");
        if (mVideo != null) {
            mVideo.setListener(null);
            mVideo.closeSocket(0);
        }
        RemoteControlUDPSocketUtils.getInstance().closeUdp();
        ActivityUtils.finishAllActivities();
        if (mGLView != null) {
            mGLView.queueEvent(() -> mRenderer.notifyPausing());
            mGLView.onPause();
        }
        mMsgHandler.removeCallbacksAndMessages(null);
        TcpClient.getInstance().removeListener(mSocketListener);
        TcpClient.getInstance().close();
        RemoteControlUDPSocketUtils.getInstance().closeUdp();
        if (mServerPresenter != null) {
            mServerPresenter.unregister(this);
            mServerPresenter.stopServer(this);
            mServerPresenter = null;
        }
    }

    /**
     * Only an orientation flip acts: it toggles the sizing mode and re-shows the same logical
     * remote page. A page above 2 is a landscape twin, so subtracting 2 gives the logical index:
     * page 4 becomes 2, which showFragment maps to 2 in portrait.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        if (isPortrait == this.isPortrait) {
            return;
        }
        LogUtils.d("onConfigurationChanged");
        this.isPortrait = isPortrait;
        setScaleType();
        if (isShowRemoteControl) {
            showFragment(mRemotePage > FRAGMENT_REMOTE_CONTROL_NUMBER ? mRemotePage - 2 : mRemotePage);
        }
    }

    /**
     * Builds the PCM player for the device's rate with a stereo channel mask.
     */
    private void initVoice(int rate) {
        mAudioPlayer = new PcmPlayer(rate, AudioFormat.CHANNEL_IN_STEREO);
    }

    /**
     * Disables sound, makes LibVideo wait for a first frame and stops the decoder; errors from the
     * decoder are only logged.
     */
    private void stopPlay() {
        try {
            isPlayingSound = false;
            mVideo.setFirst(true);
            mVideoDecode.stopCodec();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isPlaying = false;
    }

    /**
     * Stops the decoder if one was built; the reference is kept.
     */
    private void releasePlayer() {
        if (mVideoDecode != null) {
            mVideoDecode.stopCodec();
        }
    }

    /**
     * Queues the PCM chunk and counts it; once the count reaches MAX_COUNT, the player is flushed,
     * LibVideo's cache is cleared and the count restarts at 0.
     */
    private void saveVoiceData(final byte[] b) {
        mAudioPlayer.addPcmData(b, 0, b.length);
        if (mDataCount >= MAX_COUNT) {
            LogUtils.e("HomeActivity =====xgh=====,saveVoiceData(): mAudioPlayer.flush();");
            mAudioPlayer.flush();
            mVideo.clearCache();
            mDataCount = 0;
        } else {
            mDataCount++;
        }
    }

    /**
     * Set once a PPS passes through onFrame and never cleared here; SPS and frame writes to the
     * muxer wait for it, so a recording starts at parameter sets.
     */
    private boolean haveGetPpsInfo = false;

    byte[] sps, pps;

    /**
     * 在每次接收到视频流时送入解码程序解码
     */
    private void onFrame(byte[] buf, int offset, int length) {
        // Every packet goes to the decoder first. SPS packets also get split at 4-byte start codes
        // to refresh csd-0 and csd-1 and to begin muxer output at a key frame; other packets reach
        // the muxer only after a PPS has been seen. Any error, including a packet shorter than
        // offset + 200 bytes on the SPS path, is caught, which drops the rest of that packet's
        // steps.
        try {
            if (!isPlaying) {
                return;
            }
            if (mVideoDecode != null) {
                mVideoDecode.onFrame(buf, offset, length);
            }

            // The NAL type is the low 5 bits of the byte after a 00 00 00 01 start code; in H.264,
            // 7 is an SPS, 8 a PPS and 5 an IDR slice.
            if ((buf[4] & 0x1F) == 0x7) {
                // Only the first 200 bytes are scanned, so a NAL unit starting beyond that window
                // is not split out.
                byte[] lsps = new byte[200];
                System.arraycopy(buf, offset, lsps, 0, lsps.length);
                H264Header header = SPSParser.parseSPS(lsps);

                // The decoder is built lazily on the first SPS, and only after
                // handleSetSurfaceTexture has stored the output texture; it starts with this
                // packet. SPS packets that arrive before that are still split and forwarded, but
                // nothing is decoded.
                if (mVideoDecode == null && surface != null) {
                    initVideoDecoder(header);
                    mVideoDecode.prepare(new Surface(this.surface));
                    mVideoDecode.startCodec();
                    mVideoDecode.onFrame(buf, offset, length);
                }

                //截取lsps包中包含的其他nalu 一般情况下 可以支持 sps pps  sei i帧 但一般只能支持一帧i帧
                int prev = 0;
                // Starts at 5 to skip the packet's own start code and header byte, and stops 4
                // short so lsps[i + 4] stays in bounds. Each match closes the segment [prev, i),
                // which begins with its own start code; the data after the last match is never
                // split out.
                for (int i = 5; i < lsps.length - 4; i++) {
                    if (lsps[i] == 0x0 &&
                            lsps[i + 1] == 0x0 &&
                            lsps[i + 2] == 0x0 &&
                            lsps[i + 3] == 0x1) {
                        // Example: a packet SPS|PPS|IDR with start codes at 0, a and b. At i = a
                        // the SPS segment updates csd-0; at i = b the PPS segment updates csd-1
                        // and sets haveGetPpsInfo, and lsps[b + 4] is type 5, so buf from offset +
                        // b goes to the muxer.
                        byte[] temp = new byte[i - prev];
                        System.arraycopy(lsps, prev, temp, 0, temp.length);
                        prev = i;
                        if ((temp[4] & 0x1F) == 0x7) {
                            // csd-0 is the MediaFormat key for the SPS; the very first SPS is not
                            // muxed because no PPS has been seen yet.
                            if (mVideoDecode != null) mVideoDecode.getMediaformat().setByteBuffer("csd-0", ByteBuffer.wrap(temp));

                            if (haveGetPpsInfo && mp4Muxer != null) {
                                mp4Muxer.writeH264Data(temp, 0, temp.length);
                            }

                        } else if ((temp[4] & 0x1F) == 0x8) {
                            // csd-1 is the MediaFormat key for the PPS; it is muxed as soon as a
                            // recording exists.
                            if (mVideoDecode != null) mVideoDecode.getMediaformat().setByteBuffer("csd-1", ByteBuffer.wrap(temp));

                            if (mp4Muxer != null) {
                                mp4Muxer.writeH264Data(temp, 0, temp.length);
                            }

                            haveGetPpsInfo = true;
                        }
                        // A key frame either ends this segment or follows this start code. The
                        // packet from that start code on is muxed, and speaker output is allowed
                        // from then on.
                        if ((temp[4] & 0x1F) == 0x5 || (lsps[i + 4] & 0x1F) == 0x5) {
                            if (haveGetPpsInfo && mp4Muxer != null) {
                                mp4Muxer.writeH264Data(buf, offset + i, length - i);
                            }
                            isPlayingSound = true;
                        }
                    }
                }

            } else {

                // Non-SPS packets, such as later frames, are muxed whole once a PPS has been seen.
                if (haveGetPpsInfo && mp4Muxer != null) {
                    mp4Muxer.writeH264Data(buf, offset, length);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (!ActivityUtils.isActivityExistsInStack(SettingActivity.class)) {
                ActivityUtils.isActivityExistsInStack(HomeActivity.class);
            }
        }
    }

    /**
     * Applies the opposite of the current mode, then records it, so each call flips between
     * fitting the video and filling the width.
     */
    private void setScaleType() {
        setVideoSize(mVideo.getReceiveVideoWidth(), mVideo.getReceiveVideoHeight(),
                !this.isFullScreen);
        isFullScreen = !this.isFullScreen;
    }

    /**
     * In full screen the video's aspect ratio is fitted inside the screen; otherwise the video
     * fills the screen width. Example: a 1920x1080 video on a 2400x1080 screen gives 1920x1080 in
     * full screen and 2400x1350 otherwise. The math is integer; before a size is received (0),
     * the sizes are left as they are.
     */
    private void setVideoSize(int vW, int vH, boolean isFullScreen) {
        if (vW <= 0 || vH <= 0) return;
        double videoScaleRatio = (mVideo.getReceiveVideoWidth() * 1.0) / (mVideo.getReceiveVideoHeight() * 1.0);
        double screenScaleRatio = (ScreenUtils.getScreenWidth() * 1.0) / (ScreenUtils.getScreenHeight() * 1.0);
        int w = ScreenUtils.getScreenWidth();
        int h = ScreenUtils.getScreenHeight();
        if (isFullScreen) {
            if (videoScaleRatio > screenScaleRatio) {
                w = ScreenUtils.getScreenWidth();
                h = vH * w / vW;
            } else {
                h = ScreenUtils.getScreenHeight();
                w = vW * h / vH;
            }
        } else {
            w = ScreenUtils.getScreenWidth();
            h = vH * w / vW;
        }
        // The root container keeps full width and takes the computed height, while the GL view
        // gets exactly w x h inside it.
        ViewGroup rootView = findViewById(R.id.rl_root_view);

        RelativeLayout.LayoutParams _p = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
        _p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        _p.height = h;
        rootView.setLayoutParams(_p);
        rootView.invalidate();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mGLView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mGLView.setLayoutParams(lp);
        mGLView.invalidate();
    }

    /**
     * Requests landscape while isPortrait is true and portrait otherwise, so each call asks for
     * the other orientation.
     */
    private void setPortraitStatus() {
        setRequestedOrientation(
                this.isPortrait ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * On confirm, closes the video socket and UDP and finishes all activities; errors are only
     * logged.
     */
    private void showExitDialog() {
        NiceDialog.init().setLayoutId(R.layout.dialog_confirm_delete).setConvertListener(new ViewConvertListener() {
            @Override
            public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                holder.setText(R.id.bt_cancel, R.string.app_cancel);
                holder.setText(R.id.tv_tips, R.string.app_confirm_exit);
                holder.setOnClickListener(R.id.bt_cancel, v -> {
                    dialog.dismiss();
                });
                holder.setOnClickListener(R.id.bt_confirm, v -> {
                    dialog.dismiss();
                    try {
                        mVideo.closeSocket(0);
                        RemoteControlUDPSocketUtils.getInstance().closeUdp();
                        ActivityUtils.finishAllActivities();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }).setDimAmount(0.3f).setMargin(30).setOutCancel(true).show(getSupportFragmentManager());
    }


    /**
     * Pre-fills the current password. Confirm rejects an entry that is empty or shorter than 8
     * characters after trimming with a toast; otherwise it shows the loading dialog and sends
     * PASSWORD, and onSetWifiPwd commits tempWifiPwd.
     */
    private void showEditPasswordDialog() {
        mDialog = NiceDialog.init().setLayoutId(R.layout.dialog_change_password).setConvertListener(new ViewConvertListener() {
            @Override
            public void convertView(ViewHolder holder, BaseNiceDialog dialog2) {
                holder.setOnClickListener(R.id.bt_cancel, v -> {
                    mDialog = null;
                    dialog2.dismiss();
                });


                holder.setOnClickListener(R.id.bt_confirm, v -> {
                    EditText et_password = holder.getView(R.id.et_password);
                    tempWifiPwd = et_password.getText().toString().trim();
                    dialog2.dismiss();
                    if (TextUtils.isEmpty(tempWifiPwd) || tempWifiPwd.length() < 8) {
                        ToastUtils.showShort(R.string.wifi_pwd_invalidate);
                        return;
                    }
                    showLoadingDialog();
                    dialogOutCancel(true);
                    sendTcpCmd("PASSWORD", tempWifiPwd);
                });
                EditText et_password = holder.getView(R.id.et_password);
                et_password.setText(wifiPwd);

            }
        }).setTheme(R.style.LoadDialog).setOutCancel(false).setWidth(250).setDimAmount(0.3f).show(getSupportFragmentManager());
    }

    /**
     * Pre-fills the current name in the layout's et_password field. Confirm rejects an empty name;
     * otherwise it sends WIFI_NAME, and onSetWifiSSid commits tempWifiSsid.
     */
    private void showEditWifiNameDialog() {
        mDialog = NiceDialog.init().setLayoutId(R.layout.dialog_change_wifi_name).setConvertListener(new ViewConvertListener() {
            @Override
            public void convertView(ViewHolder holder, BaseNiceDialog dialog2) {
                holder.setOnClickListener(R.id.bt_cancel, v -> {
                    mDialog = null;
                    dialog2.dismiss();
                });


                holder.setOnClickListener(R.id.bt_confirm, v -> {
                    EditText et_wifi_name = holder.getView(R.id.et_password);
                    tempWifiSsid = et_wifi_name.getText().toString().trim();
                    dialog2.dismiss();

                    if (TextUtils.isEmpty(tempWifiSsid)) {
                        ToastUtils.showShort(R.string.wifi_name_invalidate);
                        return;
                    }
                    showLoadingDialog();
                    dialogOutCancel(true);
                    sendTcpCmd("WIFI_NAME", tempWifiSsid);
                });
                EditText et_password = holder.getView(R.id.et_password);
                et_password.setText(wifiSsid);

            }
        }).setTheme(R.style.LoadDialog).setOutCancel(false).setWidth(250).setDimAmount(0.3f).show(getSupportFragmentManager());
    }

    /**
     * Pending values waiting for the device's set replies; they become the confirmed values only
     * on success.
     */
    String tempWifiPwd = "";
    String tempWifiSsid = "";
    String tempWifiChannel = "";

    /**
     * tempWifiChannel is set as soon as the dialog opens, but a command is sent only on confirm,
     * with "0" for the auto label; onSetWifiChannel then commits it.
     */
    private void showChangeWifiChannelDialog(String channelStr) {
        tempWifiChannel = channelStr;
        mDialog = NiceDialog.init().setLayoutId(R.layout.dialog_change_wifi_channel).setConvertListener(new ViewConvertListener() {
            @Override
            public void convertView(ViewHolder holder, BaseNiceDialog dialog2) {
                TextView tv_msg = holder.getView(R.id.tv_msg);
                tv_msg.setText(channelStr);
                holder.setOnClickListener(R.id.bt_cancel, v -> {
                    dialog2.dismiss();
                });


                holder.setOnClickListener(R.id.bt_confirm, v -> {
                    dialog2.dismiss();
                    showLoadingDialog();
                    dialogOutCancel(true);
                    sendTcpCmd("WIFI_CHANNEL", channelStr.equals(getString(R.string.menu_wifi_chanel_auto)) ? "0" : channelStr);
                });
            }
        }).setTheme(R.style.LoadDialog).setOutCancel(false).setWidth(250).setDimAmount(0.3f).show(getSupportFragmentManager());
    }

    /**
     * Informs that the device is busy; it cannot be dismissed by tapping outside.
     */
    private void showBusyDialog() {
        NiceDialog.init().setLayoutId(R.layout.dialog_busy_tips).setDimAmount(0.3f).setWidth(250).setOutCancel(false).show(getSupportFragmentManager());
    }

    /**
     * Confirm starts sendUpdateFileData on the IO pool and keeps the screen on during the
     * transfer.
     */
    private void showUpgradeDialog() {
        NiceDialog.init().setLayoutId(R.layout.dialog_common_two_button_lib).setConvertListener(new ViewConvertListener() {
            @Override
            public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                holder.setText(R.id.tv_tips, R.string.app_confirm_upgrade);
                holder.setOnClickListener(R.id.bt_left, v -> {
                    dialog.dismiss();
                });
                holder.setOnClickListener(R.id.bt_right, v -> {
                    dialog.dismiss();
                    ThreadUtils.getIoPool().execute(() -> sendUpdateFileData());
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                });
            }
        }).setDimAmount(0.3f).setWidth(250).setOutCancel(true).show(getSupportFragmentManager());
    }

    /**
     * The right button finishes this activity and ends the process with System.exit(0).
     */
    private void showUpgradeSuccessDialog() {
        NiceDialog.init().setLayoutId(R.layout.dialog_common_two_button_lib).setConvertListener(new ViewConvertListener() {
            @Override
            public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                holder.setText(R.id.tv_tips, R.string.app_upgrade_success);
                holder.setOnClickListener(R.id.bt_left, v -> {
                    dialog.dismiss();
                });
                holder.setOnClickListener(R.id.bt_right, v -> {
                    dialog.dismiss();
                    finish();
                    System.exit(0);
                });
            }
        }).setDimAmount(0.3f).setWidth(250).setOutCancel(true).show(getSupportFragmentManager());
    }

    /**
     * Only a Wi-Fi connection triggers the reconnect-and-check sequence.
     */
    @Override
    public void onNetConnected(NetworkType networkType) {
        LogUtils.e("HomeActivity =====xgh=====,onNetConnected():networkType=" + networkType);
        if (networkType == NetworkType.NETWORK_WIFI) {
            testNetWork();
        }
    }

    @Override
    public void onNetDisconnected() {
        LogUtils.e("HomeActivity =====xgh=====,onNetDisconnected():");
        showNetworkErrorDialog();
    }

    /**
     * Closes any HDMI dialog and returns if the network dialog is already up. Otherwise it clears
     * all pending handler work, including queued reconnects, the watchdog and record ticks, before
     * showing the dialog, so queued reconnects stop until testNetWork or onResume schedules new
     * ones.
     */
    private void showNetworkErrorDialog() {
        ToastUtils.showShort(R.string.tip_no_connect);
        if (mHdmiDialog != null && mHdmiDialog.isVisible()) {
            mHdmiDialog.dismiss();
        }
        if (mNetDialog != null && mNetDialog.isVisible()) {
            return;
        }

        mMsgHandler.removeCallbacksAndMessages(null);
        mNetDialog = NiceDialog.init().setLayoutId(R.layout.dialog_common_two_button_lib).setConvertListener(new ViewConvertListener() {
            @Override
            public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                holder.setText(R.id.tv_tips, R.string.tip_network_error);
                holder.setOnClickListener(R.id.bt_left, v -> {
                    dialog.dismiss();
                });
                holder.setOnClickListener(R.id.bt_right, v -> {
                    finish();
                    System.exit(0);
                });
            }
        }).setDimAmount(0.3f).setWidth(250).setOutCancel(false).show(getSupportFragmentManager());
    }

    /**
     * Refreshes the handshake IP, reconnects after 1 s and checks 6.1 s from now (1000 + 5100 ms);
     * removing each code first keeps one of each queued.
     */
    private void testNetWork() {
        mVideo.updateHandShakeIp(Util.getIpAddress(mContext));
        mMsgHandler.removeMessages(RECONNECT_NETWORK);
        mMsgHandler.sendEmptyMessageDelayed(RECONNECT_NETWORK, 1000);
        mMsgHandler.removeMessages(CHECK_NETWORK);
        mMsgHandler.sendEmptyMessageDelayed(CHECK_NETWORK, 1000 + 5100);
    }

    /**
     * Checks in order: no Wi-Fi or no server link shows the error dialog; otherwise any network
     * dialog is dismissed, and the HDMI dialog too if HDMI is connected.
     */
    private void checkNetWork() {
        if (!NetworkUtils.isWifiConnected()) {
            LogUtils.e("HomeActivity =====xgh=====,checkNetWork():NetworkUtils.isWifiConnected()=false ");
            // 无网络情况下，提示网络错误
            showNetworkErrorDialog();
            return;
        }
        if (!mVideo.isServerConnect()) {
            LogUtils.e("HomeActivity =====xgh=====,checkNetWork():mVideo.isServerConnect()=false");
            showNetworkErrorDialog();
            return;
        }
        if (mNetDialog != null) {
            mNetDialog.dismiss();
        }
        if (mHdmiDialog != null) {
            if (mVideo != null && mVideo.isHDMIConnect()) {
                mHdmiDialog.dismiss();
            }
        }
    }

    /**
     * Runs for each decoded frame on the texture: reads the received size, corrects interlaced
     * half-height sizes and hands the size to the renderer on the GL thread. It then resizes the
     * grid overlay and requests a render. The render fields are read before the queued update
     * runs, so the overlay follows the previous frame's layout.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        int vWidth = 0;
        int vHeight = 0;
        if (mVideo != null) {
            vWidth = mVideo.getReceiveVideoWidth();
            vHeight = mVideo.getReceiveVideoHeight();
        }

        mPreviewWidth = vWidth;
        mPreviewHeight = vHeight;

        //交错方式输出的画面需要换算成实际尺寸
        Size newSize = checkInterlacedFormat(mPreviewWidth, mPreviewHeight);
        mGLView.queueEvent(() -> mRenderer.updateFrameSize(newSize.getWidth(), newSize.getHeight()));

        int renderWidth = mRenderer.renderWidth;
        int renderHeight = mRenderer.renderHeight;
        int renderOffsetX = mRenderer.renderOffsetX;
        if (view_sub_line.getVisibility() == View.VISIBLE) {
            view_sub_line.updateSize(renderWidth, renderHeight, renderOffsetX);
        }

        String msg = "getVideoWidth:" + vWidth +
                ",getVideoHeight:" + vHeight +
                ",renderWidth=" + renderWidth +
                ",renderHeight=" + renderHeight;
        tv_msg_log.setText(msg);
        mGLView.requestRender();
    }

    /**
     * Doubles the height for the listed width and height pairs, because each interlaced field
     * carries half the lines. Any other size is returned unchanged: 1920x540 becomes 1920x1080,
     * while 1280x720 stays as it is.
     */
    Size checkInterlacedFormat(int w, int h) {
        switch (w) {
            case 640:
                if (h == 240) {
                    return new Size(640, 480);
                }
                break;
            case 800:
                if (h == 300) {
                    return new Size(800, 600);
                }
                break;
            case 960:
                if (h == 270) {
                    return new Size(960, 540);
                }
                break;
            case 1024:
                if (h == 300) {
                    return new Size(1024, 600);
                }
                if (h == 384) {
                    return new Size(1024, 768);
                }
                break;
            case 1280:
                if (h == 360) {
                    return new Size(1280, 720);
                }
                if (h == 400) {
                    return new Size(1280, 800);
                }
                if (h == 512) {
                    return new Size(1280, 1024);
                }
                break;
            case 1366:
                if (h == 384) {
                    return new Size(1366, 768);
                }
                break;
            case 1400:
                if (h == 525) {
                    return new Size(1400, 1050);
                }
                break;
            case 1440:
                if (h == 450) {
                    return new Size(1440, 900);
                }
                break;
            case 1600:
                if (h == 450) {
                    return new Size(1600, 900);
                }
                if (h == 600) {
                    return new Size(1600, 1200);
                }
                break;
            case 1680:
                if (h == 525) {
                    return new Size(1680, 1050);

                }
                break;
            case 1920:
                if (h == 540) {
                    return new Size(1920, 1080);
                }
                if (h == 600) {
                    return new Size(1920, 1200);
                }
                break;
        }
        return new Size(w, h);
    }

    /**
     * The renderer calls back with a Bitmap, which is saved as <epoch ms>.jpg under /muxer/ on
     * external storage, announced with a toast and registered with the gallery.
     */
    private void takePhoto() {
        mRenderer.setNeedTakePhoto(bitmap -> {
            long currentTimeMillis = System.currentTimeMillis();
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/muxer/";
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
            String picturePath = path + currentTimeMillis + ".jpg";
            ImageUtils.save(bitmap, picturePath, Bitmap.CompressFormat.JPEG);
            ToastUtils.showShort(R.string.take_photo_success);
            insertMedia(picturePath, currentTimeMillis + ".jpg");
        });
    }

    /**
     * JPEG files are also inserted into MediaStore images, and every file is announced with a
     * media-scan broadcast; only FileNotFoundException from insertImage is caught.
     */
    private void insertMedia(String filePath, String fileName) {
        try {
            LogUtils.e("HomeActivity =====xgh=====,insertMedia():filePath=" + filePath + ",fileName=" + fileName);
            if (fileName.endsWith("jpg")) {
                MediaStore.Images.Media.insertImage(mContext.getContentResolver(), filePath, fileName, null);
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + filePath));
            mContext.sendBroadcast(intent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the rows and, in every moved pixel, swaps the low and third bytes while keeping
     * alpha and green. Example: 0xFF112233 becomes 0xFF332211. The & 0xff after >> 16 removes the
     * sign bits copied down from the alpha byte.
     */
    private static Bitmap frameToBitmap(int width, int height, IntBuffer pixels) {
        int[] pixelArray = pixels.array();

        // Swap all the pixels which are bottom-to-top
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width; x++) {
                int topPixelPos = y * width + x;
                int bottomPixelPos = (height - 1 - y) * width + x;

                int topPixel = pixelArray[topPixelPos];

                //Swap the Red and Blue channels
                pixelArray[topPixelPos] =
                        pixelArray[bottomPixelPos] & 0xff00ff00 |
                                (pixelArray[bottomPixelPos] >> 16) & 0x000000ff |
                                (pixelArray[bottomPixelPos] << 16) & 0x00ff0000;

                //Bottom pixel
                pixelArray[bottomPixelPos] =
                        topPixel & 0xff00ff00 |
                                (topPixel >> 16) & 0x000000ff |
                                (topPixel << 16) & 0x00ff0000;
            }
        }
        if (height % 2 == 1) {
            // middle row only needs its Red and Blue channels swapped
            int y = height / 2;
            for (int x = 0; x < width; x++) {
                int pos = y * width + x;
                pixelArray[pos] =
                        pixelArray[pos] & 0xff00ff00 |
                                (pixelArray[pos] >> 16) & 0x000000ff |
                                (pixelArray[pos] << 16) & 0x00ff0000;
            }
        }
        return Bitmap.createBitmap(pixelArray, width, height, Bitmap.Config.ARGB_8888);
    }


    /**
     * Toggles a favorite by tag; contains and remove rely on FavoriteBean's equality for a bean
     * holding only this tag. At 5 entries a new one is refused, the box is unchecked again and a
     * limit dialog appears. Each accepted change is saved as JSON before the slots are redrawn.
     */
    public void onFavoriteClick(View view) {
        CheckBox checkBox = (CheckBox) view;
        FavoriteBean favoriteBean = new FavoriteBean();
        favoriteBean.setTag(view.getTag().toString());
        if (mFavoriteList.contains(favoriteBean)) {
            mFavoriteList.remove(favoriteBean);
        } else {
            if (mFavoriteList.size() >= 5) {
                checkBox.setChecked(false);
                showLimitedFavDialog();//最多收藏5个
                return;
            }
            mFavoriteList.add(favoriteBean);
        }
        SPUtils.getInstance().put(KEY_FAVORITE, JSON.toJSONString(mFavoriteList));
        updateFavoriteViews();
    }

    /**
     * Informs that the favorite limit is reached; the single button or an outside tap closes it.
     */
    private void showLimitedFavDialog() {
        NiceDialog.init().setLayoutId(R.layout.dialog_common_single_button_lib).setConvertListener(new ViewConvertListener() {
            @Override
            public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                holder.setText(R.id.tv_tips, R.string.fav_limited);
                holder.setOnClickListener(R.id.btn_center, view -> {
                    dialog.dismiss();
                });
            }
        }).setDimAmount(0.3f).setWidth(250).setOutCancel(true).show(getSupportFragmentManager());
    }

    /**
     * Also clears lastSubSettingTag, so the next tap on a favorite slot opens its panel instead of
     * closing it.
     */
    private void dismissCenterSubSettingView() {
        if (root_subSetting != null) {
            root_subSetting.setVisibility(View.GONE);
            lastSubSettingTag = "";
        }
    }

    /**
     * Adds all five remote pages hidden in one transaction and shows only the opener; the array
     * order defines the page numbers used by showFragment, 0..2 for portrait and 3..4 for full
     * screen.
     */
    private void initFragment() {
        OpenRemoteControlFragment open = new OpenRemoteControlFragment();
        IRMainFragment main = new IRMainFragment();
        IRNumberFragment number = new IRNumberFragment();
        IRFullScreenMainFragment fullMain = new IRFullScreenMainFragment();
        IRFullScreenNumberFragment fullNumber = new IRFullScreenNumberFragment();
        open.setListener(this);
        main.setListener(this);
        main.setSetting(false);
        number.setListener(this);
        number.setSetting(false);
        fullMain.setListener(this);
        fullNumber.setListener(this);
        mRemoteFragments = new Fragment[]{open, main, number, fullMain, fullNumber};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mRemoteFragments) {
            transaction.add(R.id.fl_remote, fragment).hide(fragment);
        }
        transaction.show(open).commit();
    }

    private Fragment[] mRemoteFragments;
    private int mRemotePage = FRAGMENT_OPEN_REMOTE_CONTROL;

    /** Remote pages by the FRAGMENT_* constants; in landscape the full-screen pages stand in for them. */
    @Override
    public void showFragment(int position) {
        // Example: position 1 in landscape shows page 3; position 0 shows page 0 in either
        // orientation.
        isShowRemoteControl = position != FRAGMENT_OPEN_REMOTE_CONTROL;
        showRemotePage(isPortrait || !isShowRemoteControl ? position : position + 2);
    }

    /**
     * Shows the full-screen twin in any orientation, so position 1 gives page 3.
     */
    @Override
    public void showFullFragment(int position) {
        showRemotePage(position + 2);
    }

    /**
     * Hides every page, stores the new page in mRemotePage and shows it in the same commit.
     */
    private void showRemotePage(int page) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mRemoteFragments) {
            transaction.hide(fragment);
        }
        transaction.show(mRemoteFragments[mRemotePage = page]).commit();
    }

    /**
     * Tag of the sub-panel now open, or empty; tapping the same favorite slot again closes it.
     */
    private String lastSubSettingTag = "";

    /**
     * Opens the sub-panel for a favorite slot by the slot's tag, set in updateFavoriteViews; the
     * empty slot opens the full settings instead. Each case inflates that setting's layout, hides
     * its own favorite checkbox there and fills the controls. Display options are read from the
     * renderer, while camera, Wi-Fi channel, bit rate and frame rate are requested from the device
     * and filled in by the updateSub* methods when the replies arrive.
     */
    public void onFavBtnClick(View view) {
        if (view.getId() == R.id.iv_fav_empty) {
            handSettingButtonClick();
            return;
        }
        root_subSetting.setVisibility(View.VISIBLE);
        // The panel is emptied before the tag test, so a second tap on the same slot also discards
        // the old layout.
        root_subSetting.removeAllViews();

        if (!TextUtils.isEmpty(lastSubSettingTag) && lastSubSettingTag.equals(view.getTag())) {
            root_subSetting.setVisibility(View.GONE);
            lastSubSettingTag = "";
            return;
        }
        ViewGroup.LayoutParams params = root_subSetting.getLayoutParams();
        // Sub-panels are 400 dp wide; the grid picker sets 300 dp for itself.
        params.width = SizeUtils.dp2px(400);
        root_subSetting.setLayoutParams(params);
        switch (view.getTag().toString()) {
            case "1":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_camera, root_subSetting, true).findViewById(R.id.favorite_camera).setVisibility(View.GONE);
                sendTcpCmd("GET_CAMERA_LOGO", "1");
                break;

            case "2":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_grey, root_subSetting, true).findViewById(R.id.favorite_grey).setVisibility(View.GONE);
                updateSubGreyView();
                break;
            case "3":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_rgb, root_subSetting, true).findViewById(R.id.favorite_rgb).setVisibility(View.GONE);
                updateSubRGBView();
                break;
            case "4":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_focus, root_subSetting, true).findViewById(R.id.favorite_focus).setVisibility(View.GONE);
                updateSubFocusView();
                break;
            case "5":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_pseudo_color, root_subSetting, true).findViewById(R.id.favorite_pseudo_color).setVisibility(View.GONE);
                updateSubPseudoColorView();
                break;
            case "6":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_zebra, root_subSetting, true).findViewById(R.id.favorite_zebra).setVisibility(View.GONE);
                updateSubZebraView();
                break;
            case "7":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_center_mark, root_subSetting, true).findViewById(R.id.favorite_center_mask).setVisibility(View.GONE);
                updateSubCenterMarkView();
                break;
            case "8":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_safe_mark, root_subSetting, true).findViewById(R.id.favorite_safe_mask).setVisibility(View.GONE);
                updateSubSafeMaskView();
                break;
            case "9":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_ratio_mark, root_subSetting, true).findViewById(R.id.favorite_ratio_mask).setVisibility(View.GONE);
                updateSubRatioMarkView();
                break;
            case "10":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_scale, root_subSetting, true).findViewById(R.id.favorite_scale).setVisibility(View.GONE);
                updateSubScaleView();
                break;
            case "11":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_color_range, root_subSetting, true).findViewById(R.id.favorite_color_range).setVisibility(View.GONE);
                updateSubColorRangeView();
                break;
            case "12":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_wifi_channel, root_subSetting, true).findViewById(R.id.favorite_wifi_chanel).setVisibility(View.GONE);
                sendTcpCmd("GET_WIFI_CHANNEL", "1");
                break;
            case "13":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_bit_rate, root_subSetting, true).findViewById(R.id.favorite_bit_rate).setVisibility(View.GONE);
                sendTcpCmd("GET_MAXBITRATE", "1");
                break;
            case "14":
                LayoutInflater.from(mContext).inflate(R.layout.item_setting_frame_rate, root_subSetting, true).findViewById(R.id.favorite_frame_rate).setVisibility(View.GONE);
                sendTcpCmd("GET_RECFRAME", "1");
                break;
            case "15":
                // The grid opens only from a hidden panel, and the panel was just shown above.
                root_subSetting.setVisibility(View.GONE);
                showSubLineViewDialog();
                break;
        }
        // Recorded for the grid case too, so tapping the same slot again closes the panel.
        lastSubSettingTag = view.getTag().toString();
    }

    private int subLinePos = 0;

    /**
     * Works as a toggle: a visible sub-panel is hidden and the method returns; otherwise the panel
     * becomes a 3-column grid of six guide-line styles. The item position picks both the icon and
     * the BaseLineView type, so the list order and both if-chains must agree. The chosen position
     * is kept in subLinePos across openings.
     */
    private void showSubLineViewDialog() {
        LogUtils.e("============ HomeActivity showSubLineViewDialog()===");
        if (root_subSetting.getVisibility() == View.VISIBLE) {
            root_subSetting.setVisibility(View.GONE);
            return;
        }
        root_subSetting.setVisibility(View.VISIBLE);
        root_subSetting.removeAllViews();
        List<String> datas = new ArrayList<>();
        datas.add("None");
        datas.add("3x3");
        datas.add("6x4");
        datas.add("Diagonal");
        datas.add("3x3+Diagonal");
        datas.add("Golden Ratio");

        ViewGroup.LayoutParams params = root_subSetting.getLayoutParams();
        params.width = SizeUtils.dp2px(300);
        root_subSetting.setLayoutParams(params);
        RecyclerView rv = LayoutInflater.from(mContext).inflate(R.layout.view_sub_line, root_subSetting, true).findViewById(R.id.rv_subLine);
        BaseQuickAdapter<String, BaseViewHolder> adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.rv_item_sub_line, datas) {
            @Override
            protected void convert(BaseViewHolder helper, String item) {

                helper.setText(R.id.tv_item_sub_line, item);
                int position = helper.getAdapterPosition();
                LogUtils.e("helper.getAdapterPosition() is " + position);
                if (position == 0) {
                    helper.setBackgroundRes(R.id.iv_item_sub_line, R.drawable.bt_base_line_item_non);
                } else if (position == 1) {
                    helper.setBackgroundRes(R.id.iv_item_sub_line, R.drawable.bt_base_line_item_3_3);
                } else if (position == 2) {
                    helper.setBackgroundRes(R.id.iv_item_sub_line, R.drawable.bt_base_line_item_6_4);
                } else if (position == 3) {
                    helper.setBackgroundRes(R.id.iv_item_sub_line, R.drawable.bt_base_line_item_diagnol);
                } else if (position == 4) {
                    helper.setBackgroundRes(R.id.iv_item_sub_line, R.drawable.bt_base_line_item_3_3_diagnol);
                } else if (position == 5) {
                    helper.setBackgroundRes(R.id.iv_item_sub_line, R.drawable.bt_base_line_item_golden);
                }

                // Highlights the style chosen last, which is kept in subLinePos.
                if (position == subLinePos) {
                    helper.getView(R.id.iv_item_sub_line).setSelected(true);
                } else {
                    helper.getView(R.id.iv_item_sub_line).setSelected(false);
                }
            }
        };
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                subLinePos = position;
                Log.e(TAG, "onItemClick: position=" + position);
                // Any choice, including None at 0, makes the overlay visible; None then draws the
                // NONE type.
                view_sub_line.setVisibility(View.VISIBLE);

                BaseLineView.BASE_LINE_TYPE baseLineType = BaseLineView.BASE_LINE_TYPE.BASE_LINE_TYPE_NONE;
                if (position == 0) {
                    baseLineType = BaseLineView.BASE_LINE_TYPE.BASE_LINE_TYPE_NONE;
                } else if (position == 1) {
                    baseLineType = BaseLineView.BASE_LINE_TYPE.BASELINE_TYPE_3X3;
                } else if (position == 2) {
                    baseLineType = BaseLineView.BASE_LINE_TYPE.BASELINE_TYPE_6X4;
                } else if (position == 3) {
                    baseLineType = BaseLineView.BASE_LINE_TYPE.BASELINE_TYPE_DIAGONAL;
                } else if (position == 4) {
                    baseLineType = BaseLineView.BASE_LINE_TYPE.BASELINE_TYPE_3X3_DIAGONAL;
                } else if (position == 5) {
                    baseLineType = BaseLineView.BASE_LINE_TYPE.BASELINE_TYPE_GOLD_RATIO;
                }
                view_sub_line.updateBaseLineType(baseLineType);
                // A full refresh moves the highlight from the old item to the new one.
                adapter.notifyDataSetChanged();
            }
        });
        rv.setAdapter(adapter);
        rv.setLayoutManager(new GridLayoutManager(mContext, 3));
    }

    /**
     * Only shows or hides the overlay; its current style stays as it was.
     */
    private void updateSubLineView(boolean open) {
        view_sub_line.setVisibility(open ? View.VISIBLE : View.GONE);
    }
}
