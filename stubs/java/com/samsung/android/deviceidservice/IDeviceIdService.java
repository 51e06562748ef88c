/* Stand-in: the Samsung device ID service's interface (AIDL), which hands out the advertising ID (OAID).
   The ID service is not rebuilt: nothing on this machine serves it, so binding to it fails. */
package com.samsung.android.deviceidservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceIdService extends IInterface {
    String getOAID() throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService";

        /** The service's interface when it lives in this process; null for any other binder. */
        public static IDeviceIdService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDeviceIdService ? (IDeviceIdService) local : null;
        }
    }
}
