/* Stand-in: the Samsung framework's Knox persona manager (system service "persona"). This machine has
   no Knox containers: no user is a Knox user and the container type is none (0). */
package com.samsung.android.knox;

public class SemPersonaManager {
    public static boolean isKnoxId(int userId) {
        return false;
    }

    public int getCurrentContainerType() {
        return 0;
    }
}
