/* Stand-in: the Samsung framework's members of android.view.inputmethod.InputMethodManager (merged into android-all by tools/PlatformMerger). */
package android.view.inputmethod;

public final class InputMethodManager {
    /** Whether the soft keyboard is on screen: false, no keyboard is shown here. */
    public boolean semIsInputMethodShown() {
        return false;
    }
}
