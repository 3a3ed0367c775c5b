/*
 * Binder interface for an automation service. A client calls getJSON with a command string and
 * gets a string back, and it registers or unregisters an ISDKCallback so the service can call back
 * into it. Stub is the receiving side: it decodes each incoming transaction by code, checks the
 * interface token, calls the matching abstract method and writes the reply. Proxy is the calling
 * side: it packs the same token and arguments into a Parcel, sends them under the same code and
 * reads the reply. Both sides must agree on DESCRIPTOR, on the three transaction codes and on the
 * order in which arguments and results are written and read.
 */
package com.huawei.automation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAutomationAidl extends IInterface {

    public static abstract class Stub extends Binder implements IAutomationAidl {
        /**
         * Every Proxy call writes this token first, and onTransact checks it with
         * enforceInterface, so a call carrying any other token fails before the method runs.
         */
        private static final String DESCRIPTOR = "com.huawei.automation.IAutomationAidl";
        /**
         * These codes are the wire contract with the other process. getJSON uses 3 even though it
         * is declared last, so renumbering on one side alone would route calls to the wrong
         * method.
         */
        static final int TRANSACTION_getJSON = 3;
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;

        private static class Proxy
                implements IAutomationAidl {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public String getJSON(String cmd)
                    throws RemoteException {
                // Parcels come from a pool and are handed back in the finally block, so they are
                // returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(cmd);
                    // Flag 0 makes the call synchronous: it blocks until the remote getJSON has
                    // returned and filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getJSON, _data, _reply, 0);
                    // This rethrows any exception the remote side wrote into the reply. It must
                    // run before readString because the status is written ahead of the result.
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerCallback(ISDKCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback is sent as a null binder, and the receiving side then gets
                    // null back from asInterface.
                    IBinder iBinder = null;
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterCallback(ISDKCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    IBinder iBinder = null;
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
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
         * When the binder lives in this process, this returns the local object, so calls skip
         * parceling. Otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static IAutomationAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IAutomationAidl)) {
                return new Proxy(obj);
            }
            return (IAutomationAidl) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback :
                    data.enforceInterface(DESCRIPTOR);
                    // The received binder is turned back into an ISDKCallback, normally a proxy to
                    // the client's object, which the implementation can call later.
                    registerCallback(ISDKCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback :
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(ISDKCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getJSON :
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getJSON(data.readString());
                    // The status is written before the result, matching the order in which
                    // Proxy.getJSON calls readException and then readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                // This answers the framework's descriptor query, with no interface token check.
                case INTERFACE_TRANSACTION :
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    public void registerCallback(ISDKCallback listener) throws RemoteException;

    public void unregisterCallback(ISDKCallback listener) throws RemoteException;

    public String getJSON(String cmd) throws RemoteException;
}
