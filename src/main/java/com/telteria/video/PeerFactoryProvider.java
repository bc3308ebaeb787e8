/*
 * Keeps one process-wide WebRTC PeerConnectionFactory, created lazily by the first getFactory
 * call. setAndroidContext must run before that first call, or createFactory throws. release
 * disposes the factory and shuts down the internal tracer, after which the next getFactory
 * initializes the globals and builds a new factory.
 */
package com.telteria.video;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;

/**
 * 内部类
 */

class PeerFactoryProvider {
    /**
     * 使用前需要先设置Android Context
     */
    public static void setAndroidContext(Context appContext){
        PeerFactoryProvider.appContext = appContext;
    }

    private static Context appContext = null;
    private static volatile PeerConnectionFactory factory = null;
    /**
     * Double-checked lazy creation; the field is volatile, so the outer null check sees a fully
     * built factory.
     */
    public static PeerConnectionFactory getFactory(){
        if (factory == null) {
            synchronized (PeerFactoryProvider.class){
                if (factory == null) {
                    createFactory();
                }
            }
        }
        return factory;
    }
    /**
     * Runs only from getFactory while holding the class lock. The tracer, field trials and Android
     * globals are initialized before the factory is constructed.
     */
    private static void createFactory(){
        if(appContext == null){
            throw new RuntimeException("You need to set the Android context using WildRTC.setAndroidContext() before using.");
        }
        PeerConnectionFactory.initializeInternalTracer();

        PeerConnectionFactory.initializeFieldTrials("");
        PeerConnectionFactory.initializeAndroidGlobals(appContext, true,true,true);
        PeerConnectionFactory.Options o = new PeerConnectionFactory.Options();
        // A mask of 0 tells the factory to ignore no network adapter types.
        o.networkIgnoreMask = 0;
        factory = new PeerConnectionFactory(o);
    }

    /**
     * Clearing the field lets a later getFactory call create a fresh factory.
     */
    static void release(){
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
