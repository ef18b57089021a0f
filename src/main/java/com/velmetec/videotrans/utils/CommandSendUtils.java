/*
 * Builds text command frames: each header goes on its own "KEY:value" line, and a blank line ends
 * the frame, which is the shape the socket parsers read.
 */
package com.velmetec.videotrans.utils;

public class CommandSendUtils {
    public static String getCommand(String action, String data){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ACTION:").append(action).append('\n').
                append("DATA:").append(data).append('\n').append('\n');
        return stringBuilder.toString();
    }
    /**
     * Adds an EXTRA line between DATA and the closing blank line.
     */
    public static String getCommand2(String action, String data,String data1){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ACTION:").append(action).append('\n').
                append("DATA:").append(data).append('\n')
               .append("EXTRA:").append(data1).append('\n').append('\n');
        return stringBuilder.toString();
    }

    /**
     * For example, "GET_VERSION" gives "ACTION:GET_VERSION", then "DATA:1", then the blank line.
     */
    public static String getNormalCommand(String action){
        return getCommand(action,"1");
    }
}
