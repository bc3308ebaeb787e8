// Stand-in for the WebRTC media engine (not the real library): plain Java, no media flows.
package org.webrtc;

public class DataChannel {
}
