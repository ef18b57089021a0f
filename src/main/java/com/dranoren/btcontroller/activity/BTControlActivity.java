/*
 * Drives a Bluetooth LE device from one screen: it connects to the address passed in the launch
 * Intent and writes framed commands to characteristic ffe1 of service ffe0. Direction-key touches
 * become move frames. The setting panel stores per-mode work time, interval and repeat in SPUtils
 * and marks A and B points, and Start runs a CountDownTimer beside a start frame. Each outgoing
 * frame waits in handlersend for 400 or 500 ms and is written only while mConnected is true.
 * Notifications are unescaped to update the battery icon and to end a run the device reports
 * stopped.
 */
package com.dranoren.btcontroller.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.oblezo.commom.utils.SoundManager;
import com.dranoren.btcontroller.R;
import com.dranoren.btcontroller.adapter.InfiniteBanner;
import com.dranoren.btcontroller.adapter.RotateTransformer;
import com.dranoren.btcontroller.adapter.ThreeDImageAdapter;
import com.dranoren.btcontroller.discreteslider.CustomDiscreteSlider;
import com.dranoren.btcontroller.discreteslider.DiscreteSlider;
import com.dranoren.btcontroller.loopview.LoopView;
import com.dranoren.btcontroller.loopview.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Acts as both click and touch listener for its own buttons. A touch listener sees each press
 * before the view turns it into a click, and onTouch returns false, so a direction key reaches
 * onTouch and then onClick.
 */
public class BTControlActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    public static String TAG = "BLE_Control";
    /**
     * Set by connect() and cleared by close(). The GATT callback and sendData use this shared
     * reference rather than the gatt argument; only discovery reads services from its argument.
     */
    public static BluetoothGatt mBluetoothGatt;

    public static final String EXTRAS_DEVICE_NAME = "deviceName";
    public static final String EXTRAS_DEVICE_ADDRESS = "deviceAddress";

    /**
     * The one characteristic under this service carries both directions: onServicesDiscovered
     * enables notifications on it, and sendData writes every frame to it.
     */
    protected static String uuidQppService = "0000ffe0-0000-1000-8000-00805f9b34fb";
    protected static String uuidQppCharWrite = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static BluetoothAdapter mBluetoothAdapter;
    private static String deviceAddress;
    public static int language;

    /**
     * Starting magnitudes only; onTouch overwrites all four from the sliders before handling every
     * touch, negative for up and left.
     */
    private static int MOVE_TOP = -100;
    private static int MOVE_BOTTOM = 100;
    private static int MOVE_RIGHT = 100;
    private static int MOVE_LEFT = -100;

    /**
     * SPUtils keys for raw slider progress, saved without the display offsets that onTouch and the
     * labels add.
     */
    public static final String DISCRETE_SLIDER_PROGRESS_H = "discrete_slider_progress_h";
    public static final String DISCRETE_SLIDER_PROGRESS_V = "discrete_slider_progress_v";

    /**
     * 设置项：工作时间、间隔、重复
     */
    public static final int SETTING_MODE_WORKTIME = 0;
    /**
     * These values are also the row indexes of setting_mode_list, because settingListInit builds
     * its items in this order and stores the selected index straight into settingMode.
     */
    public static final int  SETTING_MODE_INTERVAL = 1;
    public static final int SETTING_MODE_REPEAT = 2;

    /**
     * 模式参数设置key
     */
    // 自动旋转
    public static final String PAN_WORK_TIME_MIN = "pan_work_time_min";
    /**
     * Per-mode preference keys. setSettingParamsToSP1/SP2 and getSettingParamsBySP1/SP2 pick among
     * them by activeMode, and the first-wheel methods also by row.
     */
    public static final String PAN_WORK_TIME_S = "pan_work_time_s";
    public static final String PAN_INTERVAL = "pan_interval";
    public static final String PAN_REPEAT = "pan_repeat";

    // 自由滑行
    public static final String SLIDE_WORK_TIME_MIN = "slide_work_time_min";
    public static final String SLIDE_WORK_TIME_S = "slide_work_time_s";
    public static final String SLIDE_INTERVAL = "slide_interval";
    public static final String SLIDE_REPEAT = "slide_repeat";

    // 目标跟踪
    public static final String TARGET_WORK_TIME_MIN = "target_work_time_min";
    public static final String TARGET_WORK_TIME_S = "target_work_time_s";
    public static final String TARGET_INTERVAL = "target_interval";
    public static final String TARGET_REPEAT = "target_repeat";

    /**
     * 模式: 自动旋转、自由滑行、目标跟踪
     */
    public static final int ACTION_MODE_PAN = 0;
    /**
     * These values equal the banner position modulo 3, index modes_img and modes_str, and become
     * codes 1, 2 and 3 in the start frame built by sendMsgToStartMode.
     */
    public static final int ACTION_MODE_SLIDE = 1;
    public static final int ACTION_MODE_TARGET = 2;

    /**
     * 布局显示列表设置
     */
    public static final int LAYOUT_SETTING = 0;
    /**
     * Values of layoutParams. onTouch sends moves only in LAYOUT_HOME, or, with the setting panel
     * open, in SET_A or SET_B; LAYOUT_SETTING and LAYOUT_ACTION leave the direction keys silent.
     */
    public static final int LAYOUT_SETTING_SET_A = 1;
    public static final int LAYOUT_SETTING_SET_B = 2;
    public static final int LAYOUT_HOME = 10;
    public static final int LAYOUT_ACTION = 11;

    /**
     * Raw slider progress. The magnitude sent for a move is progress plus offset, so with progress
     * 0 the horizontal keys send 88 and the vertical keys 352.
     */
    private int progress_x = 0;
    private int progressXOffset = 88;
    private int progressYOffset = 352;
    private int progress_y = 0;

    private RelativeLayout layout_active_mode;
    private LinearLayout layout_setting;
    private ImageView iv_battery;
    private ImageView iv_bt_icon;
    private ImageView iv_bt_icon_anim;
    private ImageButton ib_camera, ib_setting, ib_up, ib_down, ib_left, ib_right, ib_start, ib_stop;
    private TextView active_mode_tv_worktime, active_mode_tv_speed_fs, active_mode_tv_speed_ap, active_mode_tv_photos;
    private RelativeLayout rl_auto_pan, rl_free_slide;
    private TextView active_mode_tv_name;
    private ImageView iv_anim_rotate_clockwise, iv_anim_null, iv_anim_translate_left;
    private CustomDiscreteSlider seek_h;
    private CustomDiscreteSlider seek_v;


    private LoopView setting_mode_list;
    private TextView setting_mode_list_top_view, setting_mode_list_bottom_view;
    private LoopView setting_params_lv1, setting_params_lv2;
    private TextView setting_params_units1, setting_params_units2;
    private TextView setting_params_top_tv, setting_params_bottom_tv;
    private LinearLayout setting_params_layout2;
    private LinearLayout setting_ll_holder_a, setting_ll_holder_b;
    private TextView setting_text_holder_a, setting_text_holder_b;
    private ImageView setting_text_holder_a_bg, setting_text_holder_b_bg;
    private RelativeLayout rl_controller_rotate;
    private Button bt_ok, bt_controller_rotate;

    private InfiniteBanner viewPager;
    private PagerAdapter adapter;
    private BluetoothManager mBluetoothManager = null;
    private boolean mConnected = false;
    private List<BluetoothGattService> mGattServiceList;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private BluetoothGattService bluetoothGattService;
    /**
     * Either 0 or 1. bt_controller_rotate toggles it together with a 45 degree turn of
     * rl_controller_rotate, and onTouch switches to two-axis moves when it is 1.
     */
    private int CONTROLLER_ROTATE = 0;

    /**
     * Starts at the banner's initial page.
     */
    private int activeMode = ACTION_MODE_SLIDE;
    /**
     * Current screen state among the LAYOUT_ constants. Written only through settingParams; read
     * by onTouch and by the holder-key clicks.
     */
    private int layoutParams = LAYOUT_HOME;
    /**
     * Row chosen in setting_mode_list. Together with activeMode it decides which stored value the
     * first parameter wheel reads and writes.
     */
    private int settingMode = SETTING_MODE_WORKTIME;
    /**
     * Holds at most one run timer: startMode cancels any earlier one before making a new one, and
     * Stop, onDestroy and a device stop report cancel it too.
     */
    private CountDownTimer countDownTimer;


    /**
     * Static, so these marks are shared by every instance of the activity, and only
     * unconnectParamsUpdate clears them. Each action mode has its own pair: pan uses
     * isAngleASet/isAngleBSet, slide isASet/isBSet, target isHolderASet/isHolderBSet.
     */
    private static boolean isWorktimeSetting = false;
    private static boolean isHolderASet = false;
    private static boolean isHolderBSet = false;
    private static boolean isASet = false;
    private static boolean isBSet = false;
    private static boolean isAngleBSet = false;
    private static boolean isAngleASet = false;

    /**
     * Scratch buffer for 11-value holder commands. Each builder clears and refills it, and
     * sendDataMsgHolder queues a copy, so rebuilding it never alters a message already queued.
     */
    private ArrayList<Integer> paramsABList = new ArrayList<>();
    private String deviceName;
    private HashMap<Integer, String> modes_str = new HashMap<>();
    /**
     * Backgrounds indexed by activeMode, in pan, slide, target order.
     */
    private int modes_img[] = {R.mipmap.layout_left_bg_ap, R.mipmap.layout_left_bg_fs, R.mipmap.layout_left_bg_ts};

    /**
     * Set when a notification reports state 1. A later state 2 ends the run only if this is set,
     * and clears it, so a stop report with no start before it is ignored.
     */
    private boolean isStarted = false;

    /**
     * Reads the device name and address from the Intent extras, which must be present, then gets
     * the adapter and requests the GATT connection before building the views. MyService is started
     * here and stopped in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btcontrol);
        Log.i(TAG, "onCreate[]");

        //获取Intent中的name和地址
        deviceName = getIntent().getExtras().getString(EXTRAS_DEVICE_NAME);
        deviceAddress = getIntent().getExtras().getString(EXTRAS_DEVICE_ADDRESS);
        /**
         * 初始化并连接设备
         */

        if (!initialize()) {
            Log.e(TAG, "Unable to initialize Bluetooth");
            finish();
        }
        //尝试连接蓝牙
        if (!connect(deviceAddress)) {
            finish();
        }
        startService(new Intent(this, MyService.class));
        // Must be set before initView, which picks Chinese or English start and stop images and
        // mode names from it.
        language = getLanguage(this);
        initViewPager();
        initView();
        BarUtils.setStatusBarVisibility(this,false);
        BarUtils.setNavBarColor(this, Color.BLACK);

    }

    /**
     * Refreshes the link icon on each return to the screen; the GATT callback refreshes it again
     * whenever the connection changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateBtIcon();
        Log.i(TAG, "onResume[]");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause[]");
    }

    /**
     * Order matters: the stop command is queued into handlersend, the flags and UI are reset, the
     * queue is cleared, and the timer stopped. The last write happens while the link is still up.
     * disconnect() and close() must come last, because close() nulls mBluetoothGatt and sendData
     * then writes nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendMsgToStopMode();
        unconnectParamsUpdate();
        stopService(new Intent(this, MyService.class));
        // Drops every frame still waiting in handlersend, including the stop command queued at the
        // start of this method.
        clearHandler(handlersend);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mConnected) {
            sendData(sendDataToHolder(paramsABList)); // the STOP queued above, written before the link closes
        }
        disconnect();
        close();
        Log.i(TAG, "onDestroy[]");
    }

    /**
     * 返回键处理
     */
    @Override
    public void onBackPressed() {
        // Closes one layer per press: the setting panel first, putting the keys back in home
        // state, then the run panel, and only then the activity. Hiding the run panel leaves the
        // countdown going, and its next tick through updateModeUI shows the panel again.
        if (layout_setting.getVisibility() == View.VISIBLE) {
            layout_setting.setVisibility(View.GONE);
            settingParams(LAYOUT_HOME);
        } else if (layout_active_mode.getVisibility() == View.VISIBLE) {
            layout_active_mode.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Returns 0 for Chinese and 1 for English. Any other language, for example "fr", also yields
     * 0, so the Chinese start and stop images and mode names are chosen.
     */
    public int getLanguage(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return language.endsWith("zh") ? 0 : language.endsWith("en") ? 1 : 0;
    }


    /**
     * Sets up the mode banner. Its selection drives activeMode, which every setting read and write
     * and every start frame depends on.
     */
    private void initViewPager() {
        Log.i(TAG, "initViewPager[]");
        viewPager = findViewById(R.id.view_pager);
        adapter = new ThreeDImageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter); // 设置适配器
        viewPager.setPageTransformer(true, new RotateTransformer()); // 设置转场效果：翻转
        // 设置预加载页面的个数
        viewPager.setOffscreenPageLimit(adapter.getCount());
        // Item 1 is free slide, which is the value activeMode starts with.
        viewPager.setCurrentItem(1); // 设置起始中间那一页
        // A negative margin makes the neighbouring pages overlap the current one by 230 pixels.
        viewPager.setPageMargin(-230);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Banner positions can go past 2, so the modulo folds them onto the three modes;
                // position 4 gives 1, free slide. The wheels are then reloaded so they show the
                // new mode's stored values for the row already chosen.
                activeMode = position % 3;
                settingScrollUpdate(settingMode);
                Log.e(TAG, "onPageSelected: activeMode=" + activeMode);
            }
        });

    }

    /**
     * Binds views, fills the mode names by language, loads the setting wheels and registers
     * listeners. It must run after language is set, and settingListInit inside it needs the wheel
     * views bound just above.
     */
    private void initView() {
        Log.i(TAG, "initView[]");
        layout_active_mode = findViewById(R.id.layout_active_mode);
        layout_setting = findViewById(R.id.layout_setting);

        iv_battery = findViewById(R.id.iv_battery);
        iv_bt_icon = findViewById(R.id.iv_bt_icon);
        iv_bt_icon_anim = findViewById(R.id.iv_bt_icon_anim);
        ib_camera = findViewById(R.id.ib_camera);
        ib_up = findViewById(R.id.ib_up);
        ib_left = findViewById(R.id.ib_left);
        ib_right = findViewById(R.id.ib_right);
        ib_down = findViewById(R.id.ib_down);
        ib_setting = findViewById(R.id.ib_setting);
        ib_start = findViewById(R.id.ib_start);
        ib_stop = findViewById(R.id.ib_stop);
        // Language 0 gets the Chinese button images and mode names; every other value gets English
        // ones.
        if (language == 0) {
            ib_start.setImageResource(R.mipmap.ib_start_zh);
            ib_stop.setImageResource(R.mipmap.ib_stop_zh);
            modes_str.put(0, "自动旋转");
            modes_str.put(1, "自由滑行");
            modes_str.put(2, "目标跟踪");
        } else {
            ib_start.setImageResource(R.mipmap.ib_start_en);
            ib_stop.setImageResource(R.mipmap.ib_stop_en);
            modes_str.put(0, "AUTO PAN");
            modes_str.put(1, "FREE SLIDE");
            modes_str.put(2, "TARGET SLIDE");
        }

        active_mode_tv_name = findViewById(R.id.active_mode_tv_name);
        active_mode_tv_worktime = findViewById(R.id.active_mode_tv_worktime);

        rl_auto_pan = findViewById(R.id.rl_auto_pan);
        iv_anim_rotate_clockwise = findViewById(R.id.iv_anim_rotate);
        active_mode_tv_speed_ap = findViewById(R.id.ative_mode_tv_speed_ap);

        rl_free_slide = findViewById(R.id.rl_free_slide);
        iv_anim_null = findViewById(R.id.iv_anim_null);
        iv_anim_translate_left = findViewById(R.id.iv_anim_left);
        active_mode_tv_speed_fs = findViewById(R.id.active_mode_tv_speed_fs);

        active_mode_tv_photos = findViewById(R.id.active_mode_tv_photos);
        setting_mode_list_top_view = findViewById(R.id.setting_mode_list_top_view);
        setting_mode_list_bottom_view = findViewById(R.id.setting_mode_list_bottom_view);
        setting_mode_list = findViewById(R.id.setting_mode_list);
        setting_params_lv1 = findViewById(R.id.setting_params_lv1);
        setting_params_lv2 = findViewById(R.id.setting_params_lv2);
        setting_params_top_tv = findViewById(R.id.setting_params_top_tv);
        setting_params_bottom_tv = findViewById(R.id.setting_params_bottom_tv);
        setting_params_units1 = findViewById(R.id.setting_params_units1);
        setting_params_units2 = findViewById(R.id.setting_params_units2);
        setting_params_layout2 = findViewById(R.id.setting_params_layout2);
        setting_ll_holder_a = findViewById(R.id.setting_ll_holder_a);
        setting_text_holder_a = findViewById(R.id.setting_text_holder_a);
        setting_text_holder_a_bg = findViewById(R.id.setting_text_holder_a_bg);
        setting_ll_holder_b = findViewById(R.id.setting_ll_holder_b);
        setting_text_holder_b = findViewById(R.id.setting_text_holder_b);
        setting_text_holder_b_bg = findViewById(R.id.setting_text_holder_b_bg);
        rl_controller_rotate = findViewById(R.id.rl_controller_rotate);
        bt_ok = findViewById(R.id.bt_ok);
        bt_controller_rotate = findViewById(R.id.bt_controller_rotate);

        //为setting布局的选择列表设置数据
        settingListInit();

        // The direction keys get both listeners: onTouch sends the press and release moves, while
        // onClick ignores them.
        ib_up.setOnTouchListener(this);
        ib_left.setOnTouchListener(this);
        ib_right.setOnTouchListener(this);
        ib_down.setOnTouchListener(this);
        ib_up.setOnClickListener(this);
        ib_left.setOnClickListener(this);
        ib_right.setOnClickListener(this);
        ib_down.setOnClickListener(this);
        ib_start.setOnClickListener(this);
        ib_stop.setOnClickListener(this);
        ib_setting.setOnClickListener(this);
        // Tapping the run panel's time or photo text opens the setting panel.
        active_mode_tv_worktime.setOnClickListener(this);
        active_mode_tv_photos.setOnClickListener(this);
        setting_ll_holder_a.setOnClickListener(this);
        setting_ll_holder_b.setOnClickListener(this);
        bt_ok.setOnClickListener(this);
        bt_controller_rotate.setOnClickListener(this);
        initSeekBar();
    }

    /**
     * Restores both sliders from SPUtils and keeps progress_x/progress_y, the stored value and the
     * label in step on every change. Labels show progress plus offset, so a stored horizontal
     * progress of 12 reads 100 and a vertical progress of 0 reads 352.
     */
    private void initSeekBar() {
        progress_x = SPUtils.getInstance().getInt(DISCRETE_SLIDER_PROGRESS_H, 0);
        progress_y = SPUtils.getInstance().getInt(DISCRETE_SLIDER_PROGRESS_V, 0);

        seek_h = findViewById(R.id.seek_h);
        seek_h.setOrientation(DiscreteSlider.HORIZONTAL);
        seek_h.setOnValueChangedListener(new DiscreteSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int progress, boolean fromUser) {
                super.onValueChanged(progress, fromUser);
                progress_x = progress;
                SPUtils.getInstance().put(DISCRETE_SLIDER_PROGRESS_H, progress_x);
                Log.e(TAG, "onValueChanged: progress=" + progress);
                ((TextView) findViewById(R.id.tv_seek_h)).setText(progress_x + progressXOffset + "");

            }

            @Override
            public void onValueChanged(int progressMin, int progressMax, boolean fromUser) {
                super.onValueChanged(progressMin, progressMax, fromUser);

            }
        });
        // The label is also written directly below, so it is right whether or not setProgress
        // calls the listener back.
        seek_h.setProgress(SPUtils.getInstance().getInt(DISCRETE_SLIDER_PROGRESS_H, 0));
        ((TextView) findViewById(R.id.tv_seek_h)).setText(progress_x + progressXOffset + "");

        seek_v = findViewById(R.id.seek_v);
        seek_v.setOrientation(DiscreteSlider.VERTICAL);
        seek_v.setOnValueChangedListener(new DiscreteSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int progress, boolean fromUser) {
                super.onValueChanged(progress, fromUser);
                progress_y = progress;
                ((TextView) findViewById(R.id.tv_seek_v)).setText(progress_y + progressYOffset + "");
                SPUtils.getInstance().put(DISCRETE_SLIDER_PROGRESS_V, progress_y);
                Log.e(TAG, "onValueChanged: progress=" + progress);
            }

            @Override
            public void onValueChanged(int progressMin, int progressMax, boolean fromUser) {

                super.onValueChanged(progressMin, progressMax, fromUser);
            }
        });
        seek_v.setProgress(SPUtils.getInstance().getInt(DISCRETE_SLIDER_PROGRESS_V, 0));
        ((TextView) findViewById(R.id.tv_seek_v)).setText(progress_y + progressYOffset + "");
    }

    private void updateBtIcon() {
        // Shows the steady icon while connected and a fading one otherwise; clearAnimation stops
        // the fade started by an earlier disconnected state.
        if (mConnected) {
            iv_bt_icon.setVisibility(View.VISIBLE);
            iv_bt_icon_anim.setVisibility(View.GONE);
            iv_bt_icon_anim.clearAnimation();
        } else {
            iv_bt_icon.setVisibility(View.GONE);
            iv_bt_icon_anim.setVisibility(View.VISIBLE);
            Animation fade = AnimationUtils.loadAnimation(this, R.anim.bt_icon_fade);
            iv_bt_icon_anim.startAnimation(fade);
        }
    }

    /**
     * 设置列表初始化
     */
    private void settingListInit() {
        // Rows are work time, interval and repeat, matching the SETTING_MODE_ values, so the
        // chosen index is stored directly as settingMode before the wheels are redrawn.
        List<String> itemList1 = getItems(getResources().getString(R.string.setting_worktime), getResources().getString(R.string.setting_interval), getResources().getString(R.string.setting_repeat));
        setting_mode_list.setItems(itemList1);
        setting_mode_list.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                settingMode = index;
                settingScrollUpdate(index);
            }
        });

        // The first wheel starts with 11 items, 0 to 10, for minutes; settingScrollUpdate replaces
        // the list when another row is chosen.
        setting_params_lv1.setItems(getItems(11));
        setting_params_lv1.setInitPosition(getSettingParamsBySP1(settingMode));
        setting_params_lv1.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // The stored value is read before the write below, so the repeat check compares
                // with what was stored before this selection. Example: repeat stored as 0 and the
                // wheel settles on 0, so the wheel moves to 1 and 1 is stored.
                int stored = getSettingParamsBySP1(settingMode);
                setSettingParamsToSP1(index);

                // Settling on the item already stored toggles repeat.
                if (settingMode == SETTING_MODE_REPEAT) {
                    if (index == stored) {
                        int new_index = (index + 1) % 2;
                        setting_params_lv1.setCurrentPosition(new_index);
                        setSettingParamsToSP1(new_index);
                    }
                }
            }
        });

        // The second wheel holds seconds 0 to 59 and is visible only on the work-time row. Its
        // listener stores through setSettingParamsToSP2, which writes nothing on other rows.
        setting_params_lv2.setItems(getItems(60));
        setting_params_lv2.setInitPosition(getSettingParamsBySP1(settingMode));
        setting_params_lv2.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                setSettingParamsToSP2(index);
            }
        });

        // Runs last, so both wheels and the neighbour labels end up positioned from stored values
        // for the work-time row, whatever initial positions were set above.
        settingScrollUpdate(SETTING_MODE_WORKTIME);
    }

    private List<String> getItems(int count) {
        // Builds "0" to count-1 as strings: 11 gives minute values 0..10, 60 gives 0..59. A
        // negative count gives an empty list.
        if (count < 0) {
            return new ArrayList<>();
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(String.valueOf(i));
        }
        return items;
    }

    private List<String> getItems(String... content) {
        // Copies the given labels into a new list in order; no labels gives an empty list.
        if (content.length <= 0) {
            return new ArrayList<>();
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < content.length; i++) {
            items.add(content[i]);
        }

        return items;
    }

    private List<String> getSettingItems() {
        List<String> list = new ArrayList<>();
        // Items for the first wheel on the current row: minutes 0..10, interval seconds 0..59, or
        // two repeat labels whose positions 0 and 1 are the stored repeat values.
        switch (settingMode) {
            case SETTING_MODE_WORKTIME:
                list = getItems(11);
                break;
            case SETTING_MODE_INTERVAL:
                list = getItems(60);
                break;
            case SETTING_MODE_REPEAT:
                list = getItems(getResources().getString(R.string.setting_repeat_result1), getResources().getString(R.string.setting_repeat_result0));
                break;
        }
        return list;
    }


    private void setSettingParamsToSP1(int position) {
        // Stores a first-wheel position under the key for the current row and action mode. The
        // position is the value itself, so minute position 3 means 3 minutes and interval position
        // 5 means 5 seconds. Unknown modes store nothing.
        switch (settingMode) {
            case SETTING_MODE_WORKTIME:
                switch (activeMode) {
                    case ACTION_MODE_PAN:
                        SPUtils.getInstance().put(PAN_WORK_TIME_MIN, position);
                        break;
                    case ACTION_MODE_SLIDE:
                        SPUtils.getInstance().put(SLIDE_WORK_TIME_MIN, position);
                        break;
                    case ACTION_MODE_TARGET:

                        SPUtils.getInstance().put(TARGET_WORK_TIME_MIN, position);
                        break;
                }
                break;
            case SETTING_MODE_INTERVAL:
                switch (activeMode) {
                    case ACTION_MODE_PAN:
                        SPUtils.getInstance().put(PAN_INTERVAL, position);
                        break;
                    case ACTION_MODE_SLIDE:
                        SPUtils.getInstance().put(SLIDE_INTERVAL, position);
                        break;
                    case ACTION_MODE_TARGET:
                        SPUtils.getInstance().put(TARGET_INTERVAL, position);
                        break;
                }

                break;
            case SETTING_MODE_REPEAT:
                switch (activeMode) {
                    case ACTION_MODE_PAN:
                        SPUtils.getInstance().put(PAN_REPEAT, position);
                        break;
                    case ACTION_MODE_SLIDE:
                        SPUtils.getInstance().put(SLIDE_REPEAT, position);
                        break;
                    case ACTION_MODE_TARGET:
                        SPUtils.getInstance().put(TARGET_REPEAT, position);
                        break;
                }
                break;
        }
    }


    private void setSettingParamsToSP2(int position) {

        // Seconds are stored only on the work-time row; on the other rows the second wheel is
        // hidden and this writes nothing.
        if (settingMode == SETTING_MODE_WORKTIME) {
            switch (activeMode) {
                case ACTION_MODE_PAN:
                    SPUtils.getInstance().put(PAN_WORK_TIME_S, position);
                    break;
                case ACTION_MODE_SLIDE:
                    SPUtils.getInstance().put(SLIDE_WORK_TIME_S, position);

                    break;
                case ACTION_MODE_TARGET:
                    SPUtils.getInstance().put(TARGET_WORK_TIME_S, position);
                    break;
            }
        }

    }


    private int getSettingParamsBySP1(int setMode) {
        // Reads the stored value for the given row of the current action mode. Defaults are 0 for
        // work time and repeat and 2 seconds for interval.
        if (activeMode == ACTION_MODE_PAN) {
            switch (setMode) {
                case SETTING_MODE_WORKTIME:
                    return SPUtils.getInstance().getInt(PAN_WORK_TIME_MIN, 0);

                case SETTING_MODE_INTERVAL:
                    return SPUtils.getInstance().getInt(PAN_INTERVAL, 2);

                case SETTING_MODE_REPEAT:
                    return SPUtils.getInstance().getInt(PAN_REPEAT, 0);

            }
        } else if (activeMode == ACTION_MODE_SLIDE) {
            switch (setMode) {
                case SETTING_MODE_WORKTIME:
                    return SPUtils.getInstance().getInt(SLIDE_WORK_TIME_MIN, 0);

                case SETTING_MODE_INTERVAL:

                    return SPUtils.getInstance().getInt(SLIDE_INTERVAL, 2);

                case SETTING_MODE_REPEAT:
                    return SPUtils.getInstance().getInt(SLIDE_REPEAT, 0);
            }
        } else if (activeMode == ACTION_MODE_TARGET) {
            switch (setMode) {
                case SETTING_MODE_WORKTIME:
                    return SPUtils.getInstance().getInt(TARGET_WORK_TIME_MIN, 0);

                case SETTING_MODE_INTERVAL:
                    return SPUtils.getInstance().getInt(TARGET_INTERVAL, 2);

                case SETTING_MODE_REPEAT:
                    return SPUtils.getInstance().getInt(TARGET_REPEAT, 0);
            }
        }
        // An unknown action mode or row gives 0.
        return 0;
    }

    private int getSettingParamsBySP2() {

        // Stored work-time seconds for the current action mode; 0 when nothing is stored or the
        // mode is unknown.
        if (activeMode == ACTION_MODE_PAN) {
            return SPUtils.getInstance().getInt(PAN_WORK_TIME_S, 0);
        } else if (activeMode == ACTION_MODE_SLIDE) {
            return SPUtils.getInstance().getInt(SLIDE_WORK_TIME_S, 0);
        } else if (activeMode == ACTION_MODE_TARGET) {
            return SPUtils.getInstance().getInt(TARGET_WORK_TIME_S, 0);
        }

        return 0;
    }


    private void settingScrollUpdate(int index) {

        // Redraws the setting panel for one row: the labels above and below the row list name the
        // neighbouring rows, the text views beside the wheel show the neighbours' stored values,
        // and the first wheel is reloaded with this row's items and stored position. It reads
        // activeMode, so it also refreshes the values after a banner page change.
        switch (index) {
            case SETTING_MODE_INTERVAL:

                setting_mode_list_top_view.setText(getResources().getString(R.string.setting_worktime));
                setting_mode_list_bottom_view.setText(getResources().getString(R.string.setting_repeat));

                setting_params_top_tv.setVisibility(View.VISIBLE);
                // Work time reads as minutes then seconds; 2 and 30 give "2m30s".
                setting_params_top_tv.setText(getSettingParamsBySP1(SETTING_MODE_WORKTIME) + "m" + getSettingParamsBySP2() + "s");

                setting_params_bottom_tv.setVisibility(View.VISIBLE);
                // Repeat value 0 shows result1 and 1 shows result0, the same order getSettingItems
                // builds; any other value leaves the text as it was.
                switch (getSettingParamsBySP1(SETTING_MODE_REPEAT)) {
                    case 0:
                        setting_params_bottom_tv.setText(R.string.setting_repeat_result1);
                        break;
                    case 1:
                        setting_params_bottom_tv.setText(R.string.setting_repeat_result0);
                        break;
                }

                setting_params_units1.setText("s");
                setting_params_layout2.setVisibility(View.INVISIBLE);
                setting_params_units2.setVisibility(View.INVISIBLE);
                setting_params_lv1.setItems(getSettingItems());
                // The numeric lists wrap around; the two-item repeat list below does not.
                setting_params_lv1.setLoop(true);
                setting_params_lv1.setCurrentPosition(getSettingParamsBySP1(SETTING_MODE_INTERVAL));

                break;
            case SETTING_MODE_WORKTIME:
                setting_mode_list_top_view.setText("");
                setting_mode_list_bottom_view.setText(getResources().getString(R.string.setting_interval));

                setting_params_top_tv.setVisibility(View.INVISIBLE);

                setting_params_bottom_tv.setVisibility(View.VISIBLE);
                setting_params_bottom_tv.setText(getSettingParamsBySP1(SETTING_MODE_INTERVAL) + "s");

                setting_params_units1.setText("m");
                setting_params_layout2.setVisibility(View.VISIBLE);
                setting_params_units2.setVisibility(View.VISIBLE);
                setting_params_lv1.setItems(getSettingItems());
                setting_params_lv1.setLoop(true);
                setting_params_lv1.setCurrentPosition(getSettingParamsBySP1(SETTING_MODE_WORKTIME));

                // Only the work-time row positions the seconds wheel, since only that row shows
                // setting_params_layout2.
                setting_params_lv2.setCurrentPosition(getSettingParamsBySP2());
                break;
            case SETTING_MODE_REPEAT:
                setting_mode_list_top_view.setText(getResources().getString(R.string.setting_interval));
                setting_mode_list_bottom_view.setText("");

                setting_params_top_tv.setVisibility(View.VISIBLE);
                setting_params_top_tv.setText(getSettingParamsBySP1(SETTING_MODE_INTERVAL) + "s");

                setting_params_bottom_tv.setVisibility(View.INVISIBLE);
                setting_params_units1.setText("");
                setting_params_layout2.setVisibility(View.INVISIBLE);
                setting_params_units2.setVisibility(View.INVISIBLE);

                setting_params_lv1.setItems(getSettingItems());
                setting_params_lv1.setLoop(false);
                setting_params_lv1.setCurrentPosition(getSettingParamsBySP1(SETTING_MODE_REPEAT));
                break;
        }
    }

    public void onClickCamera(View view) {
        // Queues the photo operation frame and plays the shutter sound at once; the frame leaves
        // 400 ms later, and only if the link is up then.
        switch (view.getId()) {
            case R.id.ib_camera:
                sendDataMsgTakePhoto();
                SoundManager.getInstance().playSound_camera();
                break;
            default:
                break;
        }
    }

    /**
     * Sends a move frame on ACTION_DOWN and a zero move on ACTION_UP, so a key drives only while
     * held. Which keys respond depends on CONTROLLER_ROTATE, whether the setting panel is open and
     * layoutParams. Returning false leaves the event to the button, so the click still follows.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // These are recomputed on every touch from the sliders, as magnitude = progress + offset.
        // Example: progress_x 12 gives MOVE_RIGHT 100 and MOVE_LEFT -100; progress_y 0 gives
        // MOVE_TOP -352 and MOVE_BOTTOM 352.
        MOVE_TOP = -(progress_y + progressYOffset);
        // Magnitudes are taken fresh on every touch, so a slider change applies to the next press
        // without any other update.
        MOVE_BOTTOM = progress_y + progressYOffset;
        MOVE_RIGHT = progress_x + progressXOffset;
        MOVE_LEFT = -(progress_x + progressXOffset);

        // Straight state: each key drives one axis. Rotated state: each key drives both axes at
        // once.
        switch (CONTROLLER_ROTATE) {
            case 0:
                if (layout_setting.getVisibility() == View.VISIBLE) {
                    // While A or B is being placed, the allowed keys follow the mode: pan moves
                    // only vertically, slide only horizontally, target both ways. Other keys in
                    // that mode send nothing, not even on release.
                    if (layoutParams == LAYOUT_SETTING_SET_A || layoutParams == LAYOUT_SETTING_SET_B) {
                        switch (v.getId()) {
                            case R.id.ib_up:
                                if (activeMode == ACTION_MODE_PAN || activeMode == ACTION_MODE_TARGET) {
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            sendDataMsgToMove(0, MOVE_TOP);
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            sendDataMsgToMove(0, 0);
                                            break;
                                    }
                                }
                                break;

                            case R.id.ib_down:
                                if (activeMode == ACTION_MODE_PAN || activeMode == ACTION_MODE_TARGET) {
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            sendDataMsgToMove(0, MOVE_BOTTOM);
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            sendDataMsgToMove(0, 0);
                                            break;
                                    }
                                }
                                break;
                            case R.id.ib_left:
                                if (activeMode == ACTION_MODE_SLIDE || activeMode == ACTION_MODE_TARGET) {
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            // The left key sends the negative x value and the
                                            // right key the positive one, following the signs of
                                            // MOVE_LEFT and MOVE_RIGHT.
                                            sendDataMsgToMove(MOVE_LEFT, 0);
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            sendDataMsgToMove(0, 0);
                                            break;
                                    }
                                }
                                break;
                            case R.id.ib_right:
                                if (activeMode == ACTION_MODE_SLIDE || activeMode == ACTION_MODE_TARGET) {
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            sendDataMsgToMove(MOVE_RIGHT, 0);
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            sendDataMsgToMove(0, 0);
                                            break;
                                    }
                                }
                                break;

                            default:
                                break;
                        }

                    }
                } else {
                    // Outside the setting panel the keys work only on the home layout, not while a
                    // run has set LAYOUT_ACTION.
                    if (layoutParams == LAYOUT_HOME) {
                        switch (v.getId()) {
                            case R.id.ib_up:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(0, MOVE_TOP);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;

                            case R.id.ib_down:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(0, MOVE_BOTTOM);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;
                            case R.id.ib_left:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_LEFT, 0);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;
                            case R.id.ib_right:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_RIGHT, 0);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }

                break;
            case 1:
                // Rotated mapping: up is left plus top, down is right plus bottom, left is left
                // plus bottom, right is right plus top. With both sliders at 0, up sends (-88,
                // -352). No per-mode axis limit applies in this state.
                if (layout_setting.getVisibility() == View.VISIBLE) {
                    if (layoutParams == LAYOUT_SETTING_SET_A || layoutParams == LAYOUT_SETTING_SET_B) {
                        switch (v.getId()) {
                            case R.id.ib_up:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_LEFT, MOVE_TOP);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;

                            case R.id.ib_down:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_RIGHT, MOVE_BOTTOM);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;
                            case R.id.ib_left:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_LEFT, MOVE_BOTTOM);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;
                            case R.id.ib_right:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_RIGHT, MOVE_TOP);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;

                            default:
                                break;
                        }

                    }
                } else {
                    if (layoutParams == LAYOUT_HOME) {
                        switch (v.getId()) {
                            case R.id.ib_up:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_LEFT, MOVE_TOP);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;

                            case R.id.ib_down:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_RIGHT, MOVE_BOTTOM);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;
                            case R.id.ib_left:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_LEFT, MOVE_BOTTOM);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;
                            case R.id.ib_right:
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        sendDataMsgToMove(MOVE_RIGHT, MOVE_TOP);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        sendDataMsgToMove(0, 0);
                                        break;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
                break;
        }
        // false keeps the touch from being consumed, so the button's own press handling and click
        // still run.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Handles every click target registered in initView.
        switch (v.getId()) {
            case R.id.ib_up:
            case R.id.ib_left:
            case R.id.ib_right:
            case R.id.ib_down:
                // Handled in onTouch; the click that follows each press needs no action.
                break;
            case R.id.ib_start:
                // Start needs a non-zero work time for the current mode and one complete A/B pair
                // of any mode; startMode then checks the pair belonging to the current mode.
                if (!isSettingParams_worktime()) {
                    Toast.makeText(this, R.string.please_setting_worktime, Toast.LENGTH_SHORT).show();
                } else if (!isSettingParams_AB()) {
                    Toast.makeText(this, R.string.please_setting_params, Toast.LENGTH_LONG).show();
                } else {
                    startMode();
                }
                break;

            case R.id.ib_stop:
                // Cancels the local countdown, queues the stop frame and brings back the start
                // button.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                sendMsgToStopMode();
                stopModeUI();

                break;
            case R.id.ib_setting:
                // While a run panel is shown, this only sets the layout state; otherwise it
                // toggles the setting panel and switches between setting and home state.
                if (layout_active_mode.getVisibility() == View.VISIBLE) {
                    settingParams(LAYOUT_ACTION);
                } else {
                    if (layout_setting.getVisibility() == View.GONE) {
                        layout_setting.setVisibility(View.VISIBLE);
                        settingParams(LAYOUT_SETTING);
                    } else {
                        layout_setting.setVisibility(View.GONE);
                        settingParams(LAYOUT_HOME);
                    }
                }
                break;

            case R.id.active_mode_tv_worktime:
            case R.id.active_mode_tv_photos:
            case R.id.rl_auto_pan:
                layout_setting.setVisibility(View.VISIBLE);
                settingParams(LAYOUT_SETTING);
                break;
            case R.id.setting_ll_holder_a:
                // A can be picked only from the plain setting state or while A is already active;
                // if A is already active, the user is told to press OK. Picking it highlights A,
                // which turns on the direction keys, and queues a zero move.
                if (layoutParams == LAYOUT_SETTING || layoutParams == LAYOUT_SETTING_SET_A) {
                    if (setting_text_holder_a_bg.getVisibility() == View.VISIBLE) {
                        Toast.makeText(this, R.string.please_click_ok, Toast.LENGTH_SHORT).show();
                    } else {
                        bt_ok.setText("OK");
                        Toast.makeText(this, R.string.please_setting_holder_a_start, Toast.LENGTH_SHORT).show();
                        settingParams(LAYOUT_SETTING_SET_A);
                        // A zero move is queued when the keys become active for placing the point.
                        sendDataMsgToMove(0, 0);
                    }
                }

                break;
            case R.id.setting_ll_holder_b:
                if (layoutParams == LAYOUT_SETTING || layoutParams == LAYOUT_SETTING_SET_B) {
                    if (setting_text_holder_b_bg.getVisibility() == View.VISIBLE) {
                        Toast.makeText(this, R.string.please_click_ok, Toast.LENGTH_SHORT).show();
                    } else {
                        bt_ok.setText("OK");
                        Toast.makeText(this, R.string.please_setting_holder_b_start, Toast.LENGTH_SHORT).show();
                        settingParams(LAYOUT_SETTING_SET_B);
                        sendDataMsgToMove(0, 0);
                    }
                }

                break;
            case R.id.bt_ok:
                // OK confirms whichever point is active, shown by its visible background: it
                // returns to LAYOUT_SETTING, which silences the direction keys, sends the holder
                // command with 1 for A or 2 for B, and marks the flag of the current mode's pair.
                if (setting_text_holder_a_bg.getVisibility() == View.VISIBLE) {
                    settingParams(LAYOUT_SETTING);  //ok后方向键失效
                    Toast.makeText(this, R.string.please_setting_holder_a_stop, Toast.LENGTH_SHORT).show();
                    sendMsgToSetAB(1);

                    switch (activeMode) {
                        case ACTION_MODE_PAN:
                            isAngleASet = true;
                            break;
                        case ACTION_MODE_SLIDE:
                            isASet = true;
                            break;
                        case ACTION_MODE_TARGET:
                            isHolderASet = true;
                            break;
                    }
                }
                if (setting_text_holder_b_bg.getVisibility() == View.VISIBLE) {
                    settingParams(LAYOUT_SETTING);
                    Toast.makeText(this, R.string.please_setting_holder_b_stop, Toast.LENGTH_SHORT).show();
                    sendMsgToSetAB(2);

                    switch (activeMode) {
                        case ACTION_MODE_PAN:
                            isAngleBSet = true;
                            break;
                        case ACTION_MODE_SLIDE:
                            isBSet = true;
                            break;
                        case ACTION_MODE_TARGET:
                            isHolderBSet = true;
                            break;
                    }
                }
                // Pressing OK with neither point active only clears this text.
                bt_ok.setText("");
                break;
            case R.id.bt_controller_rotate:
                // Turns the key panel and flips onTouch between one-axis and two-axis moves.
                if (CONTROLLER_ROTATE == 0) {
                    rl_controller_rotate.setRotation(45);
                    CONTROLLER_ROTATE = 1;
                } else {
                    rl_controller_rotate.setRotation(0);
                    CONTROLLER_ROTATE = 0;
                }
                break;

            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    /**
     * 设置
     */
    private void sendMsgToSetAB(int value) {
        // Builds the 11-value holder command 8, 3, value, value and seven zeros, so A gives
        // 8,3,1,1,0,... and B gives 8,3,2,2,0,.... The clear inside this check keeps the list at
        // exactly 11 values for the three action modes.
        if (activeMode == ACTION_MODE_PAN || activeMode == ACTION_MODE_SLIDE || activeMode == ACTION_MODE_TARGET) {
            paramsABList.clear();
            paramsABList.add(0x8);
            paramsABList.add(0x3);
            paramsABList.add(value);
            paramsABList.add(value);
        }
        // The seven trailing zeros bring the list to the 11 entries sendDataToHolder reads.
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        sendDataMsgHolder(paramsABList);
    }

    /**
     * Builds the 11-value start command: 0x20, mode code 1 pan, 2 slide or 3 target, two zeros, a,
     * minutes, seconds, repeat, two zeros, interval. Example: slide, 2m30s, interval 5, repeat off
     * gives 20 02 00 00 00 02 1E 00 00 00 05.
     */
    private void sendMsgToStartMode(int a, int worktime_min, int worktime_s, int param_interval, int param_repeat) {

        paramsABList.clear();
        paramsABList.add(0x20);
        switch (activeMode) {
            case ACTION_MODE_PAN:
                paramsABList.add(0x1);
                break;
            case ACTION_MODE_SLIDE:
                paramsABList.add(0x2);
                break;
            case ACTION_MODE_TARGET:
                paramsABList.add(0x3);
                break;
        }
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(a);
        paramsABList.add(worktime_min);
        paramsABList.add(worktime_s);
        paramsABList.add(param_repeat);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(param_interval);
        sendDataMsgHolder(paramsABList);
    }

    /**
     * The stop command: 0x20, mode code 0, then 2, 2 and seven zeros. Framed it becomes 0D 04 0B
     * 20 00 02 02 00 00 00 00 00 00 00 33 AA, with checksum 0x33 = 4 + 11 + 32 + 2 + 2.
     */
    private void sendMsgToStopMode() {
        paramsABList.clear();
        paramsABList.add(0x20);
        paramsABList.add(0x0);
        paramsABList.add(0x2);
        paramsABList.add(0x2);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        paramsABList.add(0x0);
        sendDataMsgHolder(paramsABList);
    }

    /**
     * Work time counts as set unless both minutes and seconds are 0 for the current mode, so 0m1s
     * passes. The answer is also kept in isWorktimeSetting.
     */
    private boolean isSettingParams_worktime() {
        if (getSettingParamsBySP1(SETTING_MODE_WORKTIME) == 0 && getSettingParamsBySP2() == 0) {
            isWorktimeSetting = false;
        } else {
            isWorktimeSetting = true;
        }
        Log.d(TAG, "status ==> isWorktimeSetting = " + isWorktimeSetting);
        return isWorktimeSetting;
    }

    private boolean isSettingParams_AB() {
        // True when any mode's pair is complete, not only the current mode's; startMode makes the
        // per-mode check.
        if ((isHolderASet && isHolderBSet) || (isASet && isBSet) || (isAngleASet && isAngleBSet)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the layout state and highlights the point being placed: red text and visible
     * background for A or B, both white for LAYOUT_SETTING. LAYOUT_HOME and LAYOUT_ACTION only
     * change layoutParams and leave the highlights as they were. The visible backgrounds are what
     * the OK click reads to know which point it confirms.
     */
    private void settingParams(int layout) {
        layoutParams = layout;
        switch (layout) {
            case LAYOUT_SETTING:  //参数设置
                setting_text_holder_a.setTextColor(getResources().getColor(android.R.color.white));
                setting_text_holder_a_bg.setVisibility(View.GONE);
                setting_text_holder_b.setTextColor(getResources().getColor(android.R.color.white));
                setting_text_holder_b_bg.setVisibility(View.GONE);
                break;
            case LAYOUT_SETTING_SET_A:  //AB_A设置
                setting_text_holder_a.setTextColor(getResources().getColor(R.color.common_color_red));
                setting_text_holder_a_bg.setVisibility(View.VISIBLE);
                setting_text_holder_b.setTextColor(getResources().getColor(android.R.color.white));
                setting_text_holder_b_bg.setVisibility(View.GONE);
                break;
            case LAYOUT_SETTING_SET_B:   //AB_B设置
                setting_text_holder_a.setTextColor(getResources().getColor(android.R.color.white));
                setting_text_holder_a_bg.setVisibility(View.GONE);
                setting_text_holder_b.setTextColor(getResources().getColor(R.color.common_color_red));
                setting_text_holder_b_bg.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void startMode() {
        // Reads the current mode's stored values, replaces any earlier timer and starts a new one,
        // then sends the start frame only if the mode's own A/B pair is set; otherwise the new
        // timer is cancelled and a toast names the missing points.
        int mode_work_time_min = getSettingParamsBySP1(SETTING_MODE_WORKTIME);
        int mode_work_time_s = getSettingParamsBySP2();
        int mode_interval = getSettingParamsBySP1(SETTING_MODE_INTERVAL);
        int mode_repeat = getSettingParamsBySP1(SETTING_MODE_REPEAT);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        LogUtils.e("============ BTControlActivity startMode()===mode_work_time_min=" + mode_work_time_min + ",mode_work_time_s=" + mode_work_time_s + ",mode_interval" + mode_interval);
        if (mode_repeat == 0) {
            // Repeat off: the timer runs the work time once; 2m30s gives 150000 ms, with a tick
            // each second.
            countDownTimer = new CountDownTimer(mode_work_time_min * 1000 * 60 + mode_work_time_s * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    int completeTime = (int) (((mode_work_time_min * 1000 * 60 + mode_work_time_s * 1000) - millisUntilFinished) / 1000);
                    // Each tick turns elapsed time into seconds and photos into elapsed seconds
                    // divided by the interval, so 12 s with interval 5 shows 2; an interval of 0
                    // shows 0.
                    updateModeUI(mode_interval == 0 ? 0 : completeTime / mode_interval, completeTime);
                    LogUtils.e("============ BTControlActivity onTick()===millisUntilFinished=" + millisUntilFinished + ",completeTime=" + completeTime);
                }

                @Override
                public void onFinish() {
                    // When the time is up, the device is told to stop and the start button
                    // returns.
                    sendMsgToStopMode();
                    stopModeUI();
                    LogUtils.e("============ BTControlActivity onFinish()===");

                }
            };
            countDownTimer.start();
        } else {
            // Repeat on: the timer runs for 100 work times; 2m30s gives 15000000 ms, that is 250
            // minutes.
            final long totalTime = mode_work_time_min * 1000 * 60 * 100 + mode_work_time_s * 1000 * 100;
            countDownTimer = new CountDownTimer(totalTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    int completeTime = (int) ((totalTime - millisUntilFinished) / 1000);
                    updateModeUI(mode_interval == 0 ? 0 : completeTime / mode_interval, completeTime);
                    LogUtils.e("============ BTControlActivity onTick()===millisUntilFinished=" + millisUntilFinished + ",completeTime=" + completeTime);
                }

                @Override
                public void onFinish() {
                    sendMsgToStopMode();
                    stopModeUI();
                    LogUtils.e("============ BTControlActivity onFinish()===");

                }
            };
            countDownTimer.start();
        }
        LogUtils.e("startMode: activeMode=" + activeMode + ",mode_repeat=" + mode_repeat);
        switch (activeMode) {
            case ACTION_MODE_PAN:

                // Pan needs both angle points. Repeat 0 sends 0 as the repeat value, and repeat 1
                // sends 0xC8, that is 200.
                if (isAngleASet && isAngleBSet) {
                            switch (mode_repeat) {
                                case 0:
                                    Log.e(TAG, "startMode: 自动旋转,重复关闭");

                                    sendMsgToStartMode(0x0, mode_work_time_min, mode_work_time_s, mode_interval, 0x0);

                                    break;
                                case 1:
                                    Log.e(TAG, "startMode: 自动旋转,重复开启");

                                    sendMsgToStartMode(0x0, mode_work_time_min, mode_work_time_s, mode_interval, 0xC8);

                                    break;
                            }

                } else {
                    // Cancelling here stops the timer started above, because no start frame was
                    // sent for this mode.
                    countDownTimer.cancel();
                    Toast.makeText(this, R.string.please_setting_angle_ab, Toast.LENGTH_SHORT).show();
                }
                break;
            case ACTION_MODE_SLIDE:

                if (isASet && isBSet) {
                    switch (mode_repeat) {
                        case 0:

                                sendMsgToStartMode(0x0, mode_work_time_min, mode_work_time_s, mode_interval, 0x0);

                            break;
                        case 1:
                                sendMsgToStartMode(0x0, mode_work_time_min, mode_work_time_s, mode_interval, 0xC8);

                            break;
                    }
                } else {
                    countDownTimer.cancel();
                    Toast.makeText(this, R.string.please_setting_point_ab, Toast.LENGTH_SHORT).show();
                }
                break;

            case ACTION_MODE_TARGET:
                // Target accepts any complete pair, including pairs marked while pan or slide was
                // the active mode.
                if ((isHolderASet && isHolderBSet) || (isAngleASet && isAngleBSet) || (isASet && isBSet)) {
                            switch (mode_repeat) {
                                case 0:

                                        sendMsgToStartMode(0x0, mode_work_time_min, mode_work_time_s, mode_interval, 0x0);

                                    break;
                                case 1:

                                        sendMsgToStartMode(0x0, mode_work_time_min, mode_work_time_s, mode_interval, 0xC8);

                                    break;
                            }

                } else {
                    countDownTimer.cancel();
                    Toast.makeText(this, R.string.please_setting_point_angle_ab, Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }


    private void updateModeUI(int photos, int time) {
        Log.i(TAG, "updateModeUI[]");
        // Called on every tick: switches to the run panel, sets LAYOUT_ACTION so the direction
        // keys send nothing, picks the mode background and name, and shows the elapsed time and
        // photo count.
        ib_start.setVisibility(View.INVISIBLE);
        ib_stop.setVisibility(View.VISIBLE);

        layout_setting.setVisibility(View.GONE);
        layout_active_mode.setVisibility(View.VISIBLE);
        // LAYOUT_ACTION is outside the states onTouch reacts to, so the keys stay silent for the
        // whole run.
        settingParams(LAYOUT_ACTION);

        layout_active_mode.setBackgroundResource(modes_img[activeMode]);
        active_mode_tv_name.setText(modes_str.get(activeMode));
        // The animations are cleared and started again on each tick. Pan shows the rotation, slide
        // the slide animation, target both.
        iv_anim_rotate_clockwise.clearAnimation();
        iv_anim_translate_left.clearAnimation();
        //旋转动画
        Animation animation_rotate_clockwise = AnimationUtils.loadAnimation(this, R.anim.auto_pan_rotate_clockwise);
        Animation animation_translate_left = AnimationUtils.loadAnimation(this, R.anim.free_slide_translate_left);

        switch (activeMode) {
            case ACTION_MODE_PAN:

                 rl_auto_pan.setVisibility(View.VISIBLE);
                 rl_free_slide.setVisibility(View.GONE);
                 iv_anim_rotate_clockwise.startAnimation(animation_rotate_clockwise);

                break;
            case ACTION_MODE_SLIDE:

                 rl_auto_pan.setVisibility(View.GONE);
                 rl_free_slide.setVisibility(View.VISIBLE);
                 iv_anim_translate_left.startAnimation(animation_translate_left);

                break;
            case ACTION_MODE_TARGET:

                 rl_auto_pan.setVisibility(View.VISIBLE);
                 rl_free_slide.setVisibility(View.VISIBLE);
                 iv_anim_rotate_clockwise.startAnimation(animation_rotate_clockwise);
                 iv_anim_translate_left.startAnimation(animation_translate_left);

                break;
        }

        updateActiveModeText(photos, time);

    }

    /**
     * 显示当前模式文字
     *
     * @param photos
     * @param time
     */
    private void updateActiveModeText(int photos, int time) {

        // Elapsed seconds are shown as minutes and seconds, 125 giving "2m5s". Pan recomputes the
        // photo count from time and the stored interval; the other modes show the count passed in,
        // capped at 999 when repeat is on.
        int mode_interval = getSettingParamsBySP1(SETTING_MODE_INTERVAL);
        int mode_repeat = getSettingParamsBySP1(SETTING_MODE_REPEAT);

        Log.i(TAG, "updateActiveModeText[]");
        int minutes = time / 60;
        int seconds = time % 60;
        active_mode_tv_worktime.setText(minutes + "m" + seconds + "s");

        if (activeMode == ACTION_MODE_PAN) {
            int photos2 = mode_interval == 0 ? 0 : time / mode_interval;
            active_mode_tv_photos.setText(getResources().getString(R.string.photos) + photos2);
        } else {
            switch (mode_repeat) {
                case 0:
                    active_mode_tv_photos.setText(getResources().getString(R.string.photos) + photos);
                    break;
                case 1:
                    // With repeat on, counts from 999 up show as 999.
                    if (photos < 999) {
                        active_mode_tv_photos.setText(getResources().getString(R.string.photos) + photos);
                    } else {
                        active_mode_tv_photos.setText(getResources().getString(R.string.photos) + "999");
                    }
                    break;
            }
        }


    }

    private void stopModeUI() {

        // Brings back the start button and hides the run panel; the state returns to home only
        // when the setting panel is closed, so an open panel keeps its own state.
        ib_stop.setVisibility(View.GONE);
        ib_start.setVisibility(View.VISIBLE);

        layout_active_mode.setVisibility(View.GONE);
        if (layout_setting.getVisibility() != View.VISIBLE) {
            settingParams(LAYOUT_HOME);
        }
    }

    private void unconnectParamsUpdate() {
        // Called on disconnect and in onDestroy: clears every A/B mark and the work-time flag,
        // redraws the work-time row and leaves run mode, so after a reconnect both points must be
        // set again.
        isWorktimeSetting = false;
        isHolderASet = false;
        isHolderBSet = false;
        isASet = false;
        isBSet = false;
        isAngleBSet = false;
        isAngleASet = false;
        settingScrollUpdate(SETTING_MODE_WORKTIME);
        stopModeUI();
    }

    /**
     * 初始化蓝牙
     **/

    private boolean initialize() {
        // Below API 18 the default adapter is used; from 18 it comes from the BluetoothManager
        // system service, looked up once and kept.
        if (Build.VERSION.SDK_INT <= 17) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else if (Build.VERSION.SDK_INT >= 18) {
            // For API level 18 and above, get a reference to BluetoothAdapter
            // through
            // BluetoothManager.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Log.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }

            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        // Either lookup giving null makes this return false.
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * 连接蓝牙
     **/

    public boolean connect(String address) {
        // Needs initialize() first and a non-null address; returns false otherwise.
        if (mBluetoothAdapter == null || address == null) {
            Log.w("Qn Dbg", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice builds a device object from the address string.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // With autoConnect true the platform waits and connects when the device becomes available,
        // so true here only means the request was made; the outcome arrives in mGattCallback.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        Log.d(TAG, "Trying to create a new connection. Gatt: " + mBluetoothGatt);
        return true;
    }

    /**
     * 接受数据解析
     */

    private void setQppData(final byte[] data) {
        // Notifications are ignored until work time and an A/B pair are set. Parsing runs on the
        // UI thread because it touches views and the timer.
        if (isSettingParams_worktime() && isSettingParams_AB()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Drops head and tail, unescapes the body, then adds a new 0x0D head and 0xAA
                    // tail, so indexes match an unescaped frame: 1 type, 2 length, data from 3.
                    // Type 0x01 frames carry battery at 3, state at 4, photo count at 5 and time
                    // at 6 and 7.
                    byte[] validBytes = escapeToReceiveData(data);
                    byte[] bytes = addHeadTrail(validBytes);

                    if (bytes[1] == (byte) 0x01) {
                        setBatteryImage(bytes[3]);
                        int mode_state = bytes[4];
                        // Java bytes are signed, so adding 256 reads the count as 0 to 255; 0xC8
                        // arrives as -56 and becomes 200.
                        int photos = bytes[5] < 0 ? bytes[5] + 256 : bytes[5];
                        // The time is only logged, divided by 10.
                        int curTime = (bytes[6] < 0 ? bytes[6] + 256 : bytes[6]) + bytes[7] * 255;

                        LogUtils.d("====run: state=" + mode_state + ",photos=" + photos + ",curTime=" + curTime / 10);

                        // State 1 marks the run as started; a later state 2 stops the UI and the
                        // timer once. Other states change nothing.
                        switch (mode_state) {
                            case 0x01:
                                isStarted = true;
                                break;
                            case 0x02:
                                if (isStarted) {
                                    isStarted = false;
                                    stopModeUI();
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                    }
                                }
                                break;
                        }

                    }
                }
            });
        }

    }

    /**
     * 断开蓝牙
     **/

    public void disconnect() {
        // Asks the stack to drop the link, which is later reported as STATE_DISCONNECTED to the
        // callback; close() is what releases the GATT object.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("Qn Dbg", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * 关闭蓝牙
     **/
    public void close() {
        // Releases the GATT client and clears the shared reference, after which sendData writes
        // nothing and disconnect returns at once.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * The stack calls these methods on a Binder thread, not the main thread, so every view change
     * here goes through runOnUiThread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i(TAG, "onConnectionStateChange : " + status + "  newState : " + newState);
            // newState为2就是连接成功
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts as soon as the link is up; writes have nowhere to go
                // until onServicesDiscovered finds the characteristic.
                mBluetoothGatt.discoverServices();
                mConnected = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BTControlActivity.this, R.string.bt_connect_success, Toast.LENGTH_SHORT).show();
                        updateBtIcon();
                    }
                });

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // newState为0就是断开连接
                if (mGattServiceList != null) {
                    mGattServiceList.clear();
                }
                // Clearing the flag makes handlersend drop any frame delivered from now on; the
                // toast, icon and reset of the setting marks run on the UI thread.
                mConnected = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BTControlActivity.this, R.string.bt_connect_failure, Toast.LENGTH_LONG).show();
                        updateBtIcon();
                        unconnectParamsUpdate();

                    }
                });

            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i(TAG, "onServicesDiscovered[]");
            // Queues a zero move; it is delivered 400 ms later, by which time the lookup below may
            // have set the characteristic.
            sendDataMsgToMove(0, 0);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mGattServiceList = gatt.getServices();
                bluetoothGattService = gatt.getService(UUID.fromString(uuidQppService));
                // A missing service leaves the characteristic null too, and the toast below
                // reports it.
                bluetoothGattCharacteristic = bluetoothGattService == null ? null : bluetoothGattService.getCharacteristic(UUID.fromString(uuidQppCharWrite));
                if (bluetoothGattCharacteristic != null) {
                    // Turns on local delivery of notifications for the characteristic, which feed
                    // onCharacteristicChanged, then reads it once.
                    gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                    gatt.readCharacteristic(bluetoothGattCharacteristic);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BTControlActivity.this, R.string.bt_services_discovered_failure, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(TAG, "onCharacteristicChanged[]");
            byte[] value;
            try {
                // Non-null values are logged in hex and handed to setQppData, which parses them
                // later on the UI thread.
                value = characteristic.getValue();
                if (value != null) {

                    Log.d(TAG, ConvertUtils.bytes2HexString(value));

                    setQppData(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicRead[]");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorRead[]");
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorWrite[]");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Write results are only logged; nothing is retried.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Send success!!!!");
            } else {
                Log.e(TAG, "Send failed!!!!");
            }
        }

    };

    /**
     * Created on the main thread and bound to its looper, so queued frames are written from the
     * main thread. what 10 carries an 11-value list to frame as a holder command; what 20 carries
     * a finished frame. Both are dropped if the link is down when the message is delivered.
     */
    private Handler handlersend = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // An object of the wrong type or a short list throws here; the catch prints it and
                // the frame is lost.
                switch (msg.what) {
                    case 10:
                        ArrayList msgValue = (ArrayList) msg.obj;
                        if (mConnected) {
                            sendData(sendDataToHolder(msgValue));
                        }

                        break;
                    case 20:
                        byte[] byteValue = (byte[]) msg.obj;
                        if (mConnected) {
                            sendData(byteValue);
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 发送数据
     */

    private void clearHandler(Handler handler) {
        // A null token removes every pending message and callback, so frames queued but not yet
        // delivered are never written.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holder commands leave after 500 ms, and moves and photos after 400 ms. msg.obj is a copy of
     * the list, so each message keeps the values it was queued with.
     */
    private void sendDataMsgHolder(ArrayList<Integer> msgValue) {
        Message msg = Message.obtain();
        msg.what = 10;
        msg.obj = new ArrayList<>(msgValue);
        handlersend.sendMessageDelayed(msg, 500);
    }

    /**
     * Frames the move now, from the values at press time, and sends it 400 ms later.
     */
    private void sendDataMsgToMove(int move0, int move1) {
        LogUtils.e("====sendDataMsgToMove(), move0=" + move0 + ",move1=" + move1);
        Message msg = Message.obtain();
        msg.what = 20;
        msg.obj = sendDataToMove(move0, move1);
        handlersend.sendMessageDelayed(msg, 400);
    }

    private void sendDataMsgTakePhoto() {
        Message msg = Message.obtain();
        msg.what = 20;
        // Photo operation: 1, 1, 1, 1, 1, then four zeros.
        msg.obj = sendDataToOperation(0x1, 0x1, 0x1, 0x1, 0x1, 0x0, 0x0, 0x0, 0x0);
        handlersend.sendMessageDelayed(msg, 400);
    }

    private void sendDataMsgSetSpeed(int speed) {
        Message msg = Message.obtain();
        msg.what = 20;
        // Speed operation: 0x20, four ones, three zeros and the speed, cast to one byte, so only 0
        // to 255 keep their value.
        msg.obj = sendDataToOperation(0x20, 0x1, 0x1, 0x1, 0x1, 0x0, 0x0, 0x0, speed);
        handlersend.sendMessageDelayed(msg, 400);
    }

    /**
     * Writes one frame to the characteristic. Does nothing before services are discovered or after
     * close(); the outcome comes later in onCharacteristicWrite.
     */
    public void sendData(byte[] data) {
        LogUtils.e("=====sendData(), data=" + ConvertUtils.bytes2HexString(data));
        try {
            if (bluetoothGattCharacteristic != null && mBluetoothGatt != null) {
                bluetoothGattCharacteristic.setValue(data);
                mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打包数据
     */

    private byte[] sendDataToHolder(int data0, int data1, int data2, int data3, int data4, int data5, int data6, int data7, int data8, int data9, int data10) {
        // Each int is cast to a byte, keeping its low 8 bits; 200 becomes 0xC8.
        byte[] sendData = {(byte) data0, (byte) data1, (byte) data2, (byte) data3, (byte) data4, (byte) data5, (byte) data6, (byte) data7, (byte) data8, (byte) data9, (byte) data10};
        return sendDataToHolder(sendData);
    }

    private byte[] sendDataToHolder(ArrayList<Integer> paramsList) {
        // Needs at least 11 entries; values past index 10 are ignored.
        return sendDataToHolder(paramsList.get(0), paramsList.get(1), paramsList.get(2), paramsList.get(3), paramsList.get(4), paramsList.get(5), paramsList.get(6), paramsList.get(7), paramsList.get(8), paramsList.get(9), paramsList.get(10));
    }

    private byte[] sendDataToHolder(byte[] data) {
        // Holder frames use type 0x04 and exactly 11 data bytes.
        byte type = 0x04;
        // The checksum is type plus length plus every data byte, kept to the low 8 bits. Escaping
        // and the head and tail are added afterwards, so it covers the unescaped bytes.
        byte sumCheck = (byte) (type + (byte) data.length + data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6] + data[7] + data[8] + data[9] + data[10]);  //和校验
        byte[] b = getDataInfoByte(type, data, sumCheck);
        return addHeadTrail(escapeToSendMsg(b));
    }


    private byte[] sendDataToOperation(int data0, int data1, int data2, int data3, int data4, int data5, int data6, int data7, int data8) {
        // Operation frames carry exactly 9 data bytes.
        byte[] sendData = {(byte) data0, (byte) data1, (byte) data2, (byte) data3, (byte) data4, (byte) data5, (byte) data6, (byte) data7, (byte) data8};
        return sendDataToOperation(sendData);
    }


    private byte[] sendDataToMove(int move0, int move1) {
        // Move operation 0x10, four zero bytes, then x and y as 16-bit values, low byte first.
        // Example: y -352 is 0xFEA0, stored as A0 FE; the whole frame is 0D 01 09 10 00 00 00 00
        // 00 00 A0 FE B8 AA, checksum 1+9+16+160+254 = 440, low byte 0xB8.
        byte[] data = new byte[9];

        data[0] = 0x10;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;

        data[5] = (byte) (move0 & 0xFF);
        // >> binds tighter than &, so this is the second byte of the value; negative values keep
        // their two's complement bits.
        data[6] = (byte) (move0 >> 8 & 0xFF);

        data[7] = (byte) (move1 & 0xFF);
        data[8] = (byte) (move1 >> 8 & 0xFF);

        return sendDataToOperation(data);
    }


    private byte[] sendDataToOperation(byte[] data) {
        // Operation frames use type 0x01 and are checksummed like holder frames, over type, length
        // and the 9 data bytes.
        byte type = 0x01;
        byte sumCheck = (byte) (type + (byte) data.length + data[0] + data[1] + data[2] + data[3] + data[4] + data[5] + data[6] + data[7] + data[8]);  //和校验
        byte[] b = getDataInfoByte(type, data, sumCheck);
        return addHeadTrail(escapeToSendMsg(b));
    }

    private byte[] getDataInfoByte(byte type, byte[] data, byte sumCheck) {
        // Lays out type, length, data and checksum in that order; 9 data bytes give a 12-byte
        // result, 11 give 14.
        byte[] typeLength = new byte[2];
        typeLength[0] = type;
        typeLength[1] = (byte) data.length;
        byte[] check = {sumCheck};
        byte[] result = new byte[typeLength.length + data.length + check.length];
        for (int i = 0; i < typeLength.length; i++) {
            result[i] = typeLength[i];
        }
        for (int i = 0; i < data.length; i++) {
            result[typeLength.length + i] = data[i];
        }
        for (int i = 0; i < check.length; i++) {
            result[typeLength.length + i + data.length] = check[i];
        }
        return result;
    }

    /**
     * Replaces each 0x0D, 0xAB and 0xAA with the pairs AB A1, AB A2 and AB A3. The 0x0D head and
     * 0xAA tail added afterwards then appear nowhere else in the frame. Example: a move of 170,
     * that is 0xAA, becomes AB A3, making the frame one byte longer.
     */
    private byte[] escapeToSendMsg(byte[] data) {
        ArrayList<Byte> dataList = new ArrayList<Byte>();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte) 0x0D) {
                dataList.add((byte) 0xAB);
                dataList.add((byte) 0xA1);
            } else if (data[i] == (byte) 0xAB) {
                dataList.add((byte) 0xAB);
                dataList.add((byte) 0xA2);
            } else if (data[i] == (byte) 0xAA) {
                dataList.add((byte) 0xAB);
                dataList.add((byte) 0xA3);
            } else {
                dataList.add(data[i]);
            }
        }
        byte[] result = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            result[i] = dataList.get(i);
        }
        return result;
    }

    private byte[] escapeToReceiveData(byte[] data) {
        // Drops the first and last bytes, the head and tail, before unescaping; the input must be
        // at least 2 bytes long.
        byte[] data2 = subBytes(data, 1, data.length - 2);
        /*
         * 遍历，把 AB A1 转换成 0D
         * AB A2 转换成 AB
         * AB A3 转换成 AA
         * 并且记录下下一个位置
         */
        ArrayList<Byte> dataList = new ArrayList<Byte>();
        ArrayList<Integer> positions = new ArrayList<Integer>();
        // An escape pair first adds its decoded byte at the AB's place and then, on the next step,
        // its marker byte as an ordinary entry; the markers are removed afterwards. Example: 01 AB
        // A1 02 builds 01 0D A1 02 with position 1, and removing index 2 leaves 01 0D 02.
        for (int i = 0; i < data2.length; i++) {
            if (data2[i] == (byte) 0xAB) {
                if (data2[i + 1] == (byte) 0xA1) {
                    dataList.add((byte) 0x0D);
                    positions.add(i);
                } else if (data2[i + 1] == (byte) 0xA2) {
                    dataList.add((byte) 0xAB);
                    positions.add(i);
                } else if (data2[i + 1] == (byte) 0xA3) {
                    dataList.add((byte) 0xAA);
                    positions.add(i);
                }
            } else {
                dataList.add(data2[i]);
            }
        }
        /*
         * 遍历positions，并且去掉这个位置上的元素
         */
        for (int i = positions.size() - 1; i >= 0; i--) {
            // Removing from the back keeps earlier indexes valid. positions.get(i) + 1 is an int,
            // so this removes by index, not by value.
            dataList.remove(positions.get(i) + 1);
        }
        byte[] result = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            result[i] = dataList.get(i);
        }
        return result;
    }

    /**
     * Wraps the bytes in a 0x0D head and an 0xAA tail, making the result two bytes longer.
     */
    private byte[] addHeadTrail(byte[] data) {
        byte[] result = new byte[data.length + 2];
        result[0] = 0x0D;
        for (int i = 0; i < data.length; i++) {
            result[i + 1] = data[i];
        }
        result[result.length - 1] = (byte) 0xAA;
        return result;
    }

    private byte[] subBytes(byte[] src, int begin, int count) {
        // Copies count bytes starting at begin; System.arraycopy throws if that range runs past
        // the end of src.
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    public void setBatteryImage(int power) {
        Log.d(TAG, "setBattery[] power = " + power);
        // Levels 0 to 4 each pick an image; any other value leaves the current image in place.
        switch (power) {
            case 0:
                iv_battery.setImageResource(R.mipmap.battery_0);
                break;
            case 1:
                iv_battery.setImageResource(R.mipmap.battery_1);
                break;
            case 2:
                iv_battery.setImageResource(R.mipmap.battery_2);
                break;
            case 3:
                iv_battery.setImageResource(R.mipmap.battery_3);
                break;
            case 4:
                iv_battery.setImageResource(R.mipmap.battery_4);
                break;
        }


    }

}
