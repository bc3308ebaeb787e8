package com.telteria.video;

/**
 * <p>采集后的本地视频流</p>
 */
public class LocalStream extends VideoStream {
}
