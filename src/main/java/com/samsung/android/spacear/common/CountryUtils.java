/*
 * Detects the device's region and retail-demo conditions and caches them in static fields, so the
 * boolean queries can answer without a Context. init reads two secure settings, the mobile country
 * code from telephony, and the sales code and country ISO from system properties. Each query then
 * compares these cached strings against the private SALES_CODE and COUNTRY enums. init must run
 * before the queries: until then the fields are null or false and every query returns false. No
 * query refreshes the cache.
 */
package com.samsung.android.spacear.common;

import android.content.Context;
import android.os.SemSystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CountryUtils {

    private static final String TAG = CountryUtils.class.getSimpleName();

    /**
     * Keys of Settings.Secure integers; they are read with a default of 0.
     */
    private static final String SHOP_DEMO = "shopdemo";
    private static final String VZW_SHOP_NAME = "verizonwireless_store_demo_mode";

    /**
     * Filled by init. mcc stays null when there is no telephony service or no operator string, and
     * in that case the next init call repeats every read.
     */
    private static String mcc;
    private static String salesCode;
    private static String countryISO;
    private static boolean isshop = false;
    private static  boolean isVZWshop = false;

    /**
     * Reads only while mcc or salesCode is still null, so once both are set, later calls do
     * nothing. Each shop flag is true only when its setting reads exactly 1; a missing setting
     * falls back to 0, which means false.
     */
    public static void init(Context context) {
        if(mcc == null || salesCode == null) {
            isshop =
                    Settings.Secure.getInt(context.getContentResolver(), SHOP_DEMO, 0 )
                            == 1;
            isVZWshop =
                    Settings.Secure.getInt(context.getContentResolver(), VZW_SHOP_NAME, 0 )
                            == 1;
            mcc = getMCC(context);
            salesCode = SemSystemProperties.getSalesCode();
            countryISO = SemSystemProperties.getCountryIso();
            Log.d(
                    TAG,
                    "mcc : "
                            + mcc
                            + ", salesCode : "
                            + salesCode
                            + ", countryISO : "
                            + countryISO
                            + ", isshop : "
                            + isshop
                            + ", isVZWshop : "
                            + isVZWshop
            );
        }
    }

    /**
     * Both enums wrap a code string. isSame uses String.equals on the stored code, which returns
     * false for a null argument instead of throwing.
     */
    private enum SALES_CODE {
        PAP("PAP"),
        FOP("FOP"),
        LDU("LDU");

        private final String mCode;

        SALES_CODE(final String code) {
            mCode = code;
        }

        public boolean isSame(String countryCode) {
            return mCode.equals(countryCode);
        }
    }

    private enum COUNTRY {
        CHINA("CN"),
        JAPAN("JP"),
        KOREA("KR"),
        AUSTRIA("AT"),
        BELGIUM("BE"),
        BULGARIA("BG"),
        SWITZERLAND("CH"),
        CYPRUS("CY"),
        CZECH("CZ"),
        GERMANY("DE"),
        DENMARK("DK"),
        ESTONIA("EE"),
        SPAIN("ES"),
        FINLAND("FI"),
        FRANCE("FR"),
        UNITED_KINGDOM("GB"),
        GREECE("GR"),
        CROATIA("HR"),
        HUNGARY("HU"),
        IRELAND("IE"),
        ICELAND("IS"),
        ITALY("IT"),
        LIECHTENSTEIN("LI"),
        LITHUANIA("LT"),
        LUXEMBOURG("LU"),
        LATVIA("LV"),
        MALTA("MT"),
        NETHERLANDS("NL"),
        NORWAY("NO"),
        POLAND("PL"),
        PORTUGAL("PT"),
        ROMANIA("RO"),
        SWEDEN("SE"),
        SLOVENIA("SI"),
        SLOVAKIA("SK"),
        /**
         * These two codes are matched against mcc by substring containment in isBruneiModel and
         * isSudanModel, not through isSame against the country ISO.
         */
        BRUNEI("528"),
        SUDAN("659");

        private final String mCode;

        COUNTRY(final String code) {
            mCode = code;
        }

        public boolean isSame(String countryCode) {
            return mCode.equals(countryCode);
        }
    }

    public static boolean isGDPRModel() {
        return isGDPRModelCountryISO();
    }

    /**
     * Uses containment rather than equality, so an mcc holding the code anywhere matches. A null
     * mcc, as before init or without telephony, gives false.
     */
    public static boolean isBruneiModel() {
        if (mcc != null) return mcc.contains(COUNTRY.BRUNEI.mCode);

        return false;
    }

    public static boolean isSudanModel() {
        if (mcc != null) return mcc.contains(COUNTRY.SUDAN.mCode);

        return false;
    }

    /**
     * Compares the country ISO exactly and case-sensitively, so a lowercase value would not match.
     */
    public static boolean isChinaModel() {
        return COUNTRY.CHINA.isSame(countryISO);
    }

    public static boolean isJapanModel() {
        return COUNTRY.JAPAN.isSame(countryISO);
    }

    public static boolean isKoreaModel() {
        return COUNTRY.KOREA.isSame(countryISO);
    }

    /**
     * True if the sales code equals any of the three SALES_CODE entries, or if either demo setting
     * read 1 at init.
     */
    public static boolean isLDU() {
        return SALES_CODE.PAP.isSame(salesCode)
                || SALES_CODE.FOP.isSame(salesCode)
                || SALES_CODE.LDU.isSame(salesCode)
                || isshop
                || isVZWshop;
    }

    /**
     * Uses the network operator when the device has a phone radio, and the SIM operator only when
     * the phone type is NONE. A radio device with an empty network operator returns null without
     * trying the SIM. Only the first three characters are kept; for example, an operator string of
     * 12345 yields 123.
     */
    private static String getMCC(Context mContext) {
        TelephonyManager telManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            return null;
        }
        String mcc = null;

        // Read before the branch but used only when the phone type is NONE.
        String simOperator = telManager.getSimOperator();
        if (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            String networkOperator = telManager.getNetworkOperator();
            if (networkOperator != null && networkOperator.length() != 0) {
                mcc = networkOperator.substring(0, 3);
            }
        } else if (simOperator != null && simOperator.length() != 0) {
            mcc = simOperator.substring(0, 3);
        }

        return mcc;
    }

    /**
     * Checks for null first, then looks for an exact match among the 32 COUNTRY entries from
     * AUSTRIA through SLOVAKIA; CHINA, JAPAN, KOREA, BRUNEI and SUDAN are not in this set.
     */
    private static boolean isGDPRModelCountryISO() {
        return countryISO != null
                && (COUNTRY.AUSTRIA.isSame(countryISO)
                || COUNTRY.BELGIUM.isSame(countryISO)
                || COUNTRY.BULGARIA.isSame(countryISO)
                || COUNTRY.SWITZERLAND.isSame(countryISO)
                || COUNTRY.CYPRUS.isSame(countryISO)
                || COUNTRY.CZECH.isSame(countryISO)
                || COUNTRY.GERMANY.isSame(countryISO)
                || COUNTRY.DENMARK.isSame(countryISO)
                || COUNTRY.ESTONIA.isSame(countryISO)
                || COUNTRY.SPAIN.isSame(countryISO)
                || COUNTRY.FINLAND.isSame(countryISO)
                || COUNTRY.FRANCE.isSame(countryISO)
                || COUNTRY.UNITED_KINGDOM.isSame(countryISO)
                || COUNTRY.GREECE.isSame(countryISO)
                || COUNTRY.CROATIA.isSame(countryISO)
                || COUNTRY.HUNGARY.isSame(countryISO)
                || COUNTRY.IRELAND.isSame(countryISO)
                || COUNTRY.ICELAND.isSame(countryISO)
                || COUNTRY.ITALY.isSame(countryISO)
                || COUNTRY.LIECHTENSTEIN.isSame(countryISO)
                || COUNTRY.LITHUANIA.isSame(countryISO)
                || COUNTRY.LUXEMBOURG.isSame(countryISO)
                || COUNTRY.LATVIA.isSame(countryISO)
                || COUNTRY.MALTA.isSame(countryISO)
                || COUNTRY.NETHERLANDS.isSame(countryISO)
                || COUNTRY.NORWAY.isSame(countryISO)
                || COUNTRY.POLAND.isSame(countryISO)
                || COUNTRY.PORTUGAL.isSame(countryISO)
                || COUNTRY.ROMANIA.isSame(countryISO)
                || COUNTRY.SWEDEN.isSame(countryISO)
                || COUNTRY.SLOVENIA.isSame(countryISO)
                || COUNTRY.SLOVAKIA.isSame(countryISO));
    }
}
