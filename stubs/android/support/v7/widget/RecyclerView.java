// Stand-in for the support library's RecyclerView, which no reachable registry serves: only the
// types FloatingActionButton needs to link. The app has no list to scroll.
package android.support.v7.widget;

/**
 * Not a View here; the support RecyclerView is a ViewGroup.
 */
public class RecyclerView {

    public abstract static class OnScrollListener {
    }
}
