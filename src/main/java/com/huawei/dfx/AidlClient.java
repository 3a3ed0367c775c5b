/*
 * Binds to a fixed service component and, once connected, registers a callback object through
 * which the service can ask this side for JSON strings. The answer comes from the RegisterCallback
 * set with registerJsonCallback. It is looked up on every call, so it can be set before or after
 * the connection is made. initConnection must run before unInit, which unbinds the connection it
 * stored.
 */
package com.huawei.dfx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.automation.IAutomationAidl;
import com.huawei.automation.ISDKCallback;

public class AidlClient {

    /**
     * This is null until the connection is up and becomes null again after a disconnect.
     * registerCallback does nothing while it is null.
     */
    protected IAutomationAidl mService;
    ServiceConnection mServiceConnection;
    private RegisterCallback mJsonCallBack;

    public void initConnection(Context context){
         // Each call creates a new connection object, and unInit only unbinds the one stored last.
         mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                Log.i("SKDAuto", "Binding - Service disconnected");
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IAutomationAidl.Stub.asInterface(service);
                Log.i("SKDAuto", "Binding is done - Service connected");
                // Registration is done here, not in initConnection, because the service binder
                // only exists once the connection is up.
                registerCallback();
            }
        };

        if (mService == null) {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.huawei.vrhandle", "com.huawei.vrhandle.automation.AidlService");
            intent.setComponent(cn);
            // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later
            // in onServiceConnected, not when bindService returns.
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    void registerCallback() {
        if (mService != null) {
            try {
                Log.i("SKDAuto", "registerCallback in");
                // A fresh listener is registered each time the connection comes up, and the
                // service receives its binder.
                mService.registerCallback(new VRUnityListener());
                Log.i("SKDAuto", "registerCallback out");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void registerJsonCallback(RegisterCallback unityActivity) {
        mJsonCallBack=unityActivity;
    }

    public void unInit(Context context) {
        context.unbindService(mServiceConnection);
    }

    class VRUnityListener extends ISDKCallback.Stub{

        @Override
        public String getJSON(String cmd) throws RemoteException {
            Log.i("SKDAuto", "getJSON "+cmd);
            if (mJsonCallBack!=null){
                return mJsonCallBack.getJson(cmd);
            }
            else
                return "getJSON "+cmd;
        }
    }

}
