package com.telteria.video.listener;

import com.telteria.video.bean.VideoException;

/**
 * 完成回调
 */
public interface CompleteListener {

    /**
     * 回调
     * @param e 异常信息
     */
    void onCompleted(VideoException e);
}
