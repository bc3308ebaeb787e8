package com.telteria.video.bean;

/**
 * 连接状态
 */
public enum ConnectStatus {

    /**
     * 连接中
     */
    CONNECTING,
    /**
     * 已连接
     */
    CONNECTED,
    /**
     * 连接断开
     */
    DISCONNECTED,
}
