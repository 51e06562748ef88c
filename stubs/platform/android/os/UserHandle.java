/* Stand-in: the Samsung framework's members of android.os.UserHandle (merged into android-all by tools/PlatformMerger). */
package android.os;

public final class UserHandle {
    /** Declared so that the references bind to the stock members; these are not merged. */
    public static UserHandle ALL;

    public static int myUserId() {
        return 0;
    }

    /** All users: the stock UserHandle.ALL (this initialiser runs after the stock one). */
    public static final UserHandle SEM_ALL = ALL;

    public static int semGetMyUserId() {
        return myUserId();
    }
}
