/* Stand-in: the Samsung framework's members of android.view.View (merged into android-all by tools/PlatformMerger). */
package android.view;

public class View {
    /** Samsung's hover pop-up (a tooltip shown on pen hover): no such pop-up here. */
    public void semSetHoverPopupType(int type) {
    }
}
