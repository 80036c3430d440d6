package com.brimeza.rrd_user;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

/**
 * The host's part under Robolectric: SoLoader has no native library dir here and Fresco's default
 * pipeline needs a native library the JVM cannot load, so the app's own onCreate runs in test mode
 * and Fresco is then set up without native code.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // Set before super.onCreate, so SoLoader use during the app's own start-up runs in test
        // mode.
        SoLoader.setInTestMode();
        super.onCreate();
        // Drops any pipeline the app's onCreate built, so the native-free one below is the one in
        // use.
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
