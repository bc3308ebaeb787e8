/*
 * Bundles the inputs for a connection: a required LocalStream and a user-data string that is not
 * checked, so it may be null.
 */
package com.telteria.video.bean;

import com.telteria.video.LocalStream;

public class ConnectOptions {

    private final String userData;
    private LocalStream localStream;

    public ConnectOptions(LocalStream localStream, String userData) {
        // Rejecting a null stream here means getLocalStream never returns null.
        if (localStream == null) {
            throw new IllegalArgumentException("LocalStream 不能为空");
        }
        this.userData = userData;
        this.localStream = localStream;
    }

    public String getUserData() {
        return userData;
    }

    public LocalStream getLocalStream() {
        return localStream;
    }
}
