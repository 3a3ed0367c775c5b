/*
 * Binder interface for the reverse direction: the automation service holds one of these and calls
 * getJSON with a command string to get a string answer from the client. Stub decodes the single
 * transaction on the receiving side, and Proxy encodes it on the calling side. They share
 * DESCRIPTOR and transaction code 1, which does not clash with IAutomationAidl's codes because
 * each binder dispatches its own transactions.
 */
package com.huawei.automation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISDKCallback extends IInterface {

    public static abstract class Stub extends Binder implements ISDKCallback {
        /**
         * This token is written by Proxy and enforced in onTransact, so only callers using this
         * exact interface name reach getJSON.
         */
        private static final String DESCRIPTOR = "com.huawei.automation.ISDKCallback";
        static final int TRANSACTION_getJSON = 1;

        private static class Proxy
                implements ISDKCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public String getJSON(String cmd)
                    throws RemoteException {
                // Both parcels are pooled and recycled in the finally block, whether the call
                // succeeds or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmd);
                    mRemote.transact(Stub.TRANSACTION_getJSON, _data, _reply, 0);
                    // Any exception thrown by the receiver's getJSON is rethrown here in the
                    // caller before the result string is read.
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this returns the Stub itself; across processes it returns a Proxy. A
         * null binder gives null.
         */
        public static ISDKCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISDKCallback)) {
                return new Proxy(obj);
            }
            return (ISDKCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_getJSON :
                    data.enforceInterface(DESCRIPTOR);
                    // The receiving implementation runs on a binder thread. Its string, which may
                    // be null, is written after the no-exception status.
                    String _result = getJSON(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case INTERFACE_TRANSACTION :
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    public String getJSON(String cmd) throws RemoteException;
}
