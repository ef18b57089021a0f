/*
 * Shared constants for the device socket protocol. They cover the port numbers of the custom
 * protocol, the JSON HTTP server, the update service and the infrared services, plus the HTTP
 * paths and the key and value strings of messages. A message carries an ACTION naming the
 * operation, with DATA and EXTRA fields holding its arguments, as the per-action comments
 * describe.
 */
package com.velmetec.videotrans.lib.socket;

import com.blankj.utilcode.util.DeviceUtils;

public class SocketConstants {

    public static final int SERVER_PORT = 9100; // 自定义协议
    public static final int PORT_SERVER = 8200; // http服务器， 只接受json
    public static final int UPDATE_PORT = 8100;
    public static final int IR_SERVER_PORT = 8080; // 红外监听服务
    public static final int IR_PLAY_PORT = 8090; // 红外发射服务
    public static final int VERSION_CODE = 65542;

    public static final String LINE_FEED = "\n";
    public static final String COLON = ":";
    public static final String POST_JSON = "/json";
    public static final String GET_IMAGE = "/image";
    public static final String GET_FILE = "/file";
    /**
     * Unlike the literal constants, which are inlined at compile time, this field is computed when
     * the class initializes, so reading it triggers a single DeviceUtils lookup per process.
     */
    public static final String MAC_ADDRESS = DeviceUtils.getMacAddress();


    /**
     * Field keys of a message; the ACTION_ and DATA_ strings below are the values placed under
     * them.
     */
    public static final String ACTION = "ACTION";
    public static final String DATA = "DATA"; // 操作
    public static final String EXTRA = "EXTRA"; // 会议id或者用户名或者分辨率码率值

    /**
     * Many actions pair a GET_ query with a plain name for the matching set or report, for example
     * GET_MAXBITRATE with MAXBITRATE and GET_WIFI_NAME with WIFI_NAME.
     */
    public static final String ACTION_HEARTBEAT = "HEARTBEAT"; // 心跳发送方和接收方都只发不回
    public static final String ACTION_GET_DEVICE_TYPE = "DEVICE_TYPE"; // 获得当前连接的设备类型, DATA: MAC_ADDRESS, 收方回复同就行
    public static final String ACTION_GET_CAMERA_MUTE = "GET_CAMERA_MUTE"; // 发送方调用获得摄像头静音状态，收发DATA：true或false
    public static final String ACTION_GET_MAXBITRATE = "GET_MAXBITRATE"; // 获得当前设备最大码率，收发DATA(EXTRA)：MAC_ADDRESS：3Mbps
    public static final String ACTION_MAXBITRATE = "MAXBITRATE"; // 用户选择设置最大码率DATA：MACADDRESS, EXTRA：3Mbps
    public static final String ACTION_GET_RECFRAME = "GET_RECFRAME"; // 获得当前设备的分辨率码率，DATA：MAC_ADDRESS：1080p@30
    public static final String ACTION_RECFRAME ="RECFRAME";
    public static final String ACTION_GET_WIFI_NAME ="GET_WIFI_NAME" ;// 收发DATA:MAC_ADDRESS
    public static final String ACTION_WIFI_NAME ="WIFI_NAME" ;// 发DATA:MAC_ADDRESS
    public static final String ACTION_GET_PASSWORD ="GET_PASSWORD" ; // 收发
    public static final String ACTION_GET_WIFI_CHANNEL ="GET_WIFI_CHANNEL" ; // 收DATA:MAC_ADDRESS EXTRA:当前wifi频率 (模态框显示出来）
    public static final String ACTION_WIFI_CHANNEL ="WIFI_CHANNEL" ;// 发 DATA:当前wifi频率 EXTRA:2.4G/5G
    public static final String ACTION_GET_VERSION ="GET_VERSION" ;// 发EXTRA:mac,收 EXTRA:version
    public static final String ACTION_CONTROL ="CONTROL" ;
    public static final String ACTION_REBOOT ="REBOOT" ;
    public static final String ACTION_BUSY ="BUSY" ;
    public static final String ACTION_PASSWORD ="PASSWORD" ;
    public static final String ACTION_INTERNET ="INTERNET" ;
    /**
     * Constant names differ from their wire strings here: ACTION_GET_CAMERA sends GET_CAMERA_LOGO
     * and ACTION_SET_CAMERA sends CAMERA_LOGO.
     */
    public static final String ACTION_GET_CAMERA ="GET_CAMERA_LOGO" ;
    public static final String ACTION_SET_CAMERA ="CAMERA_LOGO" ;
    public static final String ACTION_REQUEST_KEYED ="REQUEST_KEYED" ;
    public static final String ACTION_STUDY_KEYED ="STUDY_KEYED" ;
    /**
     * Wire string is GET_CONNECTED_DEVICE, not the constant's name.
     */
    public static final String ACTION_CONNECTED_DEVICE_LIST ="GET_CONNECTED_DEVICE" ;
    public static final String ACTION_ROOT_PASSWORD ="ROOT_PASSWORD" ;
    public static final String ACTION_COMPARE_PW ="COMPARE_PW" ;
    /**
     * Wire string is KICKOUT with no underscore, so matching against KICK_OUT would fail.
     */
    public static final String ACTION_KICK_OUT ="KICKOUT" ;
    public static final String ACTION_SET_RX_WIFI_NAME_AND_PWD ="WIFI_NAME_PWD" ;
    public static final String ACTION_FW_UPDATE="FW_UPDATE";
    public static final String ACTION_CAMERA_ACTION="CAMERA_ACTION";
    public static final String ACTION_CAMERA_MUTE="CAMERA_MUTE";
    public static final String ACTION_MACHINE_VERSION="MACHINE_VERSION";
    public static final String ACTION_COMPARE_ROOT_PW ="COMPARE_ROOT_PW" ;

    /**
     * DATA_NORMAL is the string 1, used for the ordinary DATA field value.
     */
    public static final String DATA_NORMAL = "1"; // 正常DATA字段
    /**
     * Shares its text with ACTION_REBOOT, so telling them apart depends on which field holds the
     * string.
     */
    public static final String DATA_REBOOT = "REBOOT"; // 重启
    public static final String DATA_RESET = "RESET";
    public static final String DATA_RESET_WIFI_PW ="RESET_WIFI_PW" ;
    /**
     * Mute flags are uppercase TRUE and FALSE, so a case-sensitive comparison with
     * Boolean.toString output, which is lowercase, would not match.
     */
    public static final String DATA_CAMERA_MUTE_ON = "TRUE"; // 静音，开
    public static final String DATA_CAMERA_MUTE_OFF = "FALSE"; // 静音，关
    public static final String DATA_CAMERA_ZOOM_IN = "ZOOM_IN";
    public static final String DATA_CAMERA_ZOOM_OUT = "ZOOM_OUT";
    public static final String DATA_CAMERA_FOCUS_UP = "FOCUS_UP";
    public static final String DATA_CAMERA_FOCUS_DOWN = "FOCUS_DOWN";
    public static final String DATA_CAMERA_PREVIEW = "CAMERA_PREVIEW";
    public static final String DATA_CAMERA_TAKE_PHOTO = "PHOTO";
    public static final String DATA_CAMERA_TAKE_RECORD = "RECORD"; // 录像

}
