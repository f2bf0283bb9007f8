// Stand-in for the phone's root state (part of the device): under Robolectric, RootBeer would inspect this
// build machine's own file system, where su exists. The simulated phone is not rooted unless a run says so.
package stubs.device;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RootBeer.class)
public class ShadowRootBeer {

    public static volatile boolean rooted;

    @Implementation
    protected boolean isRooted() {
        // Returns only this flag, where RootBeer probes the device itself.
        return rooted;
    }
}
