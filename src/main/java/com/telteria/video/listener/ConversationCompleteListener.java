package com.telteria.video.listener;

import com.telteria.video.Conversation;
import com.telteria.video.bean.VideoException;

/**
 * 会话操作完成回调
 */
public interface ConversationCompleteListener {
    /**
     * 成功
     * @param conversation 会话对象
     */
    void onSuccess(Conversation conversation);

    /**
     * 失败
     * @param e 异常信息
     */
    void onError(VideoException e);
}
