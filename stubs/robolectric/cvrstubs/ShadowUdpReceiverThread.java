// Stand-in for the native receiver (native-lib, not in this repository), given to
// UdpReceiverThread's native methods as a Robolectric shadow. No video and no network of its own:
// it keeps what it is given, and once a target and a link token are known, runLoop reports
// onConnected on the receiver object as the native side would, and onDisconnected when it ends.
package cvrstubs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import mlab.android.cloudvrconnect.NAL;
import mlab.android.cloudvrconnect.UdpReceiverThread;

@Implements(UdpReceiverThread.class)
public class ShadowUdpReceiverThread {
    public static final int CODEC = 0;
    public static final int FRAME_QUEUE_SIZE = 2;
    /** What initManager answers; a run sets a failure code here. */
    public static volatile int initManagerResult = 0;
    /** The receiver whose manager was set up last. */
    public static volatile ShadowUdpReceiverThread last;

    @RealObject
    private UdpReceiverThread receiver;

    public String protocol;
    public String protocolSecret;
    public int socketPort;
    public final List<String> targets = new ArrayList<>();
    public int targetPort;
    public String appId;
    public String token;
    /** initManager's values: brand, refresh rate, device id, width, height, fov, device type. */
    public Object[] managerValues;
    private long pointer;
    private boolean connected;
    private boolean interrupted;

    @Implementation
    protected synchronized void initSocket(String protocolType, String protocolSecret, int port) {
        this.protocol = protocolType;
        this.protocolSecret = protocolSecret;
        this.socketPort = port;
        notifyAll();
    }

    @Implementation
    protected synchronized void addBroadcastList(int port, String[] ip) {
        targetPort = port;
        for (String address : ip) {
            targets.add(address);
        }
        notifyAll();
    }

    @Implementation
    protected synchronized void initTokenMessage(String appId, String token) {
        this.appId = appId;
        this.token = token;
        notifyAll();
    }

    @Implementation
    protected synchronized int initManager(String deviceBrand, int refreshRate, String deviceId, int screenWidth,
            int screenHeight, float[] fov, int frameMode, Class<?> hwDecoderClass) {
        managerValues = new Object[]{deviceBrand, refreshRate, deviceId, screenWidth, screenHeight, fov, frameMode};
        last = this;
        if (initManagerResult == 0) {
            pointer = System.identityHashCode(this) | 1L;
        }
        return initManagerResult;
    }

    @Implementation
    protected synchronized long getPointer() {
        return pointer;
    }

    @Implementation
    protected void runLoop(String tcpHost, int tcpPort) {
        boolean reported = false;
        while (true) {
            synchronized (this) {
                while (!interrupted && (reported || targets.isEmpty() || token == null)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // The native loop does not see Java interrupts; interruptNative ends it.
                    }
                }
                if (interrupted) {
                    break;
                }
                connected = true;
            }
            reported = true;
            call("onConnected", (Integer) managerValues[3], (Integer) managerValues[4], CODEC, FRAME_QUEUE_SIZE);
        }
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connected;
            connected = false;
            interrupted = false;
        }
        if (wasConnected) {
            call("onDisconnected");
        }
    }

    private void call(String name, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            Method method = receiver.getClass().getMethod(name, types);
            method.invoke(receiver, values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name + " could not be called", e);
        }
    }

    @Implementation
    protected synchronized void interruptNative() {
        interrupted = true;
        notifyAll();
    }

    @Implementation
    protected synchronized boolean isConnected() {
        return connected;
    }

    @Implementation
    protected synchronized String getServerAddress() {
        return targets.isEmpty() ? null : targets.get(0);
    }

    @Implementation
    protected synchronized int getServerPort() {
        return targetPort;
    }

    @Implementation
    protected synchronized void closeSocket() {
        protocol = null;
        protocolSecret = null;
        targets.clear();
        token = null;
    }

    // The NAL list: no video arrives, so it stays empty.
    @Implementation
    protected int getNalListSize() {
        return 0;
    }

    @Implementation
    protected NAL waitNal() {
        return null;
    }

    @Implementation
    protected NAL getNal() {
        return null;
    }

    @Implementation
    protected void recycleNal(NAL nal) {
    }

    @Implementation
    protected void flushNALList() {
    }

    @Implementation
    protected void notifyWaitingThread() {
    }

    @Implementation
    protected void clearStopped() {
    }
}
