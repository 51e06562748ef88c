/* Stand-in: the Samsung framework's members of android.widget.TextView (merged into android-all by tools/PlatformMerger). */
package android.widget;

public class TextView {
    /** Samsung's accessibility button-shape outline: not drawn here. */
    public void semSetButtonShapeEnabled(boolean enabled) {
    }
}
