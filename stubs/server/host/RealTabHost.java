// Host part: lets android.widget.TabHost and its TabSpec run their own code under Robolectric (whose built-in
// shadows keep tab specs aside and never build the tab indicators that the app's FragmentTabHost reads back).
package host;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
