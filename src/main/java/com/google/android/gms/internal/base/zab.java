/*
 * Server side of a binder interface. It registers itself under a descriptor and routes each
 * incoming transaction by its code to the subclass's X3.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zab extends Binder implements IInterface {

    /**
     * Dispatch a remote request by message code.
     */
    protected abstract boolean X3(int code, Parcel data, Parcel reply, int flags);

    /**
     * Construct a new stub for the specified interface descriptor.
     */
    protected zab(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 0xFFFFFF, past the last user code, are system transactions, and Binder gets
        // the first chance to handle them. Lower codes must carry this interface's descriptor, and
        // enforceInterface throws when it does not match.
        if (code > 0xFFFFFF) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return X3(code, data, reply, flags);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
