package com.samsung.android.spacear;

import android.app.Application;

import com.samsung.android.camera.feature.FeatureLoader;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.db.util.DataEncryptionHelper;

/**
 * The process's Application: starts Koin, prepares the scene data key and sets up analytics before any screen runs.
 */
public class SpaceArApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FeatureLoader.loadFeature(this);
        KoinStarterKt.start(this);
        DataEncryptionHelper.INSTANCE.ensureKeyPrepared();
        SamsungAnalyticsLogUtil.init(this);
    }
}
