/*
 * Sets up the native receiver either directly from a caller-supplied GPU address or through a
 * platform lookup. checkOutDirectConnection reads the static parameters from IntentCVR. When GPU
 * IP, GPU token and app ID are all present, it opens the socket, registers the address and hands
 * the token to native code on the calling thread. Otherwise linkPlatform does the same on a new
 * thread, after fetching an IAM token and a scheduler reply over HTTPS, and reports progress
 * through the message callback. Failures are left in responseCode and lastResult for callers to
 * poll, and unit retrieval is handled entirely by native methods.
 */
package mlab.android.cloudvrconnect;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import mlab.android.cloudvrconnect.util.HttpsController;
import mlab.android.cloudvrconnect.util.HttpsController.ErrorResult;
import mlab.android.cloudvrconnect.util.HttpsController.GpuInfo;
import mlab.android.cloudvrconnect.util.HttpsController.ResultCallback;
import mlab.android.cloudvrconnect.util.HttpsController.TokenResult;
import mlab.android.cloudvrconnect.util.Log;
import mlab.android.cloudvrconnect.util.SerialNumberHelper;

public class UdpReceiverThread extends ThreadBase implements NALParser {
    private static final String TAG = UdpReceiverThread.class.getSimpleName();
    protected Context context;
    /**
     * Serialises the setup runs started by linkPlatform.
     */
    protected final Object lock = new Object();
    /**
     * Written by the worker thread in linkPlatform. A value of 0 with lastResult TOKEN_NULL means
     * token retrieval failed.
     */
    protected int responseCode;
    /**
     * Null until a run records a failure. It is not cleared when a new run starts, so it can still
     * hold an earlier failure.
     */
    protected ErrorResult lastResult = null;
    /**
     * When both connection paths call all three setup methods, they call initSocket first, then
     * addBroadcastList, then initTokenMessage.
     */
    public native void initTokenMessage(String appId, String token);

    public native void initSocket(String protocolType, String protocolSecret, int port);

    public native int initManager(String deviceBrand, int refreshRate, String deviceId,
                                  int screenWidth, int screenHeight, float[] fov, int frameMode, Class<?> hwDecoderClass);

    public native void addBroadcastList(int port, String[] ip);

    public native void closeSocket();

    public native void runLoop(String tcpHost, int tcpPort);

    public native void interruptNative();

    @Override
    public native int getNalListSize();

    @Override
    public native NAL waitNal();

    @Override
    public native NAL getNal();

    @Override
    public native void recycleNal(NAL nal);

    public native boolean isConnected();

    public native long getPointer();
    public native String getServerAddress();
    public native int getServerPort();

    @Override
    public native void flushNALList();

    @Override
    public native void notifyWaitingThread();

    @Override
    public native void clearStopped();


    protected static String getDeviceBrand() {
        return HttpsController.getDeviceName();
    }


    public int getResponseCode() {
        return responseCode;
    }

    public ErrorResult getLastResult() {
        return lastResult;
    }

    /**
     * A missing GPU IP, GPU token or app ID sends control to linkPlatform. This method then
     * returns before the platform work on the new thread finishes.
     */
    public void checkOutDirectConnection(Context context) {
        Log.d(TAG, "checkOutDirectConnection() called with: context = [" + context + "]");
        String appId = IntentCVR.getCvrParameters().getAppID();


        String ip = IntentCVR.getCvrParameters().getGpuIp();

        String gpuToken = IntentCVR.getCvrParameters().getGpuToken();
        Log.d(TAG, "checkOutDirectConnection appID:" + appId + " gpuIp:" + ip);
        // 不为空 直接连接GPU
        if (!(TextUtils.isEmpty(ip) || TextUtils.isEmpty(gpuToken) || TextUtils.isEmpty(appId))) {
            //init connect native
            initSocket(IntentCVR.getCvrParameters().getProtocolType(), "", IntentCVR.getCvrParameters().getPort());
            // Same order as linkPlatform: socket first, then target address, then token.
            addBroadcastList(IntentCVR.getCvrParameters().getPort(), new String[]{ip});
            initTokenMessage(appId, gpuToken);
        } else {
            linkPlatform(context);
        }

    }


    /**
     * 1 get token
     * 2 get gpu info from remote
     * 3 init socket and add the ip from server
     * 4 pass the link token to native
     */
    public void linkPlatform(final Context context) {
        Log.d(TAG, "linkPlatform() called with: context = [" + context + "]");
        // Each call starts a new thread, and the lock makes concurrent runs take turns instead of
        // interleaving native setup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper. A run that gets past both checks ends in
                // Looper.loop and keeps the thread alive, while the token-failure and GPU-info
                // returns skip the loop and let the thread finish.
                Looper.prepare();
                synchronized (lock) {
                    IntentCVR.CVRParameter parameters = IntentCVR.getCvrParameters();
                    String appid = parameters.getAppID();
                    Log.d(TAG, "appid is " + appid);
                    String serviceDomain = parameters.getServiceDomain();
                    Log.d(TAG, "serviceDomain is " + serviceDomain);
                    String deviceId = SerialNumberHelper.getSerialNumber(context);
                    Log.d(TAG, "deviceId is " + deviceId);
                    String deviceBrand = getDeviceBrand();
                    Log.d(TAG, "deviceBrand is " + deviceBrand);

                    //get iam token from the platform
                    String projectName = parameters.getProjectName();
                    String projectId = parameters.getProjectID();
                    String iamToken = parameters.getIamToken();
                    TokenResult result = null;
                    // Credentials are used only when no IAM token was supplied. In that case both
                    // the token and the project ID come from the IAM reply, replacing any supplied
                    // project ID.
                    if (TextUtils.isEmpty(iamToken)) {
                        if (IntentCVR.getMsgCallback() != null) {
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step01), "");
                        }
                        String tokenUrl = "https://" + parameters.getIamDomain() + "/v3/auth/tokens?nocatalog=true&noroles=true";
                        result = HttpsController.requestToken(tokenUrl,
                                parameters.getUserName(),
                                parameters.getUserDomain(),
                                parameters.getUserPassWord(), projectName);

                        // result is dereferenced without a check, so requestToken must return an
                        // object. An empty token in it falls into the failure branch below.
                        iamToken = result.token;
                        projectId = result.projectId;
                    }

                    if (TextUtils.isEmpty(iamToken)) {
                        // 没拿到token 不再继续获取ip
                        Log.d(TAG, "run:get token failed");
                        if (IntentCVR.getMsgCallback() != null) {
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step02), "");
                        }

                        //获取token失败，直接返回NULL
                        responseCode = 0;
                        lastResult = new ErrorResult();
                        lastResult.errorCode = "TOKEN_NULL";
                        return;
                    }
                    if (IntentCVR.getMsgCallback() != null) {
                        IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step03), "");
                    }

                    Log.d(TAG, "run:after get token");
                    GpuInfo info;
                    // The one fixed service domain uses a scheduler path without a project ID. Any
                    // other domain inserts the project ID after /v1/, so an empty project ID
                    // leaves an empty path segment.
                    if ("cvr.myhuaweicloud.com".equals(serviceDomain)) {
                        String schedulerUrl = "https://" + serviceDomain + "/v1/cvr/nodes/scheduler";
                        info = HttpsController.requestGpuInfo(schedulerUrl, appid, deviceId, deviceBrand, iamToken, parameters.getLocation(), new ResultCallback() {
                            @Override
                            public void onError(int responseCode, ErrorResult result) {
                                // Records the scheduler failure so the step message below and
                                // callers of getResponseCode and getLastResult can report it.
                                UdpReceiverThread.this.responseCode = responseCode;
                                UdpReceiverThread.this.lastResult = result;
                            }
                        });
                    } else {
                        String schedulerUrl = "https://" + serviceDomain + "/v1/" + projectId + "/cvr/node/scheduler";
                        info = HttpsController.requestGpuInfo(schedulerUrl, appid, deviceId, deviceBrand, iamToken, parameters.getLocation(), new ResultCallback() {
                            @Override
                            public void onError(int responseCode, ErrorResult result) {
                                UdpReceiverThread.this.responseCode = responseCode;
                                UdpReceiverThread.this.lastResult = result;
                            }
                        });
                    }

                    // With no GPU info, the step's error text comes from lastResult, or is empty
                    // if no failure was recorded.
                    if (info == null) {

                        if (IntentCVR.getMsgCallback() != null) {
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step04), lastResult == null ? "" : lastResult.getDisplayMessage(context));
                        }
                        Log.d(TAG, "run:getGpuInfo() failed");
                        return;
                    }
                    Log.i(TAG, "gpuInfo: " + info.toString());
                    // A port in the reply overrides the stored one before the socket opens and the
                    // address is added. It must be a decimal integer, or parseInt throws.
                    if (!TextUtils.isEmpty(info.port)) {
                        IntentCVR.getCvrParameters().setPort(Integer.parseInt(info.port));
                    }
                    // init socket
                    if (!TextUtils.isEmpty(info.protocolType)) {
                        if (IntentCVR.getMsgCallback() != null) {
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step05), "");
                        }
                        initSocket(info.protocolType, info.protocolSecret, IntentCVR.getCvrParameters().getPort());
                    } else {
                        if (IntentCVR.getMsgCallback() != null) {
                            IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step06), "");
                        }
                    }
                    if (IntentCVR.getMsgCallback() != null) {
                        IntentCVR.getMsgCallback().onStepUpdated(context.getString(R.string.cvr_step07), "");
                    }
                    // Registers only the single IP from the reply, on the port as possibly updated
                    // above.
                    if (!TextUtils.isEmpty(info.ip)) {
                        // add the server ip to the broadcast list
                        Log.d(TAG, "new ip list: " + info.ip);
                        addBroadcastList(IntentCVR.getCvrParameters().getPort(), new String[]{info.ip});
                    }

                    String linkToken = info.linkToken;

                    // Both the link token and the app ID are required. Otherwise native code gets
                    // no token and only a log line records it.
                    if (!TextUtils.isEmpty(linkToken) && !TextUtils.isEmpty(appid)) {
                        //init connect native
                        initTokenMessage(appid, linkToken);
                        Log.d(TAG, "initTokenMessage : appid:" + appid);
                        // Logs the token's length rather than its value.
                        Log.d(TAG, "initTokenMessage : linkToken length:" + linkToken.length());


                    } else {
                        Log.d(TAG, "not initTokenMessage");
                    }
                }
                // Keeps this thread in its message loop, and nothing here quits it.
                Looper.loop();
            }
        }).start();
    }
}
