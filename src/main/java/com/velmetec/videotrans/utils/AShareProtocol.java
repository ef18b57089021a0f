/*
 * Names the header whose value AShareRequest reads as the content length.
 */
package com.velmetec.videotrans.utils;

public final class AShareProtocol {

    static final String ContentLength = "ContLen";
}
