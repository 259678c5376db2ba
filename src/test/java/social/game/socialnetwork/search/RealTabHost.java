package social.game.socialnetwork.search;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting for tests that use the search tabs: Robolectric's own TabHost (and TabSpec) shadow keeps the tabs in a
 * list of its own and puts no tab views on screen; this empty shadow takes its place, so the platform's
 * TabHost runs as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The same for the tab specs, whose indicators the platform's TabHost reads. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
