/*
 * Fetches the user's account country code from an external account service and stores it in shared
 * preferences. onCreate binds to that service, onServiceConnected registers an SACallback and
 * sends the token request, and onReceiveAccessToken saves the code, or "FAIL", together with a
 * timestamp. It then unregisters the callback and stops the service, so onDestroy unbinds. If
 * registration or the request throws, the same two preference keys are written and the service
 * also stops.
 */
package com.samsung.android.spacear.common;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;

/**
 * This class is Service for Checking the Country Code (CC) of the user's account.
 */
public class SAConnectionService extends Service {
    private static final String TAG = SAConnectionService.class.getSimpleName();
    /**
     * Remote interface set in onServiceConnected and cleared on disconnect and in onDestroy.
     */
    ISAService mISaService;
    ISACallback mSACallback;
    /**
     * Code returned by registerCallback; the request and the later unregisterCallback both need
     * it.
     */
    String mRegistrationCode;
    /**
     * Holds the result of bindService, so unbindService, which throws IllegalArgumentException for
     * a connection that was never bound, runs only when the bind was accepted.
     */
    private boolean mBound;

    ServiceConnection saServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected");

            mISaService = ISAService.Stub.asInterface(service);

            try {
                Bundle bundle = new Bundle();
                // Asks for the extra "cc" field, which onReceiveAccessToken reads back from the
                // result bundle under the same key.
                bundle.putStringArray("additional", new String[]{"cc"});
                mSACallback = new SACallback();

                String clientId = "YOUR_CLIENT_ID";
                // Registration has to come first, because its returned code is what identifies
                // this caller in the requestAccessToken call.
                mRegistrationCode = mISaService.registerCallback(clientId, null, getPackageName(), mSACallback);
                // The request id must match the case in SACallback.onReceiveAccessToken.
                mISaService.requestAccessToken(Constants.CC_REQUEST_ID, mRegistrationCode, bundle);
            } catch (Exception e) {
                // Catches any Exception: a RemoteException, or a null interface from a null
                // binder, both end here, and the stored "FAIL" plus timestamp still record that a
                // check was attempted.
                e.printStackTrace();
                SharedPreferencesHelper.savePreferences(getApplicationContext(), "pref_key_samsung_account_cc", "FAIL");
                SharedPreferencesHelper.savePreferences(getApplicationContext(), "pref_key_samsung_account_cc_time", System.currentTimeMillis());
                // Stopping this started service leads to onDestroy, which releases the binding.
                stopService(new Intent(getApplicationContext(), SAConnectionService.class));
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected");
            // Clearing this marks the remote service as unavailable.
            mISaService = null;
        }
    };

    /**
     * Class for handling callbacks
     */
    private class SACallback extends ISACallback.Stub {
        @Override
        public void onReceiveAccessToken(int requestId, boolean isSuccess, Bundle bundle) throws RemoteException {
            Log.i(TAG, "onReceiveAccessToken");
            if (isSuccess) {
                // Only CC_REQUEST_ID stores a code; any other id skips the store but still reaches
                // the timestamp, unregister and stop below.
                switch (requestId) {
                    case Constants.CC_REQUEST_ID:
                        // A missing "cc" entry gives null, which is saved as "FAIL" rather than as
                        // null.
                        String cc = bundle.getString("cc");
                        Log.d(TAG, "onActivityResult success-cc: " + cc);
                        SharedPreferencesHelper.savePreferences(getApplicationContext(), "pref_key_samsung_account_cc", cc != null ? cc : "FAIL");
                        break;
                }
            } else {
                // On failure the error code and message are only logged; the stored value is
                // always "FAIL".
                String errCode = bundle.getString("error_code");
                String message = bundle.getString("error_message");

                Log.e(TAG, "onActivityResult error_code: " + errCode);
                Log.e(TAG, "onActivityResult error_message: " + message);
                SharedPreferencesHelper.savePreferences(getApplicationContext(), "pref_key_samsung_account_cc", "FAIL");
            }
            // Written for every outcome, success or failure, as milliseconds since the epoch.
            SharedPreferencesHelper.savePreferences(getApplicationContext(), "pref_key_samsung_account_cc_time", System.currentTimeMillis());

            // Releases the registration made in onServiceConnected, using the code it returned.
            mISaService.unregisterCallback(mRegistrationCode);

            stopService(new Intent(getApplicationContext(), SAConnectionService.class));
        }

        /**
         * The remaining callbacks are left empty because this service sends only the access token
         * request.
         */
        @Override
        public void onReceiveDisclaimerAgreement(int requestId, boolean isSuccess, Bundle bundle) throws RemoteException {
        }

        @Override
        public void onReceivePasswordConfirmation(int requestId, boolean isSuccess, Bundle bundle) throws RemoteException {
        }

        @Override
        public void onReceiveAuthCode(int requestId, boolean isSuccess, Bundle bundle) throws RemoteException {
        }

        @Override
        public void onReceiveChecklistValidation(int requestId, boolean isSuccess, Bundle bundle) throws RemoteException {
        }

        @Override
        public void onReceiveRubinRequest(int requestId, boolean isSuccess, Bundle bundle) throws RemoteException {
        }

        @Override
        public void onReceiveRLControlFMM(int requestId, boolean isSuccess, Bundle bundle) throws RemoteException {
        }

        @Override
        public void onReceiveSCloudAccessToken(int requestId, boolean isSuccess, Bundle bundle) throws RemoteException {
        }
    }
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        startSAService();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // mBound stays true after a disconnect, so the binding is always released here.
        if(mBound) {
            unbindService(saServiceConnection);
            mBound = false;
        }
        mISaService = null;
        super.onDestroy();
    }

    private void startSAService(){
        Intent intent = new Intent("com.msc.action.samsungaccount.REQUEST_SERVICE");
        intent.setClassName("com.osp.app.signin",
                "com.msc.sa.service.RequestService");
        // False means the target could not be bound; then onServiceConnected never runs and no
        // preference is written.
        mBound = bindService(intent, saServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
