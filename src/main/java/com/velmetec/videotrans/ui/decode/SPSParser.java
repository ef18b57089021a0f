/*
 * Scans an H.264 Annex B stream for 00 00 00 01 start codes and cuts out each unit that lies
 * between two of them. It keeps the last SPS and PPS units found, each with its start code, and
 * returns them as an H264Header; either may be null.
 */
package com.velmetec.videotrans.ui.decode;

public class SPSParser {

    public static H264Header parseSPS(byte[] h264) {

        //开始4个字节分别为:0000 0001  对于的二进制为 0x00,0x00,0x00,0x01，然后开始匹配
        //整理下思路：匹配到0x00,0x00,0x00,0x01后获取sps帧和pps帧
        //把从开始0x00,0x00,0x00,0x01到第二个出现0x00,0x00,0x00,0x01的子数组截取出来
        //然后再判断sps帧还是pps帧

        //sps帧数组
        byte[] sps = null;
        //pps帧数组
        byte[] pps = null;
        //子数组开始
        int start = 0;

        //以前5个字节肯定不是情况的截取（0x00,0x00,0x00,0x01）也算进去了,所以先从第6个字节开始
        //count:从第6个字节开始
        for (int count = 5; count < h264.length-4; count++) {
            // The scan starts at index 5 so the start code at the front is not matched as a split.
            // It stops four bytes before the end so count+3 stays in bounds. Only a unit followed
            // by another start code is classified.
            if (h264[count] == 0 && h264[count + 1] == 0 && h264[count + 2] == 0 && h264[count + 3] == 1) {
                //获取子数组
                byte[] temp = new byte[count - start];
                System.arraycopy(h264, start, temp, 0, temp.length);
                //帧数组分类
                if ((0x1f & temp[4]) == 0x07){//sps帧
                    sps = new byte[temp.length];
                    System.arraycopy(temp, 0, sps, 0, temp.length );
                }else if ((0x1f & temp[4]) == 0x08){//pps帧
                    pps = new byte[temp.length];
                    System.arraycopy(temp, 0, pps, 0, temp.length );
                }else if ((0x1f & temp[4]) == 0x05){//关键帧 IPB，这里不处理
                }else {
                    byte ref_idc = h264[count + 4];
                }
                // The next unit begins at this start code.
                start = count;
            }
        }

        return new H264Header(sps, pps);
    }
}
