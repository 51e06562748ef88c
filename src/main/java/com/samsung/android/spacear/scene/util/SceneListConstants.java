package com.samsung.android.spacear.scene.util;

import com.samsung.android.spacear.common.Constants;

/**
 * Constants of the scene list screens; they are the app's shared constants.
 */
public interface SceneListConstants extends Constants {
}
