package com.telteria.video.listener;

/**
 * 邀请状态监听
 */
public interface InviteStateListener {
    /**
     * 邀请的用户正在接受邀请
     *
     * @param name 用户名
     */
    void onAccepting(String name);

    /**
     * 邀请的用户已经接受邀请
     *
     * @param name 用户名
     */
    void onAccepted(String name);

    /**
     * 用户已经拒绝邀请
     *
     * @param name 用户名
     */
    void onRejected(String name);
}
