package co.miveza.mgcsc.v2;

import co.miveza.mgcsc.v2.util.Logger2;

public class Config2 {
    /**
     * MivezaSmartCrop.init uses these same smart-crop strings as literals: the vendor path below
     * API 29, and the system (V2) path from API 29 on.
     */
    public static final String OBJECT_DETECTION_DB_PATH = "/vendor/saiv/best_composition_db/ObjDet.miveza.db";
    public static final String SMART_CROP_DB_PATH = "/vendor/saiv/best_composition_db/SmartCrop.miveza.db";
    public static final String OBJECT_DETECTION_DB_PATH_V2 = "/system/saiv/best_composition_db/ObjDet.miveza.db";
    public static final String SMART_CROP_DB_PATH_V2 = "/system/saiv/best_composition_db/SmartCrop.miveza.db";
    public static final String CONFIG_XML_PATH = "/vendor/saiv/best_composition_db/miveza.param.xml";
    public static final String CONFIG_XML_PATH_V2 = "/system/saiv/best_composition_db/miveza.param.xml";
    public static final Logger2 logger = new Logger2(3);
    /**
     * Matches the 300x300 size that MivezaSmartCrop scales to, though that class uses the literal
     * instead of reading this constant.
     */
    public static final int TF_OD_API_INPUT_SIZE = 300;
    public static final boolean TRACKING_LAST_SUGGESTION = false;

    public Config2() {
    }
}
