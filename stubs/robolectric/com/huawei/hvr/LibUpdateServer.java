// Stand-in for the library update entry of the SDK server app 2.0 (com.huawei.hvrsdkserverapp,
// another program, not in this repository). LibUpdateClient loads it through the server's class
// loader; under Robolectric that loader's parent sees the test class path, where this class is
// found. update() answers whether the library folder it was handed exists, and it keeps what it
// was handed for a run to read.
package com.huawei.hvr;

import android.content.Context;

import java.io.File;

public class LibUpdateServer {
    public static String lastClientPackage;
    public static String lastServerPackage;
    public static Object lastClientClass;
    public static String lastLibPath;

    private final String mLibPath;

    public LibUpdateServer(Context client, Context server, Object clientClass, String libPath) {
        lastClientPackage = client.getPackageName();
        lastServerPackage = server.getPackageName();
        lastClientClass = clientClass;
        lastLibPath = libPath;
        mLibPath = libPath;
    }

    public boolean update() {
        return new File(mLibPath).isDirectory();
    }
}
