/*
 * Tracks whether a conversation is being cast live and passes cast events on to a state listener.
 * The constructor installs a callback on the conversation: results of type cast-up, cast-change
 * and cast-down move the state between WAIT and CASTING and record the current cast participant.
 * start, switchParticipant and stop check that local state and report misuse through
 * listener.onError instead of calling the conversation. State changes only when the callback
 * reports back, never when a method is called.
 */
package com.telteria.video;

import android.util.ArrayMap;

import com.telteria.video.bean.MeetingCastResult;
import com.telteria.video.bean.VideoException;
import com.telteria.video.bean.VideoExceptionCode;
import com.telteria.video.listener.MeetingCastCallback;
import com.telteria.video.listener.MeetingCastStateListener;

import java.util.Map;

/**
 * <p>
 * 会议直播{@link MeetingCastAddon}，用于管理会议的直播过程<p/>
 * 创建之后{@link MeetingCastAddon#state}为等待状态<p/>
 */
public class MeetingCastAddon {

    /**
     * Only a cast-up result sets CASTING, so two start calls made before that result arrives both
     * reach conversation.startCast.
     */
    private MeetingState state = MeetingState.WAIT;

    enum MeetingState {
        CASTING,
        WAIT
    }

    private final ConversationImplAdvanced conversation;

    private Map<String, String> urlMap = new ArrayMap<>();

    private MeetingCastStateListener listener;
    private final MeetingCastCallback meetingCastCallback;
    private String castParticipantId;

    MeetingCastAddon(ConversationImplAdvanced conversation,
                     Map<String, String> urlMap, MeetingCastStateListener listener) {
        this.conversation = conversation;
        this.urlMap = urlMap;
        this.listener = listener;
        // Result types other than the three handled here are ignored and leave the state
        // unchanged.
        meetingCastCallback = new MeetingCastCallback() {
            @Override
            public void onSuccess(MeetingCastResult result) {
                String type = result.getType();
                switch (type) {
                    case "cast-up"://有人主播，开始直播，返回urlmap
                        state = MeetingState.CASTING;
                        castParticipantId = result.getCastUid();
                        Map<String, String> url = result.getUrl();
                        listener.onStarted(castParticipantId, url);
                        break;
                    case "cast-change"://会议中切换主播，返回当前主播的id
                        castParticipantId = result.getCastUid();
                        listener.onSwitchParticipant(castParticipantId);
                        break;
                    case "cast-down"://直播结束
                        state = MeetingState.WAIT;
                        castParticipantId = null;
                        listener.onStopped();
                        break;
                }
            }

            @Override
            public void onError(VideoException error) {
                listener.onError(error);

            }
        };

        // The callback is registered last, once every field it reads has been assigned.
        conversation.setMeetingCastListener(meetingCastCallback);
    }

    /**
     * 开始直播
     * @param participantId 主播id，即为谁开始直播
     */
    public void start(String participantId) {
        if (state == MeetingState.CASTING){
            listener.onError(new VideoException(VideoExceptionCode.VIDEO_MEETINGCAST_SWITCH_FAILED, "MeetingCast switch participant failed." +
                    "This conversation is already in MeetingCasting."));
        }else {
            conversation.startCast(participantId, urlMap);
        }
    }

    /**
     * 切换直播
     *
     * @param participantId 替换的主播id
     */
    public void switchParticipant(String participantId) {
        // In WAIT, castParticipantId is null, so this check fails and the WAIT branch reports the
        // error instead.
        if (participantId.equals(castParticipantId)){
            listener.onError(new VideoException(VideoExceptionCode.VIDEO_MEETINGCAST_SWITCH_FAILED, "MeetingCast switch participant failed." +
                    "This current participant is already in MeetingCasting."));
        }else if (state == MeetingState.WAIT){
            listener.onError(new VideoException(VideoExceptionCode.VIDEO_MEETINGCAST_SWITCH_FAILED, "MeetingCast switch participant failed." +
                    "There is no conversation STREAM has been started, please switchParticipant " +
                    "after method start() invoked."));
        }else {
            conversation.switchParticipant(participantId);
        }
    }

    public void stop() {
        // In WAIT, stop does nothing and reports nothing.
        if (state == MeetingState.CASTING) {
            conversation.stopCast();
        }
    }
}
