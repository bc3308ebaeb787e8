/*
 * Provides a lazily created singleton that builds a local WebRTC media stream from the device
 * camera and microphone and switches the call audio between earpiece and speakerphone.
 * initializeTelteriaVideo must run first: it stores the Android context statically and passes it
 * to PeerConnectionFactoryHolder, and the private constructor reads that context to fetch the
 * AudioManager. createLocalStream fills the capturer and source fields, which close and
 * switchCamera later use. The speaker helpers share the static AudioManager and a saved call
 * volume, so the value saved when the speaker is turned on is the one restored when it is turned
 * off.
 */
package com.telteria.video;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.util.ArrayMap;

import com.telteria.video.bean.LocalStreamOptions;
import com.telteria.video.listener.CompleteListener;

import java.util.Map;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class Video {
    private Map<String, String> inviteOperationMap = new ArrayMap<>();
    private static Video video;
    private static Context mContext;
    private PeerConnectionFactory mFactory;
    private VideoCapturerAndroid mVideoCapturer;
    private VideoSource mVideoSource;
    private AudioSource mAudioSource;
    private LocalStreamOptions.VideoOptions mVideoOptions;
    private String mCameraDeviceName;
    private String mConversationId;
    private static AudioManager mAudioManager;
    /**
     * Records which way the last switchSpeaker call went rather than reading the device state, so
     * it starts false and the first toggle opens the speaker.
     */
    private boolean isSpeakerOn = false;
    /**
     * Voice-call volume captured by openSpeaker, restored later by closeSpeaker.
     */
    private static int mCurrVolume = 0;

    /**
     * Runs only via getInstance, so initializeTelteriaVideo must have stored a context first or
     * this throws.
     */
    private Video(){
        if (mContext == null){
            throw new RuntimeException("You must set Android context before Video is used.");
        }
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE); // 获取音频管理器
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares the capturer, sources and speaker state.
     */
    public static Video getInstance(){
        if (video == null)video = new Video();
        return video;
    }

    /**
     * Stops the source before the capturer it reads from, then disposes both sources. Requires a
     * prior successful createLocalStream, since the fields are otherwise null.
     */
    void close(){
        mVideoSource.stop();
        try {
            mVideoCapturer.stopCapture();
            mVideoCapturer.dispose();
        } catch (InterruptedException e){
            e.printStackTrace();
        }

        mVideoSource.dispose();
        mAudioSource.dispose();
        mAudioSource = null;
        mVideoSource = null;
        mVideoCapturer = null;
    }

    /**
     * SDK 初始化
     * <br>需要在其他方法调用之前调用
     */
    public static void initializeTelteriaVideo(Context context) {
        // A null context is rejected here, so the constructor's context check can only fail if
        // this method was never called.
        if(context != null){
            mContext = context;
            PeerConnectionFactoryHolder.setAndroidContext(context);
        }else{
            throw new IllegalArgumentException("Context 不能为null");
        }
    }

    /**
     * 获取一个 ConversationClient 实例
     */
    public ConversationClient getClient(){
        return ConversationClient.create();
    }

    /**
     * 创建一个本地的对象{@link LocalStream}，作为发送或者观看音视频的基本对象
     *
     * @param options 本地音视频流的配置信息
     * @param listener 创建失败的回调
     */
    public LocalStream createLocalStream(LocalStreamOptions options, CompleteListener listener){
        if (options == null)
            options = LocalStreamOptions.DEFAULT_OPTIONS;
        LocalStream localMediaStream = new LocalStream();
        try {
            // Each call overwrites the shared factory, capturer and source fields, so only the
            // most recent stream's sources are the ones close releases.
            mFactory = PeerConnectionFactoryHolder.getPeerConnectionFactory();
            // Device index 1 is used as the camera when there is one; with a single camera, index 0.
            mCameraDeviceName = CameraEnumerationAndroid.getDeviceName(CameraEnumerationAndroid.getDeviceCount() > 1 ? 1 : 0);
            // 生成 video source
            mVideoCapturer = VideoCapturerAndroid.create(mCameraDeviceName, null, false);
            MediaConstraints videoConstraints = new MediaConstraints();
            mVideoSource = mFactory.createVideoSource(mVideoCapturer, videoConstraints);

            // 生成 audio source
            MediaConstraints audioConstraints = new MediaConstraints();
            mAudioSource = mFactory.createAudioSource(audioConstraints);

            // 生成 media stream
            MediaStream stream = mFactory.createLocalMediaStream("WILDVIDEO");

            // Both sources are created above whatever the options say; the flags only decide which
            // tracks join the stream, so an audio-only request still opens the camera capturer.
            if (options.isVideo()){
                VideoTrack videoTrack = mFactory.createVideoTrack("id_local_video", mVideoSource);
                videoTrack.setEnabled(true);
                stream.addTrack(videoTrack);
            }

            if (options.isAudio()){
                AudioTrack audioTrack = mFactory.createAudioTrack("id_local_audio", mAudioSource);
                audioTrack.setEnabled(true);
                stream.addTrack(audioTrack);
            }
            localMediaStream.setMediaStream(stream);
            return localMediaStream;
        } catch (Exception e) {
            // Any failure in the steps above is reported through the listener with the exception
            // message, and the caller receives null instead of a stream.
            listener.onError(e.getMessage());
        }
        return null;
    }

    /**
     * 切换摄像头
     */
    private void switchCamera(){
        // Works on the capturer made by createLocalStream; the switch outcome callbacks have empty
        // bodies, so success or error is not reported to the caller.
        mVideoCapturer.switchCamera(new VideoCapturerAndroid.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {

            }

            @Override
            public void onCameraSwitchError(String s) {

            }
        });
    }

    /**
     * 切换扬声器
     */
    private void switchSpeaker(){
        // For example, starting from false, the first call opens the speaker and sets the flag to
        // true, and the second call closes it and sets the flag back to false.
        if (isSpeakerOn)
            closeSpeaker();
        else
            openSpeaker();
        isSpeakerOn = !isSpeakerOn;
    }

    private static void openSpeaker() {
        try {
            //打开扬声器并调整到最大音量
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The current volume is saved before the speaker check, so it is overwritten even when
            // the speakerphone was already on.
            mCurrVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL); //获取当前通话音量
            // Volume is raised to the stream maximum only when this call actually turns the
            // speakerphone on; flag 0 changes it without showing the system volume UI.
            if (!mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(true);
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        mAudioManager. getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void closeSpeaker() {
        try {
            if (mAudioManager != null) {
                if (mAudioManager.isSpeakerphoneOn()) {
                    mAudioManager.setSpeakerphoneOn(false);
                    // Puts back the volume saved by the last openSpeaker call, undoing the jump to
                    // maximum.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrVolume, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
