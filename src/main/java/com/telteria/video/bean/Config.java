/*
 * Holds the ICE server list. The getter returns the list itself rather than a copy, so entries
 * added through it are seen by every reader.
 */
package com.telteria.video.bean;

import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话配置
 */
public class Config {

    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }
}
