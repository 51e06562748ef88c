package com.samsung.android.camera.feature;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureTest {
    @Test
    public void runtimeFeaturesReadAfterTheApplicationStarts() {
        // the first read runs RuntimeFeature's initializer, which needs the context that the
        // application hands FeatureLoader
        assertFalse(Feature.COUNTRY_CHINA);
    }
}
