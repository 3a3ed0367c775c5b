/*
 * Finds and runs update code shipped in another installed package. runUpdate first tries the newer
 * path: it opens that package's context, checks uids, checks that its native library folder
 * matches this process's bitness, then loads a server class from the package's APK and calls its
 * update method. If any step fails, it falls back: it locates the APK file, extracts classes.dex
 * into a private SdkLibs folder, loads another class from that dex and calls its updateAndLoad.
 * Static helpers let callers pick the native library folder to use, load a native library and pass
 * values to native code.
 */
package com.huawei.hvr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibUpdateClient {

    private static final String LOG_TAG = "LibUpdateCall";

    private static final String DEX_NAME = "classes.dex";
    /**
     * The fallback path and getVrSdkLibPath use this group; the REMOTE_ group below names the same
     * package for the newer path.
     */
    private static final String LIB_PACKAGE_NAME = "com.huawei.hvrsdkserverapp";
    private static final String DEX_CLASS_NAME = "com.huawei.hvr.LibUpdate";
    private static final String DEX_METHOD_NAME = "updateAndLoad";

    private static final String REMOTE_PACKAGE_NAME = "com.huawei.hvrsdkserverapp";
    private static final String REMOTE_CLASS_NAME = "com.huawei.hvr.LibUpdateServer";
    private static final String REMOTE_METHOD_NAME = "update";

    /**
     * If this class loads through the app's own class loader, getVrSdkLibPath uses the app's
     * native library folder.
     */
    private static final String FULL_APP_FLAG_CLASS = "com.huawei.vrframework.VrFramework";

    /**
     * The constructor sets this to the private SdkLibs folder, which is also where the fallback
     * extracts classes.dex.
     */
    private String mLibDirPath;
    private Context mContext;
    /**
     * runUpdate sets this only on the fallback path, and unzipApk reads it.
     */
    private String mApkPath;
    /**
     * initRemoteEnv fills this, and safeCheck and loadRemoteClass depend on it being set first.
     */
    private Context mRemoteContext;
    private String mRemotePkgPath;
    private String mRemoteLibPath;

    public LibUpdateClient(Context context) {
        mContext = context;
        File sdkLibPath = mContext.getDir("SdkLibs", Context.MODE_PRIVATE);
        mLibDirPath = sdkLibPath.getAbsolutePath();
    }

    /**
     * The remote context and paths must be set up before loadRemoteClass uses them, so a failure
     * here skips the load entirely.
     */
    private boolean runUpdate2() {
        if (!initRemoteEnv()) {
            Log.e(LOG_TAG, "Init remote env failed");
            return false;
        }

        return loadRemoteClass();
    }

    /**
     * A process not running as the system uid always passes. A system-uid process passes only when
     * the other package also runs as the system uid.
     */
    private boolean safeCheck() {
        if (mRemoteContext == null) {
            Log.e(LOG_TAG, "Remote context is null");
            return false;
        }

        int uid = Process.myUid();
        if (uid != Process.SYSTEM_UID) {
            return true;
        }

        Log.i(LOG_TAG, "Run on system app");

        int remoteUid = mRemoteContext.getApplicationInfo().uid;
        if (remoteUid != Process.SYSTEM_UID) {
            return false;
        }
        return true;
    }

    private boolean initRemoteEnv() {
        if (mContext == null) {
            Log.e(LOG_TAG, "Context is null");
            return false;
        }
        try {
            // CONTEXT_INCLUDE_CODE makes the other package's code reachable through this context's
            // class loader, which loadRemoteClass uses as its parent.
            mRemoteContext = mContext.createPackageContext(REMOTE_PACKAGE_NAME, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Remote server package not found");
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }

        if (!safeCheck()) {
            Log.e(LOG_TAG, "Safe check failed");
            return false;
        }

        mRemotePkgPath = mRemoteContext.getPackageResourcePath();
        mRemoteLibPath = mRemoteContext.getApplicationInfo().nativeLibraryDir;
        // Trailing slashes are stripped so the suffix test in checkSysLibPath sees ".../lib/arm64"
        // rather than ".../lib/arm64/".
        while(mRemoteLibPath.endsWith("/")){
            mRemoteLibPath = mRemoteLibPath.substring(0, mRemoteLibPath.length() - 1);
        }

        return checkSysLibPath(mRemoteLibPath);
    }

    private boolean loadRemoteClass() {
        Log.i(LOG_TAG, "loadRemoteClass in");
        // The loader reads classes from the remote APK, keeps optimized code in this app's cache
        // folder, searches the remote native folder for libraries and delegates parent lookups to
        // the remote package's class loader.
        DexClassLoader dexClassLoader = new DexClassLoader(mRemotePkgPath, mContext.getCacheDir().getAbsolutePath(), mRemoteLibPath, mRemoteContext.getClassLoader());
        try {
            Class<?> clazz = dexClassLoader.loadClass(REMOTE_CLASS_NAME);
            // The remote class must have a public constructor taking two Contexts, an Object and a
            // String. It receives this app's context, the remote context, this class's Class
            // object and the trimmed native folder.
            Constructor<?> constructor = clazz.getConstructor(Context.class, Context.class, Object.class, String.class);
            Object obj = constructor.newInstance(mContext, mRemoteContext, getClass(), mRemoteLibPath);
            Method method = clazz.getDeclaredMethod(REMOTE_METHOD_NAME);
            method.setAccessible(true);
            // The method must return a boolean. False counts as failure and sends runUpdate to the
            // fallback path.
            boolean result = (Boolean) method.invoke(obj);
            if (!result) {
                Log.w(LOG_TAG, "Call remote update failed");
                return false;
            }
        } catch (ClassNotFoundException e) {
            // A missing class means the server only supports the fallback path, so it is logged as
            // a warning rather than an error.
            Log.w(LOG_TAG, "Remote class " + REMOTE_CLASS_NAME + "not found, it maybe server 2.0");
            return false;
        } catch (NoSuchMethodException e) {
            Log.w(LOG_TAG, "Remote method " + REMOTE_METHOD_NAME + "not found, check if the server is correct");
            return false;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }

        Log.i(LOG_TAG, "loadRemoteClass succeed");

        return true;
    }

    /**
     * Asks the runtime through reflection whether this process is 64-bit. Any failure along the
     * way, or an answer that is not a Boolean, is treated as 32-bit.
     */
    private static boolean is64Bit() {
        Object vmRuntime = null;
        Object isM64 = null;

        try {
            Class<?> baseClass = Class.forName("dalvik.system.VMRuntime");
            if (baseClass == null) {
                return false;
            }

            Method vmRuntimeMethod = baseClass.getDeclaredMethod("getRuntime");
            if (vmRuntimeMethod == null) {
                return false;
            }

            vmRuntime = vmRuntimeMethod.invoke(null);
            if (vmRuntime == null) {
                return false;
            }

            Method is64bitMethod = baseClass.getDeclaredMethod("is64Bit");
            if (is64bitMethod == null) {
                return false;
            }

            isM64 = is64bitMethod.invoke(vmRuntime);
            if (!(isM64 instanceof Boolean)) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return (Boolean) isM64;
    }

    /**
     * Accepts a folder only when its last part matches this process's bitness. A 64-bit process
     * accepts a path ending in "arm64" and rejects one ending in "arm"; a 32-bit process does the
     * reverse. Any other ending, such as "x86", is rejected in both cases.
     */
    private static boolean checkSysLibPath(String path) {
        if (path == null) {
            Log.i(LOG_TAG, "LibPath is null");
            return false;
        }

        if (is64Bit()) {
            if (path.endsWith("arm64")) {
                Log.i(LOG_TAG, "App is 64 bit");
                return true;
            }

            if (path.endsWith("arm")) {
                Log.w(LOG_TAG, "App is 64 bit, but server is 32 bit");
                return false;
            }

            Log.w(LOG_TAG, "App is 64 bit, but server is unknown");
        } else {
            if (path.endsWith("arm64")) {
                Log.w(LOG_TAG, "App is 32 bit, but server is 64 bit");
                return false;
            }

            if (path.endsWith("arm")) {
                Log.w(LOG_TAG, "App is 32 bit");
                return true;
            }

            Log.w(LOG_TAG, "App is 32 bit, but server is unknown");
        }

        return false;
    }

    /**
     * Picks the native library folder in three steps. First it tries the other package's folder,
     * if its bitness matches. Next it uses this app's own native folder, if FULL_APP_FLAG_CLASS
     * can be loaded. Otherwise it falls back to the private SdkLibs folder. Unlike initRemoteEnv,
     * it does not strip trailing slashes before the bitness check.
     */
    public static String getVrSdkLibPath(Context context) {
        if (context == null) {
            Log.e(LOG_TAG, "App context is null");
            return null;
        }

        Context remoteContext = null;
        try {
            remoteContext = context.createPackageContext(LIB_PACKAGE_NAME, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, and the later steps still run.
            e.printStackTrace();
        }

        if (remoteContext != null) {
            String libPath = remoteContext.getApplicationInfo().nativeLibraryDir;
            if (checkSysLibPath(libPath)) {
                return libPath;
            }
        }

        try {
            ClassLoader classLoader = context.getClassLoader();
            classLoader.loadClass(FULL_APP_FLAG_CLASS);
        } catch (ClassNotFoundException e) {
            Log.i(LOG_TAG, "Not full app");
            File file = context.getDir("SdkLibs", Context.MODE_PRIVATE);
            return file.getAbsolutePath();
        }

        Log.i(LOG_TAG, "Full app");
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Loads the extracted dex with this app's class loader as parent and no native search path. It
     * then builds the named class from this app's context and calls its no-argument updateAndLoad.
     * Any exception counts as failure.
     */
    private boolean call(String path) {
        DexClassLoader dexClassLoader = new DexClassLoader(path, mContext.getCacheDir().getAbsolutePath(), null, mContext.getClassLoader());
        try {
            Class<?> clazz = dexClassLoader.loadClass(DEX_CLASS_NAME);
            Constructor<?> constructor = clazz.getConstructor(Context.class);
            Object obj = constructor.newInstance(mContext);
            Method method = clazz.getDeclaredMethod(DEX_METHOD_NAME);
            method.setAccessible(true);
            method.invoke(obj);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private String getAppPath(String packageName) {
        // Looks through the installed applications for an exact package-name match and takes that
        // package's APK path.
        List<ApplicationInfo> listPackages = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_SIGNATURES);
        String serverApkPath = null;
        for (ApplicationInfo pkg : listPackages) {
            if (pkg.packageName.equals(packageName)) {
                serverApkPath = pkg.sourceDir;
                break;
            }
        }

        if (serverApkPath == null) {
            Log.w(LOG_TAG, "can not find server app ,try another way");
            serverApkPath = getAppPathBack(packageName);
        }
        return serverApkPath;
    }

    /**
     * Tries "/data/app/<package>-0/base.apk" through "-4/base.apk" in order and returns the first
     * that exists, or null if none does.
     */
    private String getAppPathBack(String packageName) {
        String appapk = "/base.apk";
        String appdir = "/data/app/";
        String apkPath;
        for (int i = 0; i < 5; i++) {
            apkPath = appdir + packageName + "-" + i + appapk;

            File flag = new File(apkPath);
            if (flag.exists()) {
                return apkPath;
            }
        }
        return null;
    }

    /**
     * Throws when the name contains the given text anywhere; unzipApk passes "../" here.
     */
    private static void validateFileName(String dstFileName, String suspiciousStr)
    {
        if (dstFileName.contains(suspiciousStr))
        {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
    }


    /**
     * Resolves the name under the given folder and returns the canonical path only when it starts
     * with that folder's canonical path; otherwise it throws.
     */
    private static String sanitizeFileName(String dstFileName, String dstLibDirPath)
            throws IOException
    {
        File dstFileNameCanonicalPath = new File(dstLibDirPath, dstFileName);
        String destFileNameCanonicalPath = dstFileNameCanonicalPath.getCanonicalPath();
        File dstFileNameExpectedDir = new File(dstLibDirPath);
        String dstFileNameExpectedDirIncCanonicalPath = dstFileNameExpectedDir.getCanonicalPath();
        if (destFileNameCanonicalPath.startsWith(dstFileNameExpectedDirIncCanonicalPath))
        {
            return destFileNameCanonicalPath;
        }
        else
        {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
    }

    /**
     * Streams through every entry of the APK at mApkPath and copies each entry whose name ends
     * with fileType to dstLibDirPath/fileType. If opening the file or reading the next entry
     * fails, it closes the stream and returns. A failure on a single entry is logged and the loop
     * goes on.
     */
    private void unzipApk(String fileType, String dstLibDirPath) {
        ZipInputStream inZip;
        try {
            inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(mApkPath)));
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        while (true) {
            ZipEntry zipEntry = null;
            try {
                zipEntry = inZip.getNextEntry();
                if (zipEntry == null) {
                    inZip.close();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    inZip.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return;
            }
            try {
                String zipEntryName = zipEntry.getName();

                validateFileName(zipEntryName, "../");

                // Only the suffix matters. With fileType "classes.dex", an entry named
                // "classes.dex" matches but "classes2.dex" does not, and every match overwrites
                // the same output file.
                if (sanitizeFileName(zipEntryName, ".").endsWith(fileType)) {
                    byte[] buffer = new byte[4096];
                    String outPathString = dstLibDirPath + "/" + fileType;

                    validateFileName(outPathString, "../");

                    // Any exception from these checks is caught below, and the entry is skipped.
                    sanitizeFileName(outPathString, ".");

                    FileOutputStream out = new FileOutputStream(new File(outPathString));
                    try (BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 4096)) {
                        int len;
                        // Reading from the ZipInputStream stops at the end of the current entry,
                        // not at the end of the whole archive.
                        while ((len = inZip.read(buffer, 0, buffer.length)) != -1) {
                            bufferedOut.write(buffer, 0, len);
                        }

                        bufferedOut.flush();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exceptions from System.load are logged and swallowed. UnsatisfiedLinkError is an Error, not
     * an Exception, so it still propagates.
     */
    public static void loadSo(String path) {
        try {
            System.load(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes both values to native setClass and logs any exception.
     */
    public static void loadClass(int rName, Object selfClass) {
        try {
            setClass(rName, selfClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards straight to native setEvent, with no exception handling.
     */
    public static void NotifyEvent(int cmd, long firstArg, long secondArg) {
        setEvent(cmd, firstArg, secondArg);
    }

    private static native void setClass(int rName, Object selfClass);
    private static native void setEvent(int cmd, long firstArg, long secondArg);

    /**
     * Returns true after the newer path succeeds. On the fallback path it returns true once
     * classes.dex has been extracted and called without an exception, and false otherwise.
     */
    public boolean runUpdate() {
        if (runUpdate2()) {
            Log.i(LOG_TAG, "Run update 2.0 succeed");
            return true;
        }

        Log.i(LOG_TAG, "Run update fall back 1.0");

        mApkPath = getAppPath(LIB_PACKAGE_NAME);
        if (mApkPath == null) {
            Log.e(LOG_TAG, "can't find apk");
            return false;
        }
        Log.i(LOG_TAG, "get server apkpath ok");
        // Extraction failures are only logged, so the existence check below decides whether to go
        // on. A classes.dex left over from an earlier run also passes that check.
        unzipApk(DEX_NAME, mLibDirPath);

        String dexPath = mLibDirPath + "/" + DEX_NAME;

        File dex = new File(dexPath);
        if (!dex.exists()) {
            Log.e(LOG_TAG, "can't get dex");
            return false;
        }
        if (!call(dexPath)) {
            Log.e(LOG_TAG, "load dex fail");
            return false;
        }

        return true;
    }
}
