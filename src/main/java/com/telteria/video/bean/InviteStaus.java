package com.telteria.video.bean;

/**
 * 邀请请求状态
 */
public enum  InviteStaus {
    /**
     * 对方收到邀请
     */
    PENDING,
    /**
     * 对方正在接受邀请
     */
    ACCEPTING,
    /**
     * 对方已接受邀请
     */
    ACCEPTED,
    /**
     * 对方已拒绝邀请
     */
    REJECTED,
    /**
     * 取消邀请
     */
    CANCELLED,
    /**
     * 邀请失败
     */
    FAILED;

    /**
     * 转为小写
     *
     * @return 字符串
     */
    @Override
    public final String toString() {
        // Gives the lowercase constant name, e.g. ACCEPTING becomes "accepting"; renaming a
        // constant changes this string too.
        return super.toString().toLowerCase();
    }
}
