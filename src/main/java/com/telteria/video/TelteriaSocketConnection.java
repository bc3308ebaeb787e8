/*
 * Keeps one secure WebSocket open to a fixed gateway, registers the configured access token when
 * the socket opens, and passes incoming messages to a single Listener. The private constructor
 * builds the client and starts connecting at once. The register request reads the static token,
 * app id and user id only when the open callback fires, so configure should run before
 * getInstance. A Handler-driven loop sends heartbeats from open until close. Register responses
 * set the static registered flag and are reported through onOpen and onRegisted; every other
 * message goes to onMessage.
 */
package com.telteria.video;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telteria.video.bean.VideoException;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

final class TelteriaSocketConnection {

    private static String logTag = "wssConn";

    private static TelteriaSocketConnection instance;

    /**
     * Guards configure so that only its first call stores values; later calls are ignored even
     * when their arguments differ.
     */
    private static boolean configured = false;

    /**
     * Heartbeat period in milliseconds: one beat goes out as the socket opens, and the next
     * follows 30000 ms later.
     */
    private static int heartbeatInterval = 30000;

    /**
     * Sequence id for outgoing requests; it starts at 0 and rises after each register request, and
     * being static it is shared by every instance.
     */
    public static Integer requestCounter = 0;

    static String accessToken, appId, userId;

    WebSocketClient socket;
    ServerHandshake handshake;
    /**
     * A single SocketMessage is reused for each request, so sendRequest must overwrite its header
     * fields before toJson reads them.
     */
    final SocketMessage request;
    Listener listener;
    /**
     * Static, so it stays true after the first successful register; setListener relies on this to
     * replay the callbacks to a listener attached later.
     */
    static boolean registered = false;

    private boolean paused = false;

    public static void configure(String token, String app, String uid) {
        if (!configured) {
            accessToken = token;
            appId = app;
            userId = uid;
            configured = true;
        }
    }

    public static TelteriaSocketConnection getInstance() {
        if (instance == null) {
            instance = new TelteriaSocketConnection();
        }
        return instance;
    }

    private TelteriaSocketConnection() {
        request = new SocketMessage();
        connect();
    }

    public interface Listener {
        void onOpen(ServerHandshake handshake);

        void onMessage(ConferenceMessage message);

        void onClose(int code, String reason, boolean remote);

        void onError(Exception e);

        void onRegisted(VideoException e);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the connection, so
     * heartbeats run on that thread, and that thread must have a Looper.
     */
    Handler heartbeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            heartbeatTask.run();
        }
    };

    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            sendHeartbeat();
            // Rescheduling after each send keeps the loop alive until onClose removes the pending
            // message.
            heartbeatHandler.sendEmptyMessageDelayed(0, (long) heartbeatInterval);
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
        Log.e("currentThread", "setListener currentThread:" + Thread.currentThread().toString());
        // a listener set after registration still gets the open/registered callbacks
        if (registered) {
            // The replay order is onRegisted with no error, then onOpen with the stored handshake;
            // the live path in onMessage calls them the other way round.
            this.listener.onRegisted(null);
            this.listener.onOpen(handshake);
        }
    }

    public void send(String str) {
        socket.send(str);
    }

    private void sendBytes(byte[] data) {
        socket.send(data);
    }

    private void sendHeartbeat() {
        JSONObject json = new JSONObject();
        // The heartbeat payload is an empty JSON object, "{}".
        socket.send(json.toString());
    }

    private void connect() {
        URI uri = URI.create("wss://mgw.telteria.com/ws");

        socket = new WebSocketClient(uri, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Log.e("onOpen", handshakedata.toString());
                // Posting message 0 with no delay starts the heartbeat loop on the handler thread.
                heartbeatHandler.sendEmptyMessage(0);
                // Kept so that setListener can hand the handshake to a listener set after open.
                handshake = handshakedata;
                sendRegister(accessToken, "5.1.1", "android", "1");
            }

            @Override
            public void onMessage(String message) {
                Log.e("onMessage", message);
                ConferenceMessage socketMessage = new ConferenceMessage(message);
                // Only a "resp" whose command is "register" counts as a register result. Code 200
                // sets registered; any other code gives a VideoException with code 500 to
                // onRegisted. With no listener, the result is recorded only in the flag.
                if (socketMessage.header.type.equals("resp") && socketMessage.header.command.equals("register")) {
                    VideoException registerError = null;
                    if (socketMessage.content.code == 200) {
                        registered = true;
                    } else {
                        registerError = new VideoException(500, "Register Failed.");
                    }
                    if (listener != null) {
                        listener.onOpen(handshake);
                        listener.onRegisted(registerError);
                    }
                } else if (listener != null) {
                    listener.onMessage(socketMessage);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.e("onClose", "code:" + code + "," + reason);
                if (listener != null) {
                    listener.onClose(code, reason, remote);
                }
                // A null token removes every pending message and callback, which stops the
                // heartbeat loop.
                heartbeatHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onError(Exception ex) {
                Log.e("onClose", ex.getMessage());
                if (listener != null) {
                    listener.onError(ex);
                }
            }
        };
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the TLS context use the
            // platform defaults.
            sc.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        socket.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sc));
        socket.connect();
    }


    private void sendRegister(String accessToken, String userAgent, String platform, String version) {
        // The first register carries sequence id 0 and the counter then becomes 1, so a reconnect
        // would send 1.
        sendRequest("req", "register", requestCounter);
        requestCounter++;
        JSONObject json = request.toJson();
        JSONObject content = new JSONObject();
        try {
            content.put("accessToken", accessToken);
            content.put("userAgent", userAgent);
            content.put("platform", platform);
            content.put("version", version);
            // A JSONException while building the content is only printed; the request is still
            // sent.
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(logTag, "sendRegister");
        socket.send(json.toString());
    }

    private void sendRequest(String type, String command, int sequenceId) {
        request.setAppId(appId);
        // The sender address is built from the configured user id plus a fixed domain; the
        // recipient is fixed.
        request.setFrom(userId + "@ts.wilddogio.com");
        request.setTo("orchestrator@ts.orchestrator.wilddogio.com");
        request.setType(type);
        request.setCommand(command);
        request.setSequenceId(sequenceId);
    }
}
