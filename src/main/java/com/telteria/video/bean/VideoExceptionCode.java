package com.telteria.video.bean;

/**
 * 异常代码模板类
 */
public class VideoExceptionCode {
    /**
     * 无效的API参数
     */
    public static final int VIDEO_INVALID_ARGUMENT                        = 40001;
    /**
     * 设备资源不可用
     */
    public static final int VIDEO_DEVICE_NOT_AVAILABLE                    = 40002;

    /**
     * 客户端注册失败
     */
    public static final int VIDEO_CLIENT_REGISTRATION_FAILED              = 40100;
    /**
     * 无效的鉴权参数
     */
    public static final int VIDEO_INVALID_AUTH_ARGUMENT                   = 40101;
    /**
     * 无效的同步参数
     */
    public static final int VIDEO_INVALID_SYNC_ARGUMENT                   = 40102;
    /**
     * 无效的流状态
     */
    public static final int VIDEO_INVALID_STREAM_STATE                    = 40103;
    /**
     * 无效的Conversation模式
     */
    public static final int VIDEO_INVALID_CONVERSATION_MODE               = 40104;

    /**
     * 超过允许的参与者数量
     */
    public static final int VIDEO_TOO_MANY_PARTICIPANTS                   = 40200;
    /**
     * 对话请求失败
     */
    public static final int VIDEO_CONVERSATION_INVITATION_FAILED          = 40201;
    /**
     * 邀请被拒绝
     */
    public static final int VIDEO_CONVERSATION_INVITATION_REJECTED        = 40202;
    /**
     * 邀请被忽略
     */
    public static final int VIDEO_CONVERSATION_INVITATION_IGNORED         = 40203;
    /**
     * 参与者连接失败
     */
    public static final int VIDEO_PARTICIPANT_CONNECTION_FAILED           = 40204;
    /**
     * 超过群组同时进行通话最大路数
     */
    public static final int VIDEO_TOO_MANY_ACTIVE_CONVERSATIONS           = 40205;

    /**
     * MeetingCast 注册失败
     */
    public static final int VIDEO_MEETINGCAST_REGISTRATION_FAILED         = 40310;
    /**
     * MeetingCast 开启直播失败
     */
    public static final int VIDEO_MEETINGCAST_START_FAILED                = 40311;
    /**
     * MeetingCast 切换直播视流失败
     */
    public static final int VIDEO_MEETINGCAST_SWITCH_FAILED               = 40312;
    /**
     * MeetingCast 停止直播失败
     */
    public static final int VIDEO_MEETINGCAST_STOP_FAILED                 = 40313;
}
