/*
 * Defines a Binder IPC contract with four void callbacks for a module's power cycle and state
 * transitions: a Stub for the receiving side and a Proxy for the calling side. A caller gets an
 * instance from asInterface. Its Proxy writes the descriptor token and any string arguments into a
 * Parcel and sends them with a blocking transact. The remote Stub's onTransact checks the token,
 * reads the arguments in the same order, calls the subclass implementation and writes an empty
 * success reply. An exception thrown on the remote side comes back in the reply and is rethrown by
 * readException in the Proxy.
 */
package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IModulePowerExtension extends IInterface {

    public static abstract class Stub extends Binder implements IModulePowerExtension {
        /**
         * Interface token written first in every request and checked by enforceInterface on
         * receipt; both ends must use the identical string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IModulePowerExtension";
        /**
         * Transaction codes; the Proxy and onTransact use the same numbers as literals, so
         * changing a constant here does not change the wire protocol unless those literals change
         * with it.
         */
        static final int TRANSACTION_postPowerOn = 1;
        static final int TRANSACTION_prePowerOff = 2;
        static final int TRANSACTION_stateChanged = 4;
        static final int TRANSACTION_stateChanging = 3;

        /**
         * Registers this object as the local implementation for DESCRIPTOR, which lets asInterface
         * in the same process return it directly instead of wrapping it in a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        private static class Proxy implements IModulePowerExtension {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void postPowerOn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 makes this a synchronous call: the thread blocks until the remote
                    // onTransact returns, and reply then carries the status that readException
                    // checks.
                    this.binder.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a pool, so they are recycled in finally even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void prePowerOff() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stateChanged(String oldState, String currentState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The two strings must be written in the order onTransact reads them; the
                    // first one read becomes oldState.
                    data.writeString(oldState);
                    data.writeString(currentState);
                    this.binder.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stateChanging(String oldState, String currentState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(oldState);
                    data.writeString(currentState);
                    // Code 3 routes to stateChanging on the remote side; the codes for the two
                    // state calls are not in declaration order, so match them case by case, not by
                    // position.
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static IModulePowerExtension asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder that lives in this process returns the original Stub here, so calls skip
            // marshalling; otherwise the binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin == null || !(iin instanceof IModulePowerExtension)) ? new Proxy(obj) : (IModulePowerExtension) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws if the caller wrote a different token, so a request
                    // meant for another interface is not dispatched.
                    data.enforceInterface(DESCRIPTOR);
                    postPowerOn();
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    prePowerOff();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first string read is oldState
                    // and the second currentState, matching the Proxy's write order.
                    stateChanging(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    stateChanged(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                // Answers the descriptor query by writing DESCRIPTOR into the reply; unlike the
                // other cases it reads no token from data.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void postPowerOn() throws RemoteException;

    void prePowerOff() throws RemoteException;

    void stateChanged(String oldState, String currentState) throws RemoteException;

    void stateChanging(String oldState, String currentState) throws RemoteException;
}
