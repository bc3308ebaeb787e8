package com.telteria.video.listener;

import android.support.annotation.Nullable;

import com.telteria.video.Conversation;
import com.telteria.video.bean.VideoException;

/**
 * 创建会话
 */
public interface ConversationCallback {

    /**
     * 回调
     * @param conversation 会话对象
     * @param e  异常信息
     */
    void onConversation(@Nullable Conversation conversation, @Nullable VideoException e);
}
