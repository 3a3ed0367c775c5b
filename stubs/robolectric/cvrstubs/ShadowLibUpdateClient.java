// Stand-in for the SDK library's native entry points (not in this repository), given to
// LibUpdateClient's native methods as a Robolectric shadow: it keeps what it was handed.
package cvrstubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.huawei.hvr.LibUpdateClient;

@Implements(LibUpdateClient.class)
public class ShadowLibUpdateClient {
    public static int lastClassName;
    public static Object lastClass;
    public static long[] lastEvent;

    @Implementation
    protected static void setClass(int rName, Object selfClass) {
        lastClassName = rName;
        lastClass = selfClass;
    }

    @Implementation
    protected static void setEvent(int cmd, long firstArg, long secondArg) {
        lastEvent = new long[]{cmd, firstArg, secondArg};
    }
}
