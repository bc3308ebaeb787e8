package com.telteria.video.listener;

import android.support.annotation.Nullable;

import com.telteria.video.ConversationClient;
import com.telteria.video.bean.VideoException;

/**
 * 获取client 回调
 */
public interface GetClientCallback {

    /**
     * 回调
     *
     * @param client {@link ConversationClient}
     * @param e      异常信息
     */
    void onComplete(@Nullable ConversationClient client, @Nullable VideoException e);
}
