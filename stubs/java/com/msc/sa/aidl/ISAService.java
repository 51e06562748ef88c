/* Stand-in: the Samsung account service's interface (AIDL). The account service is a sign-in service
   and is not rebuilt: nothing on this machine serves it, so binding to it fails and no token comes. */
package com.msc.sa.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISAService extends IInterface {
    String registerCallback(String clientId, String clientSecret, String packageName, ISACallback callback)
            throws RemoteException;

    boolean requestAccessToken(int requestId, String registrationCode, Bundle data) throws RemoteException;

    boolean unregisterCallback(String registrationCode) throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "com.msc.sa.aidl.ISAService";

        /** The service's interface when it lives in this process; null for any other binder. */
        public static ISAService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISAService ? (ISAService) local : null;
        }
    }
}
