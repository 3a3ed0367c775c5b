// Stand-in for the automation service of the other app (com.huawei.vrhandle's AidlService, not in
// this repository): it keeps the callbacks that clients register, and answers getJSON by asking
// the first of them, as the service asks the Unity side for its state.
package cvrstubs;

import android.os.RemoteException;

import com.huawei.automation.IAutomationAidl;
import com.huawei.automation.ISDKCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutomationServiceStandIn extends IAutomationAidl.Stub {
    public final List<ISDKCallback> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void registerCallback(ISDKCallback listener) {
        callbacks.add(listener);
    }

    @Override
    public void unregisterCallback(ISDKCallback listener) {
        callbacks.remove(listener);
    }

    @Override
    public String getJSON(String cmd) throws RemoteException {
        return callbacks.isEmpty() ? null : callbacks.get(0).getJSON(cmd);
    }
}
