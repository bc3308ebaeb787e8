package com.telteria.video;

/**
 * <p>网络视频流</p>
 *
 */
public class RemoteStream extends VideoStream {
}
