/*
 * Validates the connection parameters a caller supplies, stores them in a static slot and can
 * launch a given activity. The parameters, the error callback and the message callback are all
 * static, so UdpReceiverThread reads the last accepted set through getCvrParameters without
 * holding an IntentCVR. initiateLoad rejects input only when no credential group is complete or
 * the IAM domain is malformed. It reports the outcome as a returned string rather than an
 * exception. CVRParameter setters and getDeviceID report invalid values through the static error
 * callback when one is set.
 */
package mlab.android.cloudvrconnect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import mlab.android.cloudvrconnect.util.HttpsController;
import mlab.android.cloudvrconnect.util.Log;
import mlab.android.cloudvrconnect.util.SerialNumberHelper;

/**
 * 1 获取用户必要参数
 * 2 检查参数
 * 3 加载Activity 并传递参数
 */
public class IntentCVR {
    /**
     * errCode passed to onErrMessage when getDeviceID finds that a storage permission has not been
     * granted.
     */
    public final static String ERROR_PER_DENIED = "ERROR_PER_DENIED";
    /**
     * errCode passed for a negative time limit or a null context.
     */
    public final static String ERROR_INPUT_INVALID = "ERROR_INPUT_INVALID";
    /**
     * Default IAM host, used whenever the IAM domain is null or empty. linkPlatform builds its
     * token URL from it.
     */
    public final static String DOMAIN_NORMAL = "iam.myhuaweicloud.com";
    private static final String TAG = IntentCVR.class.getSimpleName();
    private final Context context;
    /**
     * getDeviceID needs every permission in this array granted before it reads a serial number.
     */
    public static String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * Holds the set most recently accepted by initiateLoad. Until then it is an instance with only
     * the field defaults.
     */
    private static CVRParameter cvrParameter = new CVRParameter();

    private static CvrErrCallback errCallback;
    private static CvrMsgCallback msgCallback;

    public static CvrErrCallback getErrCallback() {
        return errCallback;
    }

    public static void setErrCallback(CvrErrCallback errCallback) {
        IntentCVR.errCallback = errCallback;
    }

    public static CvrMsgCallback getMsgCallback() {
        return msgCallback;
    }

    public static void setMsgCallback(CvrMsgCallback msgCallback) {
        IntentCVR.msgCallback = msgCallback;
    }

    public static CVRParameter getCvrParameters() {
        return cvrParameter;
    }

    public IntentCVR(Context context) {
        this.context = context;
    }

    /**
     * check if the input is Empty
     *
     * @return true means Empty Input
     */
    private boolean checkInputEmpty(CVRParameter customParameter) {
        // Each flag is true when its group has at least one empty field. The groups are user
        // credentials, an existing token with its project ID, and a direct GPU address with its
        // token.
        boolean isUserInfoEmpty = TextUtils.isEmpty(customParameter.getUserName()) ||
                TextUtils.isEmpty(customParameter.getUserDomain()) ||
                TextUtils.isEmpty(customParameter.getUserPassWord()) ||
                TextUtils.isEmpty(customParameter.getProjectName());
        boolean isTokenEmpty = TextUtils.isEmpty(customParameter.getIamToken()) ||
                TextUtils.isEmpty(customParameter.getProjectID());
        boolean isPlatformEmpty = TextUtils.isEmpty(customParameter.getGpuIp()) ||
                TextUtils.isEmpty(customParameter.getGpuToken());

        // True only when all three groups are incomplete. Example: with only gpuIp and gpuToken
        // set, user info is true, token is true and platform is false, so the input passes.
        return isUserInfoEmpty && isTokenEmpty && isPlatformEmpty;
    }

    private boolean checkInputFormat(CVRParameter customParameter) {
        String iamDomain = customParameter.getIamDomain();
        // Accepts 0 to 40 letters, digits, dots and hyphens. getIamDomain substitutes the default
        // for an empty value, so the empty case never reaches this match.
        if (!iamDomain.matches("^[a-zA-Z0-9.-]{0,40}$")) {
            Log.i(TAG, "iamDomain format error :" + iamDomain);
            return false;
        }
        return true;
    }

    /**
     * Returns Succeed or a Failed message. The static parameters are replaced only after both
     * checks pass, so a rejected call leaves the previous set in place. A null activity class just
     * stores the parameters.
     */
    public String initiateLoad(CVRParameter customParameter, Class<?> classActivity) {
        Log.d(TAG, "initiateLoad()");
        if (checkInputEmpty(customParameter)) {
            Log.i(TAG, "Empty input");
            return "Failed : Empty input";
        }


        if (!checkInputFormat(customParameter)) {
            Log.i(TAG, "Error input format");
            return "Failed : Error input format";
        }
        cvrParameter = customParameter;

        if (classActivity != null) {
            Intent intent = new Intent(context, classActivity);
            int version = Build.VERSION.SDK_INT;
            // A non-Activity context gets FLAG_ACTIVITY_NEW_TASK except on API levels N through
            // O_MR1, where the flag is left off. An Activity context never gets it.
            if ((version < Build.VERSION_CODES.N || version > Build.VERSION_CODES.O_MR1) && !(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return "Succeed";
    }

    public interface CvrErrCallback {
        void onErrMessage(String errCode, String errMsg);

        void onTokenOutdated();
    }

    /**
     * linkPlatform sends a localized step string here. The error argument is empty except when
     * fetching GPU info fails.
     */
    public interface CvrMsgCallback {
        void onStepUpdated(String step, String error);
    }

    /**
     * The three public constructors match three ways to connect: an existing IAM token, IAM user
     * credentials, or a GPU address with a link token for a direct connection. The fields are
     * package-private, so this package can read them without getters.
     */
    public static class CVRParameter {
        String userName;

        String userPassWord;
        String iamToken;
        String projectID;

        String userDomain;
        /**
         * getIamDomain falls back to DOMAIN_NORMAL if this is later set to null or empty.
         */
        String iamDomain = DOMAIN_NORMAL;

        String serviceDomain;
        String appID;
        String projectName;

        // gpu ip and link token for a direct connection without the platform
        String gpuIp;
        String gpuToken;
        String appName;
        /**
         * Default port. linkPlatform overwrites it when the scheduler reply carries a port.
         */
        int port = 9944;
        /**
         * Defaults to 60. setTimeLimit keeps stored values between 0 and 150.
         */
        int timeLimit = 60;
        /**
         * Starts as an empty array, so getLocation returns null only after setLocation(null).
         */
        String[] location = new String[0];
        String gpuIpType;

        /**
         * Used only to build the initial static instance in IntentCVR.
         */
        private CVRParameter() {

        }

        public CVRParameter(String iamToken) {
            this.iamToken = iamToken;
        }

        public CVRParameter(String user, String domain, String password, String projectName) {
            this.userName = user;
            this.userDomain = domain;
            this.userPassWord = password;
            this.projectName = projectName;
        }

        public CVRParameter(String gpuIp, String gpuToken) {
            this.gpuIp = gpuIp;
            this.gpuToken = gpuToken;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getUserPassWord() {
            return userPassWord;
        }

        public void setUserPassWord(String userPassWord) {
            this.userPassWord = userPassWord;
        }

        public String getIamToken() {
            return iamToken;
        }

        public void setIamToken(String iamToken) {
            this.iamToken = iamToken;
        }

        public String getProjectID() {
            return projectID;
        }

        public void setProjectID(String projectID) {
            this.projectID = projectID;
        }

        public String getUserDomain() {
            return userDomain;
        }

        public void setUserDomain(String userDomain) {
            this.userDomain = userDomain;
        }

        public String getServiceDomain() {
            return serviceDomain;
        }

        public void setServiceDomain(String serviceDomain) {
            this.serviceDomain = serviceDomain;
        }

        public void setAppId(String appId) {
            this.appID = appId;
        }

        public String getAppID() {
            return appID;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setIamDomain(String iamDomain) {
            this.iamDomain = iamDomain;
        }

        public String getIamDomain() {
            if (TextUtils.isEmpty(iamDomain)) {
                return DOMAIN_NORMAL;
            }
            return iamDomain;
        }

        @Override
        public String toString() {
            // Leaves out the user name, password, tokens and project ID, so the log lines that
            // print it do not contain them.
            return "CVRParameter{" +
                    ", serviceDomain='" + serviceDomain + '\'' +
                    ", appID='" + appID + '\'' +
                    ", projectName='" + projectName + '\'' +
                    ", appName='" + appName + '\'' +
                    ", gpuIp='" + gpuIp + '\'' +
                    '}';
        }

        public void setPort(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }

        public void setTimeLimit(int timeLimit) {
            // A negative value is reported through the error callback, if one is set, and ignored,
            // so the previous limit stays.
            if(timeLimit<0) {
                if (IntentCVR.getErrCallback() != null) {
                    IntentCVR.getErrCallback().onErrMessage(IntentCVR.ERROR_INPUT_INVALID, "TimeLimit value is invalid.");
                }
                return;
            }

            // Values above 150 are clamped. For example, 200 is stored as 150.
            if(timeLimit>150) {
                timeLimit = 150;
            }
            this.timeLimit = timeLimit;
        }

        public int getTimeLimit() {
            return timeLimit;
        }

        public String getGpuIp() {
            return gpuIp;
        }

        public void setGpuIp(String gpuIp) {
            this.gpuIp = gpuIp;
        }

        public String getGpuToken() {
            return gpuToken;
        }

        public void setGpuToken(String gpuToken) {
            this.gpuToken = gpuToken;
        }

        /**
         * 获取位置信息
         */
        public String[] getLocation() {
            return location;
        }

        /**
         * 设置位置信息
         */
        public void setLocation(String[] location) {
            this.location = location;
        }

        /**
         * Returns an empty string when the context is null or any listed permission is missing,
         * after reporting through the error callback if one is set. Otherwise it returns
         * SerialNumberHelper's serial number.
         */
        public String getDeviceID(Context c) {
            String serialNumber = "";
            if (c == null) {
                if (IntentCVR.getErrCallback() != null) {
                    IntentCVR.getErrCallback().onErrMessage(IntentCVR.ERROR_INPUT_INVALID, "Context value is null.");
                }
                return serialNumber;
            }

            for (int i = 0; i < permissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(c, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    if (IntentCVR.getErrCallback() != null) {
                        IntentCVR.getErrCallback().onErrMessage(IntentCVR.ERROR_PER_DENIED, c.getString(R.string.cvr_err_perdenied));
                    }
                    return serialNumber;
                }
            }
            serialNumber = SerialNumberHelper.getSerialNumber(c);
            return serialNumber;
        }

        public String getBrand() {
            return HttpsController.getDeviceName();
        }

        /**
         * Fixed type that checkOutDirectConnection passes to initSocket for direct connections.
         */
        public String getProtocolType() {
            return "udp";
        }

        public String getDeviceType() {
            return "vr";
        }

        public void setGpuIpType(String gpuIpType) {
            this.gpuIpType = gpuIpType;
        }

        public String getGpuIpType() {
            // A null or empty value is reported as public.
            if (TextUtils.isEmpty(gpuIpType)) {
                return "public";
            }
            return gpuIpType;
        }
    }
}
