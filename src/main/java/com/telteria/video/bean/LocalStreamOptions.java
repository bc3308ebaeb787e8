/*
 * Immutable capture settings made through a fluent Builder. Each setter stores one value and
 * returns the builder, and build copies the current values into a new object, so one builder can
 * yield several differing option sets. No value is checked, so zero or negative sizes and rates
 * pass through unchanged.
 */
package com.telteria.video.bean;

/**
 * 本地流采集选项
 */
public class LocalStreamOptions {

    private final int width;
    private final int height;
    private final int frameRate;
    private final boolean videoEnable;
    private final boolean audioEnable;

    /**
     * The constructor is private, so instances come only from Builder.build.
     */
    private LocalStreamOptions(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.frameRate = builder.frameRate;
        this.videoEnable = builder.videoEnable;
        this.audioEnable = builder.audioEnable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isVideoEnable() {
        return videoEnable;
    }

    public boolean isAudioEnable() {
        return audioEnable;
    }

    public static class Builder {
        /**
         * These defaults apply when a setter is not called; VideoCallExample and
         * Harness.localStream rely on them.
         */
        private int width = 640;
        private int height = 480;
        private int frameRate = 30;
        private boolean videoEnable = true;
        private boolean audioEnable = true;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder frameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder videoEnable(boolean videoEnable) {
            this.videoEnable = videoEnable;
            return this;
        }

        public Builder audioEnable(boolean audioEnable) {
            this.audioEnable = audioEnable;
            return this;
        }

        public LocalStreamOptions build() {
            return new LocalStreamOptions(this);
        }
    }
}
