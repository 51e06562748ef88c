/* Stand-in: the Samsung framework's touch screen panel (TSP) manager. Touch dead zones at the screen
   edges are set in the touch controller, which this machine does not have: nothing to set. */
package com.samsung.android.tsp;

import android.os.Bundle;
import android.view.View;

public class SemTspStateManager {
    public static void setDeadZone(View view, Bundle bundle) {
    }
}
