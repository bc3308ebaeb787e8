package com.telteria.video.listener;

import com.telteria.video.bean.VideoException;

import java.util.Map;

/**
 * Receives MeetingCast state changes as plain strings, keyed by meeting id.
 */
public interface MeetingCastStateListener {
    /**
     * MeetingCast 状态回调
     * @param meetingId 会议标识
     * @param state 状态
     * @param info 附加信息
     */
    void onMeetingCastStateChanged(String meetingId, String state, Map<String, String> info);

    /**
     * 直播已开启
     * @param participantId 主播id
     * @param urls 拉流地址
     */
    void onStarted(String participantId, Map<String, String> urls);

    /**
     * 直播已切换主播
     * @param participantId 新的主播id
     */
    void onSwitchParticipant(String participantId);

    /**
     * 直播已停止
     */
    void onStopped();

    /**
     * 直播操作失败
     * @param e 异常信息
     */
    void onError(VideoException e);
}
