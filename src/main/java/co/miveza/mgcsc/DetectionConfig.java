package co.miveza.mgcsc;

import co.miveza.mgcsc.utils.DebugLogger;

public class DetectionConfig {

  // Config values for Smartcrop model.
  public static final String SMART_CROP_DB_PATH = "/vendor/saiv/best_composition_db/SmartCrop.miveza.db";

  /**
   * 300 is also the frame side that FaceTracker and ImageStabilityTracker hard-code, with centre
   * (150, 150).
   */
  public static final int TF_OD_API_INPUT_SIZE = 300;

  // Config values for Object Detection model.
  public static final String OBJECT_DETECTION_DB_PATH = "/vendor/saiv/best_composition_db/ObjDet.miveza.db";

  // Config values for Stable tracking
  public static final boolean TRACKING_LAST_SUGGESTION = false;

  // Debug log
  public static final DebugLogger logger = new DebugLogger(3);
}
