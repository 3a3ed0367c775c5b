// Stand-in for the library update entry of the SDK server app 1.0 (com.huawei.hvrsdkserverapp,
// another program, not in this repository), which LibUpdateClient loads from the dex it extracts.
// Under Robolectric the dex loader's parent sees the test class path, where this class is found.
// updateAndLoad() keeps the package name of the context it was handed and that it ran.
package com.huawei.hvr;

import android.content.Context;

public class LibUpdate {
    public static String lastPackage;
    public static boolean updated;

    private final Context mContext;

    public LibUpdate(Context context) {
        mContext = context;
    }

    public void updateAndLoad() {
        lastPackage = mContext.getPackageName();
        updated = true;
    }
}
