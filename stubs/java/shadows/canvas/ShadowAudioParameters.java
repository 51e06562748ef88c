/*
 * Stand-in for the device's audio service taking parameters: the audio HAL reads "key=value" pairs with or
 * without a closing ';' (the canvas sets "tx_inversion=1" for the recording's stereo direction), while
 * Robolectric's AudioManager refuses a list that doesn't end in ';'. The pair is kept as Robolectric keeps it.
 */
package shadows.canvas;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowAudioParameters extends ShadowAudioManager {
    @Override
    @Implementation
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
