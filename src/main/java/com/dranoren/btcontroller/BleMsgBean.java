/*
 * Holds integer command codes for camera, device query, video, movement and speed messages, each a
 * distinct power of two from 1 to 32.
 */
package com.dranoren.btcontroller;

public class BleMsgBean {

    public static final int INDEX_TAKE_PHOTO = 1; //0x01为照相
    public static final int INDEX_DEVICE = 2; //0x02为查询设备信息
    public static final int INDEX_CAMERA = 4; //0x04为摄像头转动
    public static final int INDEX_VIDEO = 8; //0x08为录像
    public static final int INDEX_MOVE = 16; //0x010为移动
    public static final int INDEX_SET_SPEED = 32; //0x020为设置速度

}
