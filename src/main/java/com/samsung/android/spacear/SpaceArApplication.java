package com.samsung.android.spacear;

import android.app.Application;

import com.samsung.android.camera.feature.FeatureLoader;
import com.samsung.android.spacear.db.util.DataEncryptionHelper;

/**
 * The process's Application: starts Koin and prepares the scene data key before any screen runs.
 */
public class SpaceArApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FeatureLoader.loadFeature(this);
        KoinStarterKt.start(this);
        DataEncryptionHelper.INSTANCE.ensureKeyPrepared();
    }
}
