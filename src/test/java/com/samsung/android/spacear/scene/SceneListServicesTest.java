package com.samsung.android.spacear.scene;

import static com.samsung.android.spacear.scene.SceneJobsTest.open;
import static com.samsung.android.spacear.scene.SceneJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.msc.sa.aidl.ISACallback;
import com.msc.sa.aidl.ISAService;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.StartProgram;
import com.samsung.android.spacear.common.SAConnectionService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** What the scene list starts beside the list: the store's update check and the account's country code. */
@RunWith(RobolectricTestRunner.class)
public class SceneListServicesTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private HttpServer server;

    @Before
    public void listSeenBefore() throws Exception {
        StartProgram.prepareDevice(context);
        SceneJobsTest.startFromNoScenes(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_onboarding_video_watched", false)
                .putBoolean("microsoft_privacy_policy", false)
                .putInt("pref_preload_scene_version", 1).commit();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // Later tests read the same system property, so it is put back whatever this test set.
        System.setProperty("spacear.stub.server", "http://127.0.0.1:9");
        SceneJobsTest.closeScreens();
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void aRequiredUpdateFromTheStoreGatesTheSceneList() throws Exception {
        // Stand-in for the store's stub server, on this machine: a newer major version is out
        server = com.samsung.android.spacear.aboutpage.AboutPageUpdateTest.storeWithVersion999();
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.MOBILE_DATA, 1);

        SceneListActivity list = open(Robolectric.buildActivity(SceneListActivity.class).setup()).get();
        // The check runs off the main thread, so the test polls. The dialog is a platform
        // android.app.AlertDialog, not the appcompat kind that the other scene tests cast to.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.stub_update_dialog_title, list.getString(R.string.app_name)),
                shadowOf(gate).getTitle().toString());

        // The positive button opens the app's product page in the store through a deep link with
        // an empty source; the negative one finishes the list.
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("samsungapps://ProductDetail/" + context.getPackageName() + "/?source=",
                shadowOf(list).getNextStartedActivity().getDataString());
        gate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
    }

    /** The account service on the device, bound as the app binds it: it gives the signed-in account's country. */
    private static class AccountService extends Binder implements ISAService {
        /**
         * The additional fields the app asked for in its token request.
         */
        String[] asked;
        /**
         * The registration code that the app handed back when it unregistered.
         */
        String unregistered;
        private ISACallback callback;

        AccountService() {
            // attachInterface makes queryLocalInterface return this object, so the app's
            // Stub.asInterface uses it directly rather than a proxy.
            attachInterface(this, "com.msc.sa.aidl.ISAService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String registerCallback(String clientId, String secret, String packageName, ISACallback cb) {
            callback = cb;
            // The app must hand this code back when it unregisters, and the test checks that it
            // does.
            return "registration-1";
        }

        @Override
        public boolean requestAccessToken(int requestId, String registrationCode, Bundle data) throws RemoteException {
            asked = data.getStringArray("additional");
            Bundle result = new Bundle();
            result.putString("cc", "FR");
            // Answers at once through the stored callback, so registerCallback must have run
            // first; it reports success with cc set to FR.
            callback.onReceiveAccessToken(requestId, true, result);
            return true;
        }

        @Override
        public boolean unregisterCallback(String registrationCode) {
            unregistered = registrationCode;
            return true;
        }
    }

    @Test
    public void aSignedInAccountGivesItsCountryCode() throws Exception {
        Application app = (Application) context;
        AccountService account = new AccountService();
        // Binding an intent with this action and component hands the app this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.msc.action.samsungaccount.REQUEST_SERVICE")
                        .setClassName("com.osp.app.signin", "com.msc.sa.service.RequestService"),
                new ComponentName("com.osp.app.signin", "com.msc.sa.service.RequestService"), account);

        // The controller is built without setup, so the account can be added before onCreate runs.
        ActivityController<SceneListActivity> controller = open(Robolectric.buildActivity(SceneListActivity.class));
        SceneListActivity list = controller.get();
        // Signed in to the account on the device (the list's own context sees the accounts)
        shadowOf(AccountManager.get(list)).addAccount(new Account("user@example.com", "com.osp.app.signin"));
        controller.setup();
        // Setup starts the connection service. Robolectric only records the start, so the test
        // builds the service and runs startCommand by hand.
        Intent started = shadowOf(list).getNextStartedService();
        assertEquals(SAConnectionService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SAConnectionService.class, started).create().startCommand(0, 1);
        // Idling runs the bind and callback work queued on the main looper.
        ShadowLooper.idleMainLooper();

        // Only cc is requested. The country is stored under pref_key_samsung_account_cc, and
        // afterwards the service unregisters with the code it got and stops itself.
        assertArrayEquals(new String[]{"cc"}, account.asked);
        assertEquals("FR", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_samsung_account_cc", "NONE"));
        assertEquals("registration-1", account.unregistered);
        assertEquals(SAConnectionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
