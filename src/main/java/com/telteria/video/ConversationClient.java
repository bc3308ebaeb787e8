/*
 * Sets up a video-call invitation client on top of a realtime sync database and an auth service.
 * init checks the reference and the signed-in user, stores them in static fields and fetches an
 * auth token; a background thread then asks an HTTP service for ICE servers and live-cast URLs and
 * reports the outcome on the main thread. Instances, which create only allows after init, watch
 * the user's invitations node and pass added, changed and removed invites to a Listener.
 * inviteToConversation builds a P2P or server-based conversation for one participant and returns
 * an OutgoingInvite whose state changes reach the caller's callback. The calls must run in this
 * order: init, create, setInviteListener, inviteToConversation.
 */
package com.telteria.video;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.ArrayMap;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telteria.client.ChildEventListener;
import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.video.bean.Config;
import com.telteria.video.bean.ConversationMode;
import com.telteria.video.bean.InviteOptions;
import com.telteria.video.bean.InviteStaus;
import com.telteria.video.bean.VideoException;
import com.telteria.video.bean.VideoExceptionCode;
import com.telteria.video.listener.CompleteListener;
import com.telteria.video.listener.ConversationCallback;
import com.telteria.video.listener.ConversationCompleteListener;
import com.telteria.video.listener.InviteStateListener;
import com.telteria.video.listener.MeetingCastStateListener;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.listener.OnCompleteListener;
import com.telteria.wilddogauth.core.result.GetTokenResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Telteria ConversationClient 提供邀请通话功能。
 */
public class ConversationClient {
    /**
     * Becomes true as soon as the reference and user pass their checks, before the token and ICE
     * lookup finish, so create can succeed while the config is still loading.
     */
    private static boolean isInitialized = false;

    /**
     * 私有构造函数.通过{@link #init(SyncReference, CompleteListener)  init} 初始化.
     */
    private ConversationClient(){
        // Reads the static root reference, so it depends on init having stored it; create's flag
        // check guards this.
        mConversationsRef  = mRef.child("video/conversations/");
        mInvitationsRef = mRef.child("video/invitations");
    }

    /**
     * 创建 ConversationClient 实例
     * <p>
     * 前置条件：请先完成 {@link #init(SyncReference ref, CompleteListener listener) init} 操作
     * </p>
     * @return ConversationClient
     */
    public static ConversationClient create(){

        // Only a completed init enables creation; without it the static root reference has not
        // been set.
        if(isInitialized){
            return new ConversationClient();
        }else {
            throw new IllegalStateException("请先完成初始化操作再进行Client实例创建");
        }
    }

    /**
     * Shared by every client; each successful lookup appends ICE servers to its list rather than
     * replacing it.
     */
    private static Config mConfig = new Config();

    /**
     * 返回针对当前 Vs client 的会话配置
     * @return Config
     */
    static Config getConfig(){
        // Returns the shared instance itself, so changes made by the caller are seen everywhere.
        return mConfig;
    }

    /**
     * 生成直播辅助对象
     *
     * @param conversation  通话对象
     * @param meetingCastStateListener    推流状态监听器
     * @return 直播辅助对象；未获取到直播地址时返回 null
     *
     * @throws ClassCastException   若通话为P2P模式，抛出异常。仅会议模式可创建直播
     */
    public MeetingCastAddon getMeetingCastAddon(@NonNull final Conversation conversation,@NonNull final MeetingCastStateListener  meetingCastStateListener)
            throws ClassCastException {

        try {
            // The URL map is filled only when the token response carries an addons entry; when it
            // is empty, the listener gets a registration error and null is returned.
            if(urlMap.size()==0){
                meetingCastStateListener.onError(new VideoException(VideoExceptionCode.VIDEO_MEETINGCAST_REGISTRATION_FAILED,"MeetingCast registation error."));
                return null;
            }
            // The cast separates the modes: server-based invites create a
            // ConversationImplAdvanced, while a plain P2P Conversation fails here and goes to the
            // catch.
            return new MeetingCastAddon((ConversationImplAdvanced)conversation,urlMap,meetingCastStateListener);
        }catch (ClassCastException e){
            // The listener is told first, and then a new exception is thrown, so the caller sees
            // both.
            meetingCastStateListener.onError(new VideoException(VideoExceptionCode.VIDEO_INVALID_CONVERSATION_MODE,"Invalid conversation mode." +
                    "Conversation Mode : P2P does not support MeetingCastAddon."));
            throw new ClassCastException("P2P模式不支持直播");
        }

    }

    /**
     * 初始化 Telteria Vs 服务。 需要在创建 {@link ConversationClient ConversationClient} 之前完成初始化
     *
     * @param ref      Telteria socket 引用,来自SDK的节点引用
     * @param listener 初始化结果回调
     */
    public static void init(@NonNull final SyncReference ref, @NonNull final CompleteListener listener) {


        // The null check runs despite the annotation; on failure nothing is stored and the
        // initialized flag stays false.
        if (ref==null){
            listener.onCompleted(new VideoException(VideoExceptionCode.VIDEO_INVALID_ARGUMENT,"Invalid argument. Argument SyncReference ref must not be null."));
            return;
        }

        TelteriaAuth telteriaAuth = TelteriaAuth.getInstance();

        // A signed-in user is required because the uid and the token both come from that user.
        if(telteriaAuth.getCurrentUser()==null){
            listener.onCompleted(new VideoException(VideoExceptionCode.VIDEO_INVALID_AUTH_ARGUMENT,"Invalid auth argument. Can not get AuthData : 'CurrentUser'. "));
            return;
        }

        // These are static, so a second init overwrites them for every client.
        mRef = ref;
        mUid = telteriaAuth.getCurrentUser().getUid();
        Log.d("wild-video","client mUid:"+mUid);
        isInitialized = true;


        String refString = mRef.toString();
        mAppId  = refString.substring("https://".length(),refString.indexOf("."));



        // The token arrives asynchronously, so the ICE lookup and the listener's result wait for
        // this callback.
        telteriaAuth.getCurrentUser().getToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>(){
            @Override
            public void onComplete(Task<GetTokenResult> task) {

                 if(task!=null){
                     // Stored before the thread starts, because getIceConfig sends the token as
                     // its credential parameter.
                     mToken = task.getResult().getToken();
                     new Thread(){
                         @Override
                         public void run() {
                             // The ICE and live-cast lookup runs on its own thread because the
                             // HTTP call blocks; its outcome is reported on the main thread once
                             // the ICE servers and cast URLs have been stored.
                             final boolean gotConfig = getIceConfig(mAppId);
                             // Posting to the main looper's handler makes the listener run on the
                             // main thread, whichever thread did the lookup.
                             new Handler(Looper.getMainLooper()).post(new Runnable() {
                                 @Override
                                 public void run() {
                                     Log.d("wild-video","mConfig::"+mConfig);
                                     // gotConfig is false when the request failed with an IO error
                                     // or the response could not be parsed as the expected JSON.
                                     if(gotConfig){
                                         listener.onCompleted(null);
                                     }else {
                                         listener.onCompleted(new VideoException(VideoExceptionCode.VIDEO_MEETINGCAST_REGISTRATION_FAILED,"MeetingCast registation error " +
                                                 ".Can not get IceServers ,please check whether open MeetingCast function in Telteria Dashboard ."));
                                     }
                                 }
                             });
                         }
                     }.start();

                 }else {
                     // A null task is reported as an auth failure, and no lookup is started.
                     listener.onCompleted(new VideoException(VideoExceptionCode.VIDEO_INVALID_AUTH_ARGUMENT,"Invalid auth argument. Can not get Auth Token ."));
                 }

            }
        });

    }




    /**
     * Root sync reference set by init, shared by all clients and read by the constructor.
     */
    private static SyncReference mRef;

    /**
     * App id taken from the reference string in init and sent with the config request.
     */
    private static String mAppId;

    /**
     * Uid of the signed-in user; incoming invites are read under this key.
     */
    private static String mUid;

    /**
     * Auth token set once the token task completes; it is the credential in the config request.
     */
    private static String mToken;

    /**
     * Subtree holding conversation data; writeMode writes configs under it.
     */
    private SyncReference mConversationsRef;

    /**
     * Subtree holding invitations; this client listens on its child named by the uid.
     */
    private SyncReference mInvitationsRef;

    /**
     * Local stream from the most recent invite options, handed to the conversation being created.
     */
    private LocalStream mLocalStream;

    /**
     * Id of the most recent outgoing conversation; each invite overwrites it.
     */
    private String mConversationId;

    /**
     * Mode string from the most recent invite options, matched against the ConversationMode names.
     */
    private String mMode;

    /**
     * Incoming-invite listener; null until setInviteListener first runs.
     */
    private ChildEventListener onInviteRepliesListener;

    private Listener mInviteListener;

    /**
     * Conversations this client started, keyed by conversation id.
     */
    private Map<String, Conversation> conversationMap = new HashMap<>();

    /**
     * Per-inviter listeners keyed by inviter id; unListenInvited detaches each one and clears the
     * map.
     */
    private Map<String, ChildEventListener> childEventListenerMap = new HashMap<>();

    /**
     * 取消监听被邀请事件
     */
    private void unListenInvited() {
        ChildEventListener childEventListener;
        // Each listener is removed from the invitations node of its own inviter id.
        for (String inviterId : childEventListenerMap.keySet()) {
            childEventListener = childEventListenerMap.get(inviterId);
            mRef.child("video/invitations/" + inviterId + "/").removeEventListener(childEventListener);
        }
        childEventListenerMap.clear();
        // Removes the listener added in listenInvited; before setInviteListener there is none.
        if (onInviteRepliesListener != null) {
            mInvitationsRef.child(mUid + "/").removeEventListener(onInviteRepliesListener);
            // The stop callback fires only when a listener was actually detached.
            mInviteListener.onStopListeningForInvites(this);
        }
    }

    /**
     * Invites seen by this client, keyed by the invitation's child key, so a removal hands the
     * same object back to the listener.
     */
    private Map<String, IncomingInvite> incomingInviteMap = new HashMap<>();

    /**
     * 监听被邀请事件
     */
    private void listenInvited() {

        onInviteRepliesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot dataSnapshot, String s) {
                Log.d("wild-video","client listenInvited onChildAdded dataSnapshot:"+dataSnapshot);
                // The invite value is read as a map with cid, mode, uid and data fields; status is
                // read later on change and removal.
                Map<String,Object> map = (Map<String, Object>) dataSnapshot.getValue();
                // Conversation id and mode belong to this invite alone, so they are not kept in the
                // client's fields.
                String cid = (String) map.get("cid");

                String mode = (String) map.get("mode");

                // The path is rebuilt from the parent and child keys; child k1 under parent u1
                // gives invitations/u1/k1.
                SyncReference invitationRef = mInvitationsRef.child(dataSnapshot.getRef().getParent().getKey()+"/"+dataSnapshot.getKey());
                IncomingInvite incomingInvite = new IncomingInvite(new IncomingInvite.IncomingParam.Builder()
                        .inviteRef(invitationRef).invitorUid((String) map.get("uid")).cId(cid)
                        .uId(mUid).videoPath("video").mode(mode).userData((String) map.get("data")).build());
                incomingInviteMap.put(dataSnapshot.getKey(), incomingInvite);
                // The invite is stored before the app is told, so a quick removal can still find
                // it.
                mInviteListener.onIncomingInvite(ConversationClient.this,incomingInvite);
            }



            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                Log.d("wild-video","client listenInvited onChildChanged dataSnapshot:"+dataSnapshot);
                Map<String,Object> map = (Map<String, Object>) dataSnapshot.getValue();
                // The new status picks the action below; only accepting leads to a write.
                String status = (String) map.get("status");

                SyncReference invitationRef = mInvitationsRef.child(dataSnapshot.getRef().getParent().getKey()+"/"+dataSnapshot.getKey());
                switch (status) {
                    // On accepting, this side writes accepted back to the same invitation node,
                    // finishing the handshake; the other statuses are only logged.
                    case "accepting":
                        Log.d("wild-video","invite receiver:accepting");
                        Map<String,Object> accepts  = new HashMap<>();
                        accepts.put("status","accepted");
                        invitationRef.updateChildren(accepts);
                        break;
                    case "rejected":
                        Log.d("wild-video","invite receiver:rejected");
                        break;
                    case "accepted":
                        Log.d("wild-video","invite receiver:accepted");
                        break;
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A removal of an invite that is still pending (neither accepted nor rejected) is
                // the inviter withdrawing it; the removed invite's own status tells.
                IncomingInvite removedInvite = incomingInviteMap.remove(dataSnapshot.getKey());
                Map<String,Object> map = (Map<String, Object>) dataSnapshot.getValue();
                // The status is compared as the PENDING constant's string form; removals of
                // invites in any other state raise no cancel callback.
                if (String.valueOf(InviteStaus.PENDING).equals(map.get("status"))) {
                    mInviteListener.onIncomingInviteCanceled(ConversationClient.this,removedInvite);
                }
            }

            // Moves and cancellations of the listener are ignored.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(SyncError telteriaError) {
            }
        };
        // The start callback fires right after registration, not after the server confirms it.
        mInvitationsRef.child(mUid + "/").addChildEventListener(onInviteRepliesListener);
        mInviteListener.onStartListeningForInvites(this);
    }


    /**
     * Required by inviteToConversation; set by the first setInviteListener call.
     */
    private boolean hasSetInviteListener = false;

    /**
     * 为当前 Client 设置邀请事件监听器 {@link Listener Listener}
     * <p>
     * 前置条件：请先完成 {@link #init(SyncReference ref, CompleteListener listener) init} 操作
     * </p>
     *
     * @param listener Listener 需要设置的监听器
     */
    public void setInviteListener(Listener listener) {
        // Enables inviteToConversation; a later call replaces the listener registered before.
        if (onInviteRepliesListener != null) {
            // Removes the previous registration first, so repeated calls keep exactly one listener
            // attached.
            mInvitationsRef.child(mUid + "/").removeEventListener(onInviteRepliesListener);
        }
        hasSetInviteListener = true;
        this.mInviteListener = listener;
        listenInvited();
    }


    /**
     * 邀请者调用 邀请对象为使用 {@link OutgoingInvite OutgoingInvite} 指定的某个对象。
     * <p>
     * OutgoingInvite 取决于参数 InviteOptions ，
     * </p>
     * 若被邀请者接受邀请则以 Conversation 调用 {@link ConversationCallback#onConversation onConversation} 回调,
     * 若被邀请者拒绝邀请或通话创建失败则以 VideoException 调用该回调。
     *
     * @param inviteOptions 邀请选项
     * @param callBack       邀请回调
     * @return 邀请成功，将返回 OutgoingInvite 对象；通话模式不支持时返回 null
     */
    public OutgoingInvite inviteToConversation(InviteOptions inviteOptions, ConversationCallback callBack) {
        // Without an invite listener, outgoing invites are refused with an IllegalStateException.
        if (!hasSetInviteListener) {
            throw new IllegalStateException("please setInviteListener before use inviteToConversation() method");
        }
        // Options are copied into fields, so a new invite replaces the previous invite's mode and
        // stream.
        mMode = inviteOptions.getMode();
        mLocalStream = inviteOptions.getLocalStream();
        Set<String> participantIdSet = inviteOptions.getParticipantId();
        // Exactly one participant is accepted: an empty set and a set of two or more both throw.
        if (participantIdSet.size()==0){
            throw new IllegalArgumentException("Argument participantIdSet in options  can not be null .");
        }
        if (participantIdSet.size()>1){
            throw new IllegalArgumentException("Argument participantIdSet in options max size is 1 .");
        }

        Conversation conversation;
        // A push key gives each conversation a fresh id before any data is written.
        mConversationId = mRef.push().getKey();
        // Modes are matched by comparing the string with each enum constant's toString.
        if (ConversationMode.P2P.toString().equals(mMode)) {
            // P2P conversations get the video child, while server-based ones get the root
            // reference plus the mode.
            conversation = new Conversation(mConversationId, mLocalStream, mRef.child("video"), mUid,
                    new ConversationCompleteListener() {
                @Override
                public void onSuccess(Conversation conversation) {
                }
                @Override
                public void onError(VideoException videoException) {
                    // Creation failure reaches the caller as a null conversation with an
                    // invitation-failed error; onSuccess does nothing.
                    callBack.onConversation(null, new VideoException(VideoExceptionCode.VIDEO_CONVERSATION_INVITATION_FAILED,
                            "Conversation invitation failed .Failure to create a Conversation"));
                }
            });
        } else if(ConversationMode.SERVER_BASED.toString().equals(mMode)) {
            conversation = new ConversationImplAdvanced(mConversationId,mLocalStream, mRef, mUid,
                    mMode, new ConversationCompleteListener() {
                @Override
                public void onSuccess(Conversation conversation) {
                }
                @Override
                public void onError(VideoException videoException) {
                    callBack.onConversation(null, new VideoException(VideoExceptionCode.VIDEO_CONVERSATION_INVITATION_FAILED,
                            "Conversation invitation failed .Failure to create a Conversation"));
                }
            });
        }else {
            // An unknown mode is reported through the callback, null is returned, and nothing is
            // stored.
            callBack.onConversation(null, new VideoException(VideoExceptionCode.VIDEO_INVALID_CONVERSATION_MODE,
                    "Invalid conversation mode .Conversation Mode:"+mMode+" not support ."));
            return null;
        }
        // The conversation is kept even before the invite is answered.
        conversationMap.put(mConversationId,conversation);
        // The single participant is taken from the set's iterator, which the size checks above
        // allow.
        OutgoingInvite outgoingInvite = new OutgoingInvite(new OutgoingInvite.OutgoingParam.Builder()
                .videoReference(mRef.child("video")).userId(mUid).participantId(participantIdSet.iterator().next())
                .conversationId(mConversationId).mode(mMode).inviteStateListener(new InviteStateListener() {
            @Override
            public void onAccepting(String acceptedId) {

            }
            @Override
            public void onAccepted(String acceptedId) {
                // On acceptance the caller receives the conversation built above; onAccepting does
                // nothing.
                callBack.onConversation(conversation,null);
            }
            @Override
            public void onRejected(String rejectedId) {
                // Rejection gives a null conversation with a rejected error.
                callBack.onConversation(null,new VideoException(VideoExceptionCode.VIDEO_CONVERSATION_INVITATION_REJECTED,"Conversation " +
                        "invitation rejected ."));
            }
        }).build());
        return outgoingInvite;
    }


    /**
     * Writes the mode under the conversation's configs node.
     */
    private void writeMode(String mode, String conversationId) {
        Map<String, Object> map = new HashMap<>();
        map.put("mode", mode);
        // The disconnect removal is registered before the write, so the configs node is cleared if
        // the connection drops.
        mConversationsRef.child(conversationId + "/configs").onDisconnect().removeValue();
        mConversationsRef.child(conversationId + "/configs").updateChildren(map);
    }

    /**
     * 获取用户ID
     *
     * @return 当前认证用户的 Uid
     */
    public String getUid() {

        return mUid;
    }

    /**
     * 获取会话ID
     *
     * @return 邀请对象的会话ID
     */
    public String getConversationId() {

        // Returns null until the first outgoing invite is made.
        return mConversationId;
    }

    /**
     * 离开邀请监听并关闭 TelteriaVideo
     */
    public void leave() {
        // Listeners are detached first, then the shared video instance is disposed.
        unListenInvited();
        TelteriaVideo.getInstance().dispose();
    }
    /**
     * Static live-cast addresses stored under the keys url, rtmpUrl and hlsUrl; MeetingCastAddon
     * receives this map.
     */
    private static Map<String,String> urlMap = new ArrayMap();

    /**
     * Callbacks an app implements to follow invite listening and incoming invites.
     */
    public interface Listener {

        /**
         * 邀请监听开始回调
         *
         * @param conversationClient {@link ConversationClient}
         */
        void onStartListeningForInvites(ConversationClient conversationClient);

        /**
         * 邀请监听失败回调
         *
         * @param conversationClient {@link ConversationClient}
         * @param exception          {@link VideoException}
         */
        void onFailedToStartListening(ConversationClient conversationClient, VideoException exception);


        /**
         * 邀请监听停止回调
         *
         * @param conversationClient {@link ConversationClient}
         */
        void onStopListeningForInvites(ConversationClient conversationClient);


        /**
         * Called from onChildAdded after the invite has been stored in incomingInviteMap.
         */
        void onIncomingInvite(ConversationClient conversationClient, IncomingInvite incomingInvite);

        /**
         * Called when a pending invite is removed; the invite passed is the stored one and is null
         * if it was never seen.
         */
        void onIncomingInviteCanceled(ConversationClient conversationClient, IncomingInvite incomingInvite);

    }

    /**
     * 获取打洞配置及直播地址
     * @param appId 应用ID
     * @return whether the ICE servers and cast URLs were read
     */
    private static boolean getIceConfig(String appId) {
        // The request is synchronous, so this must run off the main thread, as init's worker
        // thread does.
        OkHttpClient client = new OkHttpClient();
        final Request.Builder builder =  new Request.Builder().addHeader("Content-Type",
                "application/x-www-form-urlencoded; charset=utf-8");
        // The service's address is a setting (system property "telteria.video.api").
        StringBuilder url = new StringBuilder(System.getProperty("telteria.video.api",
                "https://api.telteria.com") + "/video/v1/token.json");
        // The query carries the app id and the auth token as the credential parameter.
        url.append("?appId="+appId);
        url.append("&credential="+mToken);
        builder.url(url.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        try {
            // execute blocks until the response arrives; network failures land in the IOException
            // catch.
            Response response = call.execute();
            String strRespBody =response.body().string();
            JSONObject jsonObject = new JSONObject(strRespBody);
            // org.json's get throws JSONException when the key is absent, so a response without
            // iceServers ends in the catch and returns false.
            JSONArray iceServersJsonArray = (JSONArray) jsonObject.get("iceServers");
            if(iceServersJsonArray!=null){
                for (int i = 0; i < iceServersJsonArray.length(); i++) {
                    JSONObject serverObject = (JSONObject) iceServersJsonArray.get(i);
                    String serverUrl = (String) serverObject.get("url");
                    String credential ="";
                    String username= "";
                    // Username and credential are read only for URLs containing turn; other
                    // servers get empty strings.
                    if (serverUrl.contains("turn")) {
                        credential = (String) serverObject.get("credential");
                        username = (String) serverObject.get("username");
                    }
                    PeerConnection.IceServer built = new PeerConnection.IceServer(serverUrl, username, credential);
                    Log.d("getConfig ","iceServerList"+built);
                    // Each server is appended to the shared config, even if a later step fails.
                    mConfig.getIceServers().add(built);
                }
            }
            // A missing addons key also throws, returning false even though ICE servers were
            // already added.
            final JSONObject addonsObject = (JSONObject) jsonObject.get("addons");
            if (addonsObject!=null){
                JSONObject meetingcastObject = (JSONObject) addonsObject.get("meetingcast");
                String pushUrl = (String)meetingcastObject.get("push-rtmp-url");
                String rtmpUrl = (String)meetingcastObject.get("pull-rtmp-url");
                String hlsUrl = (String) meetingcastObject.get("pull-hls-url");
                // These keys are the ones MeetingCastAddon receives through the map.
                urlMap.put("url",pushUrl);
                urlMap.put("rtmpUrl",rtmpUrl);
                urlMap.put("hlsUrl",hlsUrl);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only through one of the catches, after the stack trace is printed.
        return false;
    }

}
