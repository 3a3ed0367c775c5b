/*
 * Talks to a cloud service over HTTPS through two blocking POST calls. requestToken sends a
 * password-authentication body and returns a token taken from the X-Subject-Token response header,
 * plus a project id from the JSON body. requestGpuInfo sends device and region details with a
 * caller-given token in X-AUTH-TOKEN and parses the assigned GPU host. Both calls set the same
 * headers and timeouts, write the JSON body, then branch on the status code and read either the
 * input stream or the error stream through readStream. When the configured IAM domain differs from
 * IntentCVR.DOMAIN_NORMAL, both calls replace certificate and host-name checks with ones that
 * accept everything.
 */
package mlab.android.cloudvrconnect.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import mlab.android.cloudvrconnect.IntentCVR;
import mlab.android.cloudvrconnect.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpsController {
    /**
     * Returns the model alone when it already starts with the manufacturer, ignoring case, so
     * manufacturer "Foo" with model "foo 5" gives "foo 5" and not "Foo foo 5".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Filled by parseGpuInfo; toString leaves out protocolSecret and linkToken.
     */
    public static class GpuInfo {
        public String ip;
        public String protocolType;
        public String protocolSecret;
        public String port;
        public String linkToken;
        public String toString() {
            return "GpuInfo{ip='" + ip + '\'' + ", protocol_type='" + protocolType + '\'' + ", port='" + port + '\'' + '}';
        }
    }

    /**
     * toString prints projectId, but the token field is always written as an empty quoted value.
     */
    public static class TokenResult {
        public String token;
        public String projectId;
        public String toString() {
            return "TokenResult{" + "projectId='" + projectId + '\'' + ",token='" + '\'' + '}';
        }
    }

    /**
     * Filled by parseErrorResult; both fields stay null when the error body is not JSON carrying
     * both keys.
     */
    public static class ErrorResult {
        public String errorCode;
        public String errorMessage;


        /**
         * The fixed prefix reads "connection error". A null errorCode shows up here as the text
         * "null", followed by an empty localized part.
         */
        public String getDisplayMessage(Context context) {
            return "连接错误: " + errorCode + " " + getLocalizedMessage(context);
        }

        /**
         * Known codes map to string resources. Any other code falls back to the message the server
         * sent. A null context or a null code gives an empty string.
         */
        public String getLocalizedMessage(Context context) {
            if (context == null || errorCode == null) {
                return "";
            }

            StringBuilder result;
            switch (errorCode) {
                case "CVR.0001":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0001));
                    break;
                case "CVR.0005":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0005));
                    break;
                case "CVR.0010":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0010));
                    break;
                case "CVR.0012":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0012));
                    break;
                case "CVR.0013":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0013));
                    break;
                case "CVR.0014":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0014));
                    break;
                case "CVR.0016":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0016));
                    break;
                case "CVR.0030":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0030));
                    break;
                case "CVR.0036":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0036));
                    break;
                case "CVR.0040":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0040));
                    break;
                case "CVR.0041":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0041));
                    break;
                case "CVR.0060":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0060));
                    break;
                case "CVR.0194":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0194));
                    break;
                case "CVR.0195":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0195));
                    break;
                case "CVR.0196":
                    result = new StringBuilder(context.getString(R.string.cvr_err_msg0196));
                    break;
                case "TOKEN_NULL":
                    result = new StringBuilder(context.getString(R.string.cvr_err_iamnull));
                    break;
                default:
                    result = new StringBuilder(errorMessage);
                    break;
            }
            // Inserts a newline at character 15, so a 20-character message becomes 15 characters,
            // a newline, then 5 characters. At exactly 15 characters the newline goes at the end.
            if(result.length() >= 15) {
                result.insert(15, "\n");
            }
            return result.toString();
        }
    }

    /**
     * Returns a verifier that accepts every host name. It is paired with
     * createTrustAllSocketFactory when the domain is not the normal one.
     */
    private static HostnameVerifier createTrustAllHostnameVerifier() {
        //如果检验失败则进入这个方法
        return new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                //返回true，过掉验证
                return true;
            }
        };
    }

    /**
     * Builds a TLS context whose only trust manager has empty check methods, so any server
     * certificate chain passes. A GeneralSecurityException becomes an AssertionError, which none
     * of the request methods' catch blocks handle, so it escapes to their callers.
     */
    protected static SSLSocketFactory createTrustAllSocketFactory() {
        Log.d("HttpsController", "getDefaultSSLSocketFactory() called");
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            sslContext.init(null, trustManagers, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            Log.d("HttpsController", "getDefaultSSLSocketFactory() called e:" + e);
            throw new AssertionError();
        }
    }

    /**
     * Called only by requestGpuInfo, for a status other than 200, just before it returns null.
     */
    public interface ResultCallback {
        void onError(int responseCode, HttpsController.ErrorResult errorResult);
    }

    /**
     * Returns null without touching the network when appId, deviceId or deviceBrand is empty. It
     * also returns null on a non-200 status, after calling the callback, and after a caught I/O
     * error, without calling the callback. url must be https, since the cast to HttpsURLConnection
     * is not covered by any catch. callback must be non-null whenever a non-200 reply is possible.
     */
    public static HttpsController.GpuInfo requestGpuInfo(String url, String appId, String deviceId, String deviceBrand, String token, String[] availableRegions, HttpsController.ResultCallback callback) {
        String parameterData = "";
        String TAG = "HttpsController";
        Log.d(TAG, "getGPUInfo() called with: url = [" + url + "], appId = [" + appId + "], deviceId = [" + deviceId + "], deviceBrand = [" + deviceBrand + "]");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(deviceBrand)) {
            return null;
        }

        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx reply takes the error branch and reaches the
            // callback.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Charset", "UTF-8");

            connection.setRequestProperty("X-AUTH-TOKEN", token);

            connection.setRequestProperty("accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");

            connection.setConnectTimeout(15 * 1000);//服务器连接超时时间
            connection.setReadTimeout(60 * 1000);//读取超时时间

            // The socket factory and verifier must be set before connect() below for them to apply
            // to this connection.
            if (!IntentCVR.getCvrParameters().getIamDomain().equals(IntentCVR.DOMAIN_NORMAL)) {
                Log.i(TAG, "getGPUInfo SSL and host verify closed");
                connection.setSSLSocketFactory(createTrustAllSocketFactory());
                connection.setHostnameVerifier(createTrustAllHostnameVerifier());
            }

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.connect();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("app_id", appId);
                jsonObject.put("device_id", deviceId);
                jsonObject.put("device_brand", deviceBrand);
                // availableRegions must be non-null, because buildLocationArray reads its length.
                jsonObject.put("location", buildLocationArray(availableRegions));
                jsonObject.put("sandbox_enable", true);
                jsonObject.put("protocol_type", IntentCVR.getCvrParameters().getProtocolType());
                jsonObject.put("device_type", IntentCVR.getCvrParameters().getDeviceType());
                if (!TextUtils.isEmpty(IntentCVR.getCvrParameters().getGpuIpType())) {
                    jsonObject.put("gpu_ip_type", IntentCVR.getCvrParameters().getGpuIpType());
                }
                parameterData = jsonObject.toString();
                Log.d(TAG, "parameterData: " + parameterData);
            } catch (JSONException e) {
                Log.e(TAG, "getGPUInfo: erro", e);
            }

            // The writer uses the platform default charset, which is UTF-8 on Android. Closing it
            // finishes the request body before the status is read.
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(parameterData);
            out.flush();
            out.close();

            // Only 200 counts as success here, while requestToken also accepts 201.
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "ResponseCode = " + responseCode);

            if (responseCode != HttpURLConnection.HTTP_OK) {


                InputStream errOut = connection.getErrorStream();
                // A missing error stream becomes an empty string, and parseErrorResult then yields
                // an ErrorResult with null fields.
                String content = errOut != null ? readStream(errOut) : "";
                HttpsController.ErrorResult errorResult = parseErrorResult(content);
                callback.onError(responseCode, errorResult);
                return null;

            } else {
                InputStream is = connection.getInputStream();
                String content = readStream(is);
                // parseGpuInfo can still return null when required keys are missing, and in that
                // case the callback is not called.
                return parseGpuInfo(content);
            }

        } catch (MalformedURLException e) {
            Log.e("HttpsController", "getGPUInfo: MalformedURLException erro", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("HttpsController", "getGPUInfo:UnsupportedEncodingException  erro", e);
        } catch (IOException e) {
            Log.e("HttpsController", "getGPUInfo: IOException erro", e);

        }
        return null;
    }

    /**
     * Builds the array as JSON text and then parses it. For {"a","b"} the loop leaves ["a","b","
     * and the delete removes the second-to-last quote and the comma, giving ["a","b" before the
     * closing bracket. Region names must not contain quotes or backslashes, because they are
     * copied into the text as they are.
     */
    private static JSONArray buildLocationArray(String[] availableRegions) throws JSONException {
        // Zero regions need this separate path, because with no elements the trim below would
        // delete from a negative index.
        if(availableRegions.length == 0) {
            return new JSONArray("[]");
        }
        StringBuilder s = new StringBuilder();
        s.append("[\"");
        for(String region: availableRegions) {
            s.append(region);
            s.append("\",\"");
        }
        s.delete(s.length() - 3, s.length() - 1);
        s.append("]");
        return new JSONArray(s.toString());
    }

    /**
     * gpu_ip and link_token are required, and a missing one gives null. If protocol_type is
     * present, protocol_secret is required too. If it is absent, the values default to "udp" and
     * an empty secret. port is optional and stays null when absent.
     */
    private static HttpsController.GpuInfo parseGpuInfo(String content) {
        JSONObject object = null;
        HttpsController.GpuInfo gpuInfo = new HttpsController.GpuInfo();
        try {
            object = new JSONObject(content);
            gpuInfo.ip = object.getString("gpu_ip");
            gpuInfo.linkToken = object.getString("link_token");
            if (object.has("protocol_type")) {
                gpuInfo.protocolType = object.getString("protocol_type");
                gpuInfo.protocolSecret = object.getString("protocol_secret");
            } else {
                gpuInfo.protocolType = "udp";
                gpuInfo.protocolSecret = "";
            }
            if (object.has("port")) {
                gpuInfo.port = object.getString("port");
            }

        } catch (JSONException e) {
            Log.e("HttpsController", "exception", e);
            return null;
        }
        return gpuInfo;
    }
    /**
     * Never returns null. Because both keys are read before either field is assigned, a body with
     * error_code but no error_msg leaves both fields null.
     */
    private static HttpsController.ErrorResult parseErrorResult(String content) {
        //{"error_code":...,"error_msg":...}
        JSONObject object = null;
        HttpsController.ErrorResult errorResult = new HttpsController.ErrorResult();
        try {
            // An empty string, which is what a missing error stream produces, fails here and is
            // only logged.
            object = new JSONObject(content);
            String errorCode = object.getString("error_code");
            String errorMsg = object.getString("error_msg");
            errorResult.errorCode=errorCode;
            errorResult.errorMessage = errorMsg;

        } catch (JSONException e) {
            Log.e("HttpsController", "exception", e);

        }
        return errorResult;
    }
    /**
     * Always returns a non-null TokenResult. token and projectId stay null when any argument is
     * empty, when the status is neither 200 nor 201, or after a caught I/O error. The log line
     * leaves out username and password.
     */
    public static HttpsController.TokenResult requestToken(String httpurl, String username, String domainname, String password, String projectname) {
        String TAG = "HttpsController";
        Log.d(TAG, "getToken() called with: httpurl = [" + httpurl + "],  projectName = [" + projectname + "]");

        String parameterData = "";
        HttpsController.TokenResult result = new HttpsController.TokenResult();

        if (TextUtils.isEmpty(username) ||TextUtils.isEmpty(domainname) ||TextUtils.isEmpty(password) ||TextUtils.isEmpty(projectname)) {
            return result;
        }

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(httpurl);

            // httpurl must be https for this cast to succeed. A ClassCastException is not caught
            // by the handlers below.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(15 * 1000);//服务器连接超时时间
            connection.setReadTimeout(60 * 1000);//读取超时时间

            if (!IntentCVR.getCvrParameters().getIamDomain().equals(IntentCVR.DOMAIN_NORMAL)) {
                Log.i(TAG, "getToken SSL and host verify closed");
                connection.setSSLSocketFactory(createTrustAllSocketFactory());
                connection.setHostnameVerifier(createTrustAllHostnameVerifier());
            }

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            connection.connect();
            try {
                JSONObject jsonObject = new JSONObject();
                JSONObject authjsonObject = new JSONObject();
                JSONObject identityjsonObject = new JSONObject();
                JSONObject scopejsonObject = new JSONObject();
                JSONObject projectjsonObject = new JSONObject();
                JSONObject passwordjsonObject = new JSONObject();
                JSONObject userjsonObject = new JSONObject();
                JSONObject domainjsonObject = new JSONObject();

                // The body nests auth.identity.methods as ["password"],
                // auth.identity.password.user with name, password and domain.name, and
                // auth.scope.project.name.
                jsonObject.put("auth", authjsonObject);
                authjsonObject.put("identity", identityjsonObject);
                authjsonObject.put("scope", scopejsonObject);
                JSONArray arr = new JSONArray();
                arr.put("password");
                identityjsonObject.put("methods", arr);
                identityjsonObject.put("password", passwordjsonObject);
                passwordjsonObject.put("user", userjsonObject);
                userjsonObject.put("name", username);
                userjsonObject.put("password", password);
                userjsonObject.put("domain", domainjsonObject);
                domainjsonObject.put("name", domainname);
                scopejsonObject.put("project", projectjsonObject);
                projectjsonObject.put("name", projectname);
                parameterData = jsonObject.toString();

            } catch (JSONException e) {
                Log.e(TAG, "getToken: erro", e);
            }

            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(parameterData);
            out.flush();
            out.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {

                Map<String, List<String>> headerfields = connection.getHeaderFields();

                InputStream is = connection.getInputStream();
                // A success reply must carry the X-Subject-Token header. Without it, get returns
                // null and the resulting NullPointerException escapes the method.
                result.token = headerfields.get("X-Subject-Token").get(0);
                Log.d(TAG, "getToken: ContentLength" + connection.getContentLength());
                String content = HttpsController.readStream(is);

                // projectId is empty rather than null when the body lacks token.project.id.
                result.projectId = parseProjectId(content);
            } else {
                Log.i(TAG, "responseCode :" + responseCode);
                //获取错误信息
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    String errorInfo = HttpsController.readStream(errorStream);
                    Log.i(TAG, "getToken failed: " + errorInfo);
                }
            }
        } catch (MalformedURLException e) {
            Log.e("HttpsController", "getToken: erro", e);
            Log.e("HttpsController", "exception", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("HttpsController", "getToken: erro", e);
            Log.e("HttpsController", "exception", e);
        } catch (IOException e) {
            Log.e("HttpsController", "getToken: erro", e);
            Log.e("HttpsController", "exception", e);
        }
        return result;
    }

    /**
     * Joins lines with no separator, so line breaks are dropped, which JSON parsing tolerates. On
     * an IOException it returns whatever was read so far, and the readers are closed only on the
     * normal path.
     */
    private static String readStream(InputStream is) {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(isr);
        StringBuilder builder = new StringBuilder();
        String line = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            bufferedReader.close();
            isr.close();
        } catch (IOException e) {
            Log.e("HttpsController", "exception", e);

        }
        return builder.toString();
    }

    //解析Post返回结果
    private static String parseProjectId(String content) {
        content.replaceAll("\\{", "\\\n{");
        JSONObject object = null;
        try {
            // Walks token, then project, then id. Any missing level is caught below and gives an
            // empty string.
            object = new JSONObject(content);
            object = object.getJSONObject("token");
            object = object.getJSONObject("project");

            return object.get("id").toString();
        } catch (JSONException e) {
            Log.e("HttpsController", "exception", e);

        }
        return "";
    }
}
