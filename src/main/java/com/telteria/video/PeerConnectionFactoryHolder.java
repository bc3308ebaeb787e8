package com.telteria.video;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;

/**
 * 这是{@link PeerConnectionFactory}对象的保持者
 */
public class PeerConnectionFactoryHolder {

    private static Context androidContext = null;

    private static volatile PeerConnectionFactory factory = null;


    /**
     * 设置上下文
     *
     * @param context 上下文
     */
    public static void setAndroidContext(Context context) {
        PeerConnectionFactoryHolder.androidContext = context;
    }

    /**
     * 返回一个工厂对象
     *
     * @return 工厂对象
     */
    public static PeerConnectionFactory getPeerConnectionFactory() {
        // Double-checked lazy init; the field is volatile, so the outer check sees a fully built
        // factory and the synchronized inner check guarantees one creation.
        if (factory == null) {
            synchronized (PeerConnectionFactoryHolder.class) {
                if (factory == null) {
                    createFactory();
                }
            }
        }
        return factory;
    }

    /**
     * 创建工厂对象
     */
    private static void createFactory() {
        // Fails fast: setAndroidContext must be called first, and no factory is created until it
        // is.
        if (PeerConnectionFactoryHolder.androidContext == null) {
            throw new RuntimeException("You need to set the Android context using " +
                    "WildRTC.setAndroidContext() before using.");
        }

        // The global WebRTC initializers run once, in this order, before the factory is
        // constructed.
        PeerConnectionFactory.initializeInternalTracer();

        PeerConnectionFactory.initializeFieldTrials("");

        PeerConnectionFactory.initializeAndroidGlobals(PeerConnectionFactoryHolder.androidContext,
                true, true, true);

        factory = new PeerConnectionFactory(null);
    }
}
