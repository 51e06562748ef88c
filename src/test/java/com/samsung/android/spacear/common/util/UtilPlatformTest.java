package com.samsung.android.spacear.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.koin.core.context.GlobalContext;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Util reads the Samsung platform in its static initialiser and in its device checks. */
@RunWith(RobolectricTestRunner.class)
public class UtilPlatformTest {
    @After
    public void tearDown() {
        // The application starts Koin in each test's application; Koin's context is process-wide.
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void loadsAndChecksTheDevice() {
        Context context = ApplicationProvider.getApplicationContext();
        assertFalse(Util.DEBUG);
        assertTrue(Util.isOwner());
        // Without the One UI feature the version is the "not One UI" value
        assertEquals(10000, Util.getOneUIVersion(context));
    }

    @Test
    public void samsungLocationNeedsFeatureLevelThree() {
        Context context = ApplicationProvider.getApplicationContext();
        assertFalse(Util.isSemLocationManagerSupported(context));

        shadowOf(context.getPackageManager()).setSystemFeature("com.sec.feature.slocation", true);
        assertFalse(Util.isSemLocationManagerSupported(context));

        FeatureInfo feature = new FeatureInfo();
        feature.name = "com.sec.feature.slocation";
        feature.version = 3;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(feature);
        assertTrue(Util.isSemLocationManagerSupported(context));
    }

    @Test
    public void noActiveNetworkIsNotWifiOnly() {
        Context context = ApplicationProvider.getApplicationContext();
        // Airplane mode: no active network, so no capabilities
        shadowOf(context.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        assertFalse(Util.isWifiOnly(context));
    }
}
