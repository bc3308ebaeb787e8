package com.telteria.video.listener;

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
}
