package com.telteria.video.bean;

/**
 * 视频的缩放/裁剪类型
 */
public enum  VideoScaleType {

    /**
     * 拉伸视频内容到适应屏幕尺寸,内容会拉伸变形
     */
    SCALE_ASPECT_FIT,
    /**
     * 拉伸视频内容并保持视频的原始比例,并会裁剪超出屏幕的视频内容，占满整个视口.
     */
    SCALE_ASPECT_FILL,
    /**
     * 缩放视频内容到适应屏幕尺寸,内容不会拉伸变形
     */
    SCALE_ASPECT_BALANCED
}
