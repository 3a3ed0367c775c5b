// Stand-in for the cloud platform's IAM and scheduler servers (they can't be had here): one small
// HTTPS server on loopback with the self-signed key in stubs/robolectric/platform-stand-in.p12.
// It issues tokens for the one account it was set up with, and hands out GPUs from its own list
// of loopback addresses to the apps it knows, for the tokens it issued or was given.
package cvrstubs;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformStandIn implements Closeable {
    public static final String KEYSTORE = "stubs/robolectric/platform-stand-in.p12";
    private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();

    private final String user;
    private final String password;
    private final String domain;
    private final String projectName;
    private final String projectId;
    private final Set<String> appIds = new HashSet<>();
    private final Set<String> issuedTokens = new HashSet<>();
    private final List<String> gpuAddresses = Arrays.asList("127.0.0.2", "127.0.0.3");
    private final int gpuPort;
    private final ServerSocket serverSocket;
    private int nextGpu;
    /** Requests served, for a run to count. */
    public volatile int requests;

    public PlatformStandIn(int port, String user, String password, String domain, String projectName,
            String projectId, int gpuPort, String... appIds) throws Exception {
        this.user = user;
        this.password = password;
        this.domain = domain;
        this.projectName = projectName;
        this.projectId = projectId;
        this.gpuPort = gpuPort;
        this.appIds.addAll(Arrays.asList(appIds));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        serverSocket = tls.getServerSocketFactory().createServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "platform-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Takes a token as issued, as for a caller that got its IAM token elsewhere. */
    public synchronized void acceptToken(String token) {
        issuedTokens.add(token);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                // A closed server or a client that went away; the loop checks which.
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        int read = 0;
        while (read < body.length) {
            int n = in.read(body, read, body.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        requests++;
        Map<String, String> extraHeaders = new HashMap<>();
        int status;
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(body, 0, read, StandardCharsets.UTF_8));
            String path = requestLine[1].split("\\?")[0];
            if (!"POST".equals(requestLine[0])) {
                status = 405;
                reply = error("CVR.0005", "Only POST is served.");
            } else if (path.equals("/v3/auth/tokens")) {
                status = issueToken(request, extraHeaders);
                // The created-token body holds only the project, while a real v3 token body also
                // carries fields such as methods, user, issued_at and expires_at.
                reply = status == 201
                        ? new JSONObject().put("token", new JSONObject().put("project",
                                new JSONObject().put("id", projectId).put("name", projectName)))
                        : new JSONObject().put("error", new JSONObject().put("code", 401)
                                .put("message", "The username or password is wrong."));
            } else if (path.equals("/v1/cvr/nodes/scheduler") || path.equals("/v1/" + projectId + "/cvr/node/scheduler")) {
                String token = headers.get("x-auth-token");
                if (!isIssued(token)) {
                    status = 401;
                    reply = error("CVR.0001", "The token is not valid.");
                } else if (!appIds.contains(request.optString("app_id"))) {
                    status = 404;
                    reply = error("CVR.0012", "The application " + request.optString("app_id") + " does not exist.");
                } else {
                    status = 200;
                    reply = nextGpu();
                }
            } else {
                status = 404;
                reply = error("CVR.0005", "No such path: " + path);
            }
        } catch (JSONException e) {
            status = 400;
            reply = error("CVR.0005", "The request body is not JSON.");
        }
        respond(socket.getOutputStream(), status, extraHeaders, reply.toString());
    }

    private int issueToken(JSONObject request, Map<String, String> extraHeaders) throws JSONException {
        JSONObject auth = request.getJSONObject("auth");
        JSONObject givenUser = auth.getJSONObject("identity").getJSONObject("password").getJSONObject("user");
        String givenProject = auth.getJSONObject("scope").getJSONObject("project").optString("name");
        if (!user.equals(givenUser.optString("name")) || !password.equals(givenUser.optString("password"))
                || !domain.equals(givenUser.getJSONObject("domain").optString("name"))
                || !projectName.equals(givenProject)) {
            return 401;
        }
        // A token stays accepted for as long as this server runs, while real IAM tokens carry an
        // expiry time and are refused after it.
        String token = "iam-" + UUID.randomUUID();
        acceptToken(token);
        extraHeaders.put("X-Subject-Token", token);
        return 201;
    }

    private synchronized boolean isIssued(String token) {
        return token != null && issuedTokens.contains(token);
    }

    private synchronized JSONObject nextGpu() throws JSONException {
        String address = gpuAddresses.get(nextGpu++ % gpuAddresses.size());
        return new JSONObject().put("gpu_ip", address).put("link_token", "link-" + UUID.randomUUID())
                .put("port", String.valueOf(gpuPort)).put("protocol_type", "udp").put("protocol_secret", "");
    }

    private static JSONObject error(String code, String message) {
        Map<String, String> fields = new HashMap<>();
        fields.put("error_code", code);
        fields.put("error_msg", message);
        return new JSONObject(fields);
    }

    private static void respond(OutputStream out, int status, Map<String, String> extraHeaders, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        head.append("Content-Type: application/json\r\nContent-Length: ").append(bytes.length).append("\r\n");
        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            default: return "Method Not Allowed";
        }
    }
}
