/*
 * A checked exception that carries an integer code along with its message. Tests compare the code,
 * for example 40001 or 40202.
 */
package com.telteria.video.bean;

/**
 * 视频SDK异常，携带 {@link VideoExceptionCode} 中的错误码
 */
public class VideoException extends Exception {

    private final int code;

    public VideoException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
