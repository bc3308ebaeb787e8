/*
 * Callback for receiving, starting or stopping an in-meeting live cast: onSuccess receives a
 * MeetingCastResult, onError a VideoException.
 */
package com.telteria.video.listener;

import com.telteria.video.bean.MeetingCastResult;
import com.telteria.video.bean.VideoException;

public interface MeetingCastCallback {

    /**
     * 接收、开启或停止会中直播成功时回调;
     *
     * @param result 返回一个包含castUid和请求状态的对象
     */
    void onSuccess(MeetingCastResult result);

    /**
     * 接收、开启或停止会中直播失败时回调
     *
     * @param exception 失败时的exception信息
     */
    void onError(VideoException exception);
}
