/* Stand-in: the Samsung framework's android.os.SemSystemProperties, a reader of system properties.
   It reads the stock system properties; a key that is not set gives "" (or the default given). */
package android.os;

public class SemSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public static String getSalesCode() {
        return get("ro.csc.sales_code");
    }

    public static String getCountryCode() {
        return get("ro.csc.country_code");
    }

    public static String getCountryIso() {
        return get("ro.csc.countryiso_code");
    }
}
