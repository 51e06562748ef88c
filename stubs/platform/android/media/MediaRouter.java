/* Stand-in: the Samsung framework's members of android.media.MediaRouter (merged into android-all by tools/PlatformMerger). */
package android.media;

public class MediaRouter {
    public static class RouteInfo {
        /** Declared so that the calls bind to the stock methods; these bodies are not merged. */
        public String getDeviceAddress() {
            return null;
        }

        public int getStatusCode() {
            return 0;
        }

        public String semGetDeviceAddress() {
            return getDeviceAddress();
        }

        public int semGetStatusCode() {
            return getStatusCode();
        }
    }
}
