/*
 * Builds and drives the camera and scene screens' modal dialogs from one DialogFragment, keyed by
 * a CameraContext.DialogId whose ordinal newInstance stores in the fragment arguments.
 * onCreateDialog picks the title, message, custom layout and buttons for that id through
 * CustomDialog. CustomDialog reports each button click to a static listener list before running
 * the id-specific OnPositive, OnNegative or OnNeutral handler. Those handlers call back into the
 * hosting activity, which is cast per id to SpaceArActivity, CameraSettingActivity,
 * SubCameraSettingActivity or SceneListActivity, and then dismiss the fragment. onCancel,
 * onDismiss, onStop and the key listener end the activity for error ids, and shared preferences
 * record whether location-tag prompts may show again.
 */
package com.samsung.android.spacear.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.setting.CameraSettingActivity;
import com.samsung.android.spacear.camera.setting.SubCameraSettingActivity;
import com.samsung.android.spacear.camera.util.StorageUtils;
import com.samsung.android.spacear.common.Constants;
import com.samsung.android.spacear.common.CountryUtils;
import com.samsung.android.spacear.common.PermissionUtils;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.logging.SamsungAnalyticsLogUtil;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.common.util.Util;
import com.samsung.android.spacear.scene.SceneListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance serves one dialog id for its whole life. Every callback reads the id again from
 * the arguments instead of keeping it in a field, so the id survives the fragment being recreated
 * from saved state.
 */
public class CameraDialog extends DialogFragment {

    private static final String TAG = "CameraDialog";

    /**
     * These are the argument keys. The id is stored as an enum ordinal. Title and msg are set only
     * by the three-argument factory, so they read back as null for dialogs made by the
     * one-argument factory.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "msg";

    /**
     * isForcedSoundWaiverConditionDialogEnabled reads this preference flag with a default of true;
     * nothing in this class writes it.
     */
    private static final String KEY_FORCED_SOUND_WAIVER_CONDITION_POPUP_ENABLED =
            "forced_sound_waiver_condition_popup_enabled";

    /**
     * This preference flag defaults to true. setLocationTagDialogEnabled turns it off once the
     * user answers a location prompt or a from-setting GPS terms dialog, and
     * isLocationTagDialogEnabled(context, true) returns it.
     */
    private static final String KEY_LOCATION_TAG_FIRST_LAUNCH_CAMERA =
            "location_tag_first_launch_camera_key";

    // The Location Tag guide popup is displayed at most this many times.
    private static final String KEY_LOCATION_TAG_POPUP_DISPLAY_COUNT =
            "location_tag_popup_display_count_key";
    /**
     * isLocationTagDialogEnabled checks against this limit after incrementing. Stored counts 0 and
     * 1 therefore let the popup through, and a stored count of 2 blocks it for good.
     */
    private static final int NUM_LOCATION_TAG_POPUP_DISPLAY = 2;

    /**
     * Throws for a null id. Because the ordinal is stored instead of the enum, every callback maps
     * it back with DialogId.values(). The constant order must therefore not change while saved
     * fragments may still be restored.
     */
    public static CameraDialog newInstance(CameraContext.DialogId dialogId)
            throws IllegalArgumentException {
        if (dialogId == null) {
            throw new IllegalArgumentException();
        }

        CameraDialog cameraDialog = new CameraDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, dialogId.ordinal());
        cameraDialog.setArguments(args);
        return cameraDialog;
    }

    /**
     * Works like the one-argument factory but also stores a title and a message. The
     * FINISH_ON_ERROR and DEFAULT branches of onCreateDialog read both, and
     * SCENE_LIST_DELETE_SCENE reads only the message.
     */
    public static CameraDialog newInstance(CameraContext.DialogId dialogId, String title,
                                           String msg)
            throws IllegalArgumentException {
        if (dialogId == null) {
            throw new IllegalArgumentException();
        }

        CameraDialog cameraDialog = new CameraDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, dialogId.ordinal());
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, msg);
        cameraDialog.setArguments(args);
        return cameraDialog;
    }

    /**
     * The list is static, so every CameraDialog shares it and listeners stay registered until they
     * are removed. All reads and writes lock on the list itself. Notifications iterate while
     * holding that lock, so a listener must not register or unregister from inside a callback;
     * changing the list mid-iteration would throw ConcurrentModificationException.
     */
    private static final List<CameraContext.CameraDialogListener> mListeners = new ArrayList<>();

    /**
     * The list allows duplicates, so adding the same listener twice makes it receive every event
     * twice, and each remove call drops only one occurrence.
     */
    public static void registerCameraDialogListener(CameraContext.CameraDialogListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public static void unregisterCameraDialogListener(CameraContext.CameraDialogListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns the stored flag, or true when nothing has been saved yet.
     */
    protected static boolean isForcedSoundWaiverConditionDialogEnabled(Context context) {
        return SharedPreferencesHelper.loadPreferences(
                context,
                KEY_FORCED_SOUND_WAIVER_CONDITION_POPUP_ENABLED, true);
    }

    /**
     * With isShowingFirstTime, the answer is the first-launch flag. Otherwise each call counts as
     * one display: the stored count is incremented and saved while it stays within
     * NUM_LOCATION_TAG_POPUP_DISPLAY. For example, stored 0 becomes 1 and returns true, and 1
     * becomes 2 and returns true. Stored 2 would become 3, which is not saved and returns false,
     * so every later call also returns false.
     */
    protected static boolean isLocationTagDialogEnabled(Context context, boolean isShowingFirstTime) {
        if (isShowingFirstTime) {
            return SharedPreferencesHelper.loadPreferences(
                    context,
                    KEY_LOCATION_TAG_FIRST_LAUNCH_CAMERA, true);
        } else {
            int numberOfDisplay = SharedPreferencesHelper.loadPreferences(
                    context,
                    KEY_LOCATION_TAG_POPUP_DISPLAY_COUNT, 0);

            numberOfDisplay ++;
            if (numberOfDisplay <= NUM_LOCATION_TAG_POPUP_DISPLAY) {
                SharedPreferencesHelper.savePreferences(
                        context,
                        KEY_LOCATION_TAG_POPUP_DISPLAY_COUNT, numberOfDisplay);
                return true;
            }
            return false;
        }
    }

    /**
     * Runs when the dialog is cancelled by back or an outside touch rather than through its
     * buttons. Listeners hear about it first, then id-specific cleanup runs, then the fragment is
     * dismissed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        final CameraContext.DialogId dialogId =
                CameraContext.DialogId.values()[getArguments().getInt(KEY_ID)];
        synchronized (mListeners) {
            for (CameraContext.CameraDialogListener listener : mListeners) {
                listener.onCancelDialog(dialogId);
            }
        }

        switch (dialogId) {
            case GPS_EULA_FROM_SETTING:
            case GPS_EULA_CHINA_FROM_SETTING:
                // Cancelling a from-setting GPS terms dialog clears the first-launch location
                // prompt flag, the same as pressing its OK button.
                setLocationTagDialogEnabled(false);
                break;
            case GIF_PRIVACY_POLICY_SETTING_DLG:
            case GIF_NETWORK_ERROR_DLG:
                // Only a SpaceArActivity host is told that the user refused; hosts of other types
                // get no callback.
                if (getActivity() instanceof SpaceArActivity) {
                    ((SpaceArActivity) getContext()).gifPrivacyAgreeCallBack(false);
                }
                break;
            default:
                break;
        }

        dismissCameraDialog();
    }

    /**
     * Creates the dialog for the stored id. Listeners are notified before the switch, so they see
     * every creation, including an UPDATE_USING_DATA_DLG that dismisses itself at once. An id
     * without a case here yields a dialog with only the style applied.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CameraContext.DialogId dialogId =
                CameraContext.DialogId.values()[getArguments().getInt(KEY_ID)];
        // The click wrappers read the id when a button is pressed, so it is set here before any
        // button is attached.
        CustomDialog builder = new CustomDialog(getActivity());
        builder.setDialogId(dialogId);
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final String title = getArguments().getString(KEY_TITLE);
        final String msg = getArguments().getString(KEY_MESSAGE);

        Log.v(TAG, "onCreateDialog id = " + dialogId + " msg = " + msg);

        //notify all listeners
        synchronized (mListeners) {
            for (CameraContext.CameraDialogListener listener : mListeners) {
                listener.onCreateDialog(dialogId);
            }
        }

        switch (dialogId) {
            // These error dialogs offer only Close with a null listener, so a tap just dismisses,
            // and onDismiss then ends the activity.
            case UNABLE_TO_USE_CAMERA_DURING_VIDEO_CALL:
                builder.setMessage(R.string.cannot_start_camera_msg_during_video_call);
                builder.setTitle(R.string.cannot_start_camera_title);
                builder.setPositiveButton(R.string.close, null);
                // The key listener makes back, menu and search finish the activity, or kill the
                // process in lock task mode, instead of only closing the popup.
                builder.setOnKeyListener(new OnKeyListener());
                break;
            case CAMERA_BUSY:
                builder.setMessage(R.string.camera_busy_msg);
                builder.setTitle(R.string.cannot_start_camera_title)
                        .setPositiveButton(R.string.close, null);
                builder.setOnKeyListener(new OnKeyListener());
                break;
            case FINISH_ON_ERROR:
                // FINISH_ON_ERROR and DEFAULT both show the caller's title and message.
                // FINISH_ON_ERROR also ends the activity in onDismiss and onStop, and onCreateView
                // makes it non-cancelable.
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.ok, null);
                break;
            case DEFAULT:
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.ok, null);
                break;
            case OVERHEAT:
                builder.setTitle(R.string.warning_msg);
                // The format string takes the app name twice, so the same value is passed for both
                // arguments.
                builder.setMessage(getString(R.string.temperature_too_high_camera_off,
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.app_name)));
                builder.setPositiveButton(R.string.close, null);
                builder.setOnKeyListener(new OnKeyListener());
                break;
            case ERROR_RECORDING_START_FAIL:
                builder.setTitle(R.string.warning_msg);
                builder.setMessage(R.string.recording_fail_lack_of_hw_resource);
                // No case in OnPositiveButtonClickListener handles this id, so OK only notifies
                // listeners and dismisses.
                builder.setPositiveButton(android.R.string.ok, new OnPositiveButtonClickListener());
                break;
            // This is the location guide shown from the camera. The shared location_guide_dialog
            // layout gets the accuracy message, and its "more" text opens the GPS terms as a
            // second dialog.
            case LOCATION_TAG_GUIDE_LAUNCH_CAMERA:
                final View locationTagDialogLayoutForSettingMenu =
                        inflater.inflate(R.layout.location_guide_dialog, null);

                final TextView locationTagDialogMsg3 =
                        locationTagDialogLayoutForSettingMenu.findViewById(R.id.message);
                locationTagDialogMsg3.setText(getString(
                        R.string.location_tag_dialog_message_improve_location_accuracy_on));

                final TextView locationTagMoreInfo3 =
                        locationTagDialogLayoutForSettingMenu.findViewById(R.id.more);
                locationTagMoreInfo3.setFocusable(true);

                // showCameraDialog adds GPS_EULA as a separate fragment tagged by its ordinal and
                // leaves this dialog open underneath.
                locationTagMoreInfo3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showCameraDialog(CameraContext.DialogId.GPS_EULA);
                    }
                });
                final String moreInfoMsg3 = getString(R.string.gps_more_message);
                // Wrapping the caption in u tags makes Html.fromHtml return underlined text, which
                // marks it as tappable.
                locationTagMoreInfo3.setText(Html.fromHtml("<u>" + moreInfoMsg3 + "</u>"));

                builder.setView(locationTagDialogLayoutForSettingMenu);
                builder.setTitle(R.string.location_tag_dialog_title_improve_accuracy);
                builder.setPositiveButton(R.string.turnon_btn,
                        new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                break;
            // This China first-launch variant uses network_permission_dialog and picks Wi-Fi-only
            // or mobile-data wording for the background data notice. It hides the generic message
            // and keeps the "more" link. Its positive handler also records network permission as
            // granted.
            case LOCATION_TAG_GUIDE_CHINA_FIRST_LAUNCH_CAMERA:
                final View locationTagDialogLayoutForFirstLaunch =
                        inflater.inflate(R.layout.network_permission_dialog, null);

                final TextView locationTagNetworkMsg6 =
                        locationTagDialogLayoutForFirstLaunch.findViewById(R.id.permission_message);
                // Util.isWifiOnly selects between two versions of the background data text. The
                // same choice is repeated in every China variant and in the China GPS terms
                // branch.
                if (Util.isWifiOnly(getActivity().getApplicationContext())) {
                    locationTagNetworkMsg6.setText(R.string.Using_Data_Background_Wifi);
                } else {
                    locationTagNetworkMsg6.setText(R.string.Using_Data_Background);
                }

                final TextView locationTagDialogMsg6 =
                        locationTagDialogLayoutForFirstLaunch.findViewById(R.id.message);
                locationTagDialogMsg6.setVisibility(View.GONE);

                final TextView locationTagMoreInfo6 =
                        locationTagDialogLayoutForFirstLaunch.findViewById(R.id.more);
                locationTagMoreInfo6.setFocusable(true);

                locationTagMoreInfo6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showCameraDialog(CameraContext.DialogId.GPS_EULA);
                    }
                });
                final String moreInfoMsg6 = getString(R.string.gps_more_message);
                locationTagMoreInfo6.setText(Html.fromHtml("<u>" + moreInfoMsg6 + "</u>"));
                builder.setView(locationTagDialogLayoutForFirstLaunch);

                builder.setTitle(R.string.location_tag_dialog_title);
                builder.setPositiveButton(android.R.string.ok, new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                break;
            // This plain first-launch variant uses the same layout as the camera guide but hides
            // the message, so only the title, link and buttons remain.
            case LOCATION_TAG_GUIDE_FIRST_LAUNCH_CAMERA:
                final View locationTagDialogLayoutForFirstLaunch2 =
                        inflater.inflate(R.layout.location_guide_dialog, null);

                final TextView locationTagDialogMsg2 =
                        locationTagDialogLayoutForFirstLaunch2.findViewById(R.id.message);
                locationTagDialogMsg2.setVisibility(View.GONE);

                final TextView locationTagMoreInfo2 =
                        locationTagDialogLayoutForFirstLaunch2.findViewById(R.id.more);
                locationTagMoreInfo2.setFocusable(true);

                locationTagMoreInfo2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showCameraDialog(CameraContext.DialogId.GPS_EULA);
                    }
                });
                final String moreInfoMsg2 = getString(R.string.gps_more_message);
                locationTagMoreInfo2.setText(Html.fromHtml("<u>" + moreInfoMsg2 + "</u>"));
                builder.setView(locationTagDialogLayoutForFirstLaunch2);

                builder.setTitle(getString(R.string.location_tag_dialog_title));
                builder.setPositiveButton(R.string.turnon_btn,
                        new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                break;
            // Same content as LOCATION_TAG_GUIDE_LAUNCH_CAMERA, but its positive handler casts the
            // host to CameraSettingActivity, so this id must only be shown from that screen.
            case LOCATION_TAG_GUIDE_FROM_SETTING:
                final View locationTagDialogLayoutForSettingMenu2 =
                        inflater.inflate(R.layout.location_guide_dialog, null);

                final TextView locationTagDialogMsg4 =
                        locationTagDialogLayoutForSettingMenu2.findViewById(R.id.message);
                locationTagDialogMsg4.setText(getString(
                        R.string.location_tag_dialog_message_improve_location_accuracy_on));

                final TextView locationTagMoreInfo4 =
                        locationTagDialogLayoutForSettingMenu2.findViewById(R.id.more);
                locationTagMoreInfo4.setFocusable(true);

                locationTagMoreInfo4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showCameraDialog(CameraContext.DialogId.GPS_EULA);
                    }
                });
                final String moreInfoMsg4 = getString(R.string.gps_more_message);
                locationTagMoreInfo4.setText(Html.fromHtml("<u>" + moreInfoMsg4 + "</u>"));

                builder.setView(locationTagDialogLayoutForSettingMenu2);
                builder.setTitle(R.string.location_tag_dialog_title_improve_accuracy);
                builder.setPositiveButton(R.string.turnon_btn,
                        new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                break;
            // This China from-setting variant shows the network notice plus the accuracy message.
            // Like LOCATION_TAG_GUIDE_FROM_SETTING, it needs a CameraSettingActivity host for its
            // positive button.
            case LOCATION_TAG_GUIDE_CHINA_FROM_SETTING:
                final View locationTagDialogLayoutForSettingMenu3 =
                        inflater.inflate(R.layout.network_permission_dialog, null);

                final TextView locationTagNetworkMsg8 =
                        locationTagDialogLayoutForSettingMenu3.findViewById(R.id.permission_message);
                if (Util.isWifiOnly(getActivity().getApplicationContext())) {
                    locationTagNetworkMsg8.setText(R.string.Using_Data_Background_Wifi);
                } else {
                    locationTagNetworkMsg8.setText(R.string.Using_Data_Background);
                }

                final TextView locationTagDialogMsg7 =
                        locationTagDialogLayoutForSettingMenu3.findViewById(R.id.message);
                locationTagDialogMsg7.setText(getString(
                        R.string.location_tag_dialog_message_improve_location_accuracy_on));

                final TextView locationTagMoreInfo7 =
                        locationTagDialogLayoutForSettingMenu3.findViewById(R.id.more);
                locationTagMoreInfo7.setFocusable(true);

                locationTagMoreInfo7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showCameraDialog(CameraContext.DialogId.GPS_EULA);
                    }
                });
                final String moreInfoMsg7 = getString(R.string.gps_more_message);
                locationTagMoreInfo7.setText(Html.fromHtml("<u>" + moreInfoMsg7 + "</u>"));
                builder.setView(locationTagDialogLayoutForSettingMenu3);

                builder.setTitle(R.string.location_tag_dialog_title_improve_accuracy);
                builder.setPositiveButton(android.R.string.ok, new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                break;
            // No title is set here; the title string appears in the body text instead. The
            // positive handler turns the location tag on directly rather than requesting high
            // accuracy mode.
            case LOCATION_TAG_GUIDE:
                final View locationTagTurnOnDialogLayout3 =
                        inflater.inflate(R.layout.location_guide_dialog, null);

                final TextView locationTagTurnOnDialogMsg =
                        locationTagTurnOnDialogLayout3.findViewById(R.id.message);
                locationTagTurnOnDialogMsg.setText(R.string.location_tag_dialog_title);

                final TextView locationTagTurnOnMoreInfo =
                        locationTagTurnOnDialogLayout3.findViewById(R.id.more);
                locationTagTurnOnMoreInfo.setFocusable(true);

                locationTagTurnOnMoreInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showCameraDialog(CameraContext.DialogId.GPS_EULA);
                    }
                });

                final String moreInfoMsg = getString(R.string.gps_more_message);
                locationTagTurnOnMoreInfo.setText(Html.fromHtml("<u>" + moreInfoMsg + "</u>"));
                builder.setView(locationTagTurnOnDialogLayout3);

                builder.setPositiveButton(R.string.turnon_btn,
                        new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                break;
            // China version of LOCATION_TAG_GUIDE, with a title and the network notice. Accepting
            // also turns the location tag on and saves network permission as granted. Declining
            // saves it as refused and turns the tag off.
            case LOCATION_TAG_GUIDE_CHINA:
                final View locationTagDialogLayout4 =
                        inflater.inflate(R.layout.network_permission_dialog, null);

                final TextView locationTagDialogMsg5 =
                        locationTagDialogLayout4.findViewById(R.id.message);
                locationTagDialogMsg5.setVisibility(View.GONE);

                final TextView locationTagNetworkMsg5 =
                        locationTagDialogLayout4.findViewById(R.id.permission_message);
                if (Util.isWifiOnly(getActivity().getApplicationContext())) {
                    locationTagNetworkMsg5.setText(R.string.Using_Data_Background_Wifi);
                } else {
                    locationTagNetworkMsg5.setText(R.string.Using_Data_Background);
                }

                final TextView locationTagMoreInfo5 =
                        locationTagDialogLayout4.findViewById(R.id.more);
                locationTagMoreInfo5.setFocusable(true);
                locationTagMoreInfo5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showCameraDialog(CameraContext.DialogId.GPS_EULA);
                    }
                });

                final String moreInfo = getString(R.string.gps_more_message);
                locationTagMoreInfo5.setText(Html.fromHtml("<u>" + moreInfo + "</u>"));

                builder.setView(locationTagDialogLayout4);
                builder.setTitle(R.string.location_tag_dialog_title);
                builder.setPositiveButton(android.R.string.ok, new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                break;
            // Both China GPS terms ids share this branch. The id picks the from-setting or the
            // normal terms text, and the background data notice is appended after a blank line.
            case GPS_EULA_CHINA_FROM_SETTING:
            case GPS_EULA_CHINA:
                builder.setTitle(R.string.Title_GPS);
                final String eulaMessage = getString(
                        dialogId == CameraContext.DialogId.GPS_EULA_CHINA_FROM_SETTING
                                ? R.string.message_EULA_GPS_from_setting
                                : R.string.message_EULA_GPS);
                if (Util.isWifiOnly(getActivity().getApplicationContext())) {
                    builder.setMessage(eulaMessage + "\n\n" +
                            getString(R.string.Using_Data_Background_Wifi));
                } else {
                    builder.setMessage(eulaMessage + "\n\n" +
                            getString(R.string.Using_Data_Background));
                }
                // Both calls are needed because DialogFragment applies its own cancelable flag to
                // the dialog it shows, so setting only the builder would not stop back from
                // cancelling. That leaves OK as the user's way to close it.
                builder.setCancelable(false);
                setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new OnPositiveButtonClickListener());
                break;
            case GPS_EULA_FROM_SETTING:
            case GPS_EULA:
                builder.setTitle(R.string.Title_GPS);
                if (dialogId == CameraContext.DialogId.GPS_EULA_FROM_SETTING) {
                    builder.setMessage(R.string.message_EULA_GPS_from_setting);
                } else {
                    builder.setMessage(R.string.message_EULA_GPS);
                }
                builder.setCancelable(false);
                setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new OnPositiveButtonClickListener());
                break;
            // Confirms before deleting objects; the positive handler acts only when the host is a
            // SpaceArActivity.
            case DELETE_ACTIVE_SCENE_OBJECT:
                builder.setMessage(R.string.delete_active_scene_object_popup_message);
                builder.setPositiveButton(R.string.delete, new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                break;
            case CLEAR_ALL_SCENE_OBJECTS:
                builder.setMessage(R.string.clear_all_scene_objects_popup_text);
                builder.setPositiveButton(R.string.delete, new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                break;
            // When network use was already allowed, the fragment dismisses itself and the builder,
            // with nothing set, still produces the returned dialog. Neither the allow nor the deny
            // handler has a case for this id. The only record of the answer here is therefore the
            // listener notification from CustomDialog.
            case UPDATE_USING_DATA_DLG:
                boolean bNetworkPermissionEnabled = SharedPreferencesHelper.loadPreferences(
                        getContext(),
                        "pref_network_permission_enabled",
                        false);
                if (bNetworkPermissionEnabled) {
                    dismissCameraDialog();
                    break;
                }
                builder.setCancelable(true);
                builder.setMessage(getResources().getString(R.string.using_data_warning_dialog_body,
                        getString(R.string.app_name)));

                builder.setPositiveButton(R.string.using_data_warning_dialog_button_allow,
                        new OnPositiveButtonClickListener());
                builder.setNegativeButton(R.string.using_data_warning_dialog_button_deny,
                        new OnNegativeButtonClickListener());
                break;
            // The message is a SpannableString with clickable link spans, and LinkMovementMethod
            // is required for those spans to receive taps.
            case GIF_PRIVACY_POLICY_SETTING_DLG:
                final View gifPrivacyDialogLayoutForSettingMenu =
                        inflater.inflate(R.layout.gif_privacy_policy_settings_dialog, null);

                final TextView gifPrivacyMessageTextForSettingMenu =
                        gifPrivacyDialogLayoutForSettingMenu.findViewById(R.id.message);

                gifPrivacyMessageTextForSettingMenu.setText(getGifPrivacyPolicyMessageString());
                gifPrivacyMessageTextForSettingMenu.setMovementMethod(LinkMovementMethod.getInstance());

                builder.setView(gifPrivacyDialogLayoutForSettingMenu);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.gif_data_agree_button_text,
                        new OnPositiveButtonClickListener());
                break;
            // Only the network settings button is offered. A cancel is still handled in onCancel,
            // which reports refusal to a SpaceArActivity host.
            case GIF_NETWORK_ERROR_DLG:
                builder.setMessage(R.string.no_network_connection_error);
                builder.setCancelable(false);
                builder.setNeutralButton(R.string.network_settings,
                        new OnNeutralButtonClickListener());
                break;
            // The OK text is attached as the negative button so that the negative handler runs,
            // and for this id that handler finishes the activity.
            case ACTIVITY_NOT_FOUND:
                builder.setTitle(R.string.warning_msg);
                builder.setMessage(R.string.activity_not_found_exception);
                builder.setNegativeButton(android.R.string.ok, new OnNegativeButtonClickListener());
                break;
            // Starts with the memory-full text and switches to an offer to change storage when the
            // other storage can take over. When neither switch is possible, the branch breaks
            // early with a single OK. The positive handler then finds the same conditions and
            // finishes the activity.
            case STORAGE_STATUS:
                builder.setTitle(R.string.warning_msg);
                String text = getString(R.string.device_memory_full);

                // The cast assumes this id is only shown over SpaceArActivity. The 20971520-byte
                // threshold in the check below is 20 × 1024 × 1024.
                final int storageSetting =
                        ((SpaceArActivity) getActivity()).getCameraSettings().getStorage();

                // Less than 20 MB left, or the storage is not available
                if (StorageUtils.getCachedStorageStatus(storageSetting) != StorageUtils.STORAGE_STATUS_OK
                        || StorageUtils.getAvailableStorage(storageSetting) < 20971520L) {
                    // Storage setting: Phone > Change to memory card popup
                    if (storageSetting == CameraSettings.STORAGE_PHONE
                            && StorageUtils.isExternalSdStorageMounted()
                            && ((SpaceArActivity) getActivity()).isExternalMemoryAvailable()) {
                        Log.v(TAG, "change_to_card_memory");
                        text = getString(R.string.change_to_card_memory);
                    }
                    // Storage setting: Memory card > Change to phone memory popup
                    else if (storageSetting == CameraSettings.STORAGE_MMC
                            && StorageUtils.getCachedStorageStatus(CameraSettings.STORAGE_PHONE) == StorageUtils.STORAGE_STATUS_OK) {
                        Log.v(TAG, "change_to_phone_memory");
                        text = getString(R.string.change_to_device_memory);
                    } else {
                        // Reached when neither switch applies, for example when phone storage is
                        // short and no usable card is present. The title and message are replaced,
                        // and the shared buttons below are skipped.
                        Log.w(TAG, "not enough space");
                        builder.setMessage(getString(R.string.delete_some_files_then_try_open_camera_again));
                        builder.setTitle(R.string.not_enough_space);
                        builder.setPositiveButton(android.R.string.ok, new OnPositiveButtonClickListener());
                        builder.setOnKeyListener(new OnKeyListener());
                        break;
                    }
                }

                // Here text is either the memory-full message, shown when storage is OK with at
                // least 20 MB, or one of the change-storage offers. OK applies the switch in the
                // positive handler, and Cancel finishes the activity.
                builder.setMessage(text);
                builder.setNegativeButton(android.R.string.cancel, new OnNegativeButtonClickListener());
                builder.setPositiveButton(android.R.string.ok, new OnPositiveButtonClickListener());
                builder.setOnKeyListener(new OnKeyListener());
                break;
            // A nonzero scene type shows the save-new message with a cancel-labelled positive
            // button, while type 0 offers saving over the current scene. The negative button
            // always saves as a new scene: its handler clears resave mode before hosting.
            case SAVE_SCENE_CONFIRM:
                if (((SpaceArActivity) getActivity()).getSceneType() != 0) {
                    builder.setMessage(R.string.confirm_save_scene_new);
                    builder.setPositiveButton(R.string.cancel,
                            new OnPositiveButtonClickListener());
                } else {
                    builder.setMessage(R.string.confirm_save_scene);
                    builder.setPositiveButton(R.string.save_current_scene,
                            new OnPositiveButtonClickListener());
                }
                builder.setNegativeButton(R.string.save_new_scene,
                        new OnNegativeButtonClickListener());
                break;
            // Offers three choices when leaving. Neutral only logs while a scene is loading,
            // positive saves the scene, and negative finishes the activity.
            case RESAVE_BACK_PRESSED:
                builder.setMessage(R.string.confirm_resave_back);
                builder.setNeutralButton(R.string.cancel, new OnNeutralButtonClickListener());
                builder.setPositiveButton(R.string.anchor_scene, new OnPositiveButtonClickListener());
                builder.setNegativeButton(R.string.discard, new OnNegativeButtonClickListener());
                break;
            // Shown before opening the scene list. Positive saves, but only when a network is
            // available. Negative opens the list without saving, and neutral just closes.
            case SCENE_LIST_CONFIRM:
                builder.setMessage(R.string.confirm_scene_list);
                builder.setNeutralButton(R.string.cancel,
                        new OnNeutralButtonClickListener());
                builder.setPositiveButton(R.string.save_scene,
                        new OnPositiveButtonClickListener());
                builder.setNegativeButton(R.string.discard,
                        new OnNegativeButtonClickListener());
                break;
            // The message comes from the caller, and both buttons report the choice to
            // SceneListActivity through deleteDialogClickListener.
            case SCENE_LIST_DELETE_SCENE:
                builder.setMessage(msg);
                builder.setPositiveButton(R.string.delete,
                        new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel,
                        new OnNegativeButtonClickListener());
                break;
            // Neither button handler has a case for this id, so both buttons only dismiss, and the
            // choice reaches the registered listeners. Back, menu and search finish the activity
            // through OnKeyListener.
            case DOWNLOAD_AR_CORE_DLG:
                builder.setTitle(R.string.arcore_dialog_title);
                builder.setMessage(R.string.arcore_dialog_message);
                builder.setPositiveButton(R.string.arcore_dialog_button_download,
                        new OnPositiveButtonClickListener());
                builder.setNegativeButton(android.R.string.cancel,
                        new OnNegativeButtonClickListener());
                builder.setOnKeyListener(new OnKeyListener());
                break;
            // CountryUtils.isGDPRModel picks both the message resource and the positive label.
            // OnKeyListener handles back, menu and search, and onCreateView makes the dialog
            // non-cancelable.
            case MICROSOFT_PRIVACY_POLICY:
                final View msPrivacyDialogLayoutForAboutMenu =
                        inflater.inflate(R.layout.microsoft_privacy_policy_settings_dialog, null);

                final TextView msPrivacyMessageTextForAboutMenu =
                        msPrivacyDialogLayoutForAboutMenu.findViewById(R.id.message);

                if (CountryUtils.isGDPRModel()) {
                    msPrivacyMessageTextForAboutMenu.setText(getMSPrivacyPolicyMessageString(true));
                    builder.setPositiveButton(R.string.gif_data_continue_button_text,
                            new OnPositiveButtonClickListener());
                } else {
                    msPrivacyMessageTextForAboutMenu.setText(getMSPrivacyPolicyMessageString(false));
                    builder.setPositiveButton(R.string.gif_data_agree_button_text,
                            new OnPositiveButtonClickListener());
                }

                msPrivacyMessageTextForAboutMenu.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setOnKeyListener(new OnKeyListener());
                builder.setView(msPrivacyDialogLayoutForAboutMenu);
                break;
            // Each button passes a distinct code to onResolveFailDialog: neutral (cancel) sends 0,
            // negative (try again) sends 1 and positive (open anyway) sends 2.
            case SCENE_RESOLVE_FAIL:
                builder.setMessage(R.string.resolve_fail_popup);
                builder.setNeutralButton(R.string.cancel,
                        new OnNeutralButtonClickListener());
                builder.setPositiveButton(R.string.open_anyway,
                        new OnPositiveButtonClickListener());
                builder.setNegativeButton(R.string.try_again,
                        new OnNegativeButtonClickListener());
        }

        return builder.create();
    }

    /**
     * For ids that must end the activity, outside touches and back-as-cancel are disabled on the
     * already-created dialog; getDialog() is checked because it may be absent. Every id then falls
     * through to the default view creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final CameraContext.DialogId dialogId =
                CameraContext.DialogId.values()[getArguments().getInt(KEY_ID)];

        switch (dialogId) {
            case FINISH_ON_ERROR:
            case OVERHEAT:
            case DOWNLOAD_AR_CORE_DLG:
            case MICROSOFT_PRIVACY_POLICY:
                if (getDialog() != null) {
                    getDialog().setCancelable(false);
                    getDialog().setCanceledOnTouchOutside(false);
                }
                // no break
            default:
                return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * Runs after any close, including button presses and cancels. Listeners are told first even
     * when the activity is already gone; after that, a detached fragment does nothing more.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        final CameraContext.DialogId dialogId =
                CameraContext.DialogId.values()[getArguments().getInt(KEY_ID)];

        synchronized (mListeners) {
            for (CameraContext.CameraDialogListener listener : mListeners) {
                listener.onDismissDialog(dialogId);
            }
        }

        // The cast comes before the null check, which works because casting null is allowed.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity == null) {
            Log.w(TAG, "onDismiss : return because getActivity() is null");
            return;
        }

        switch (dialogId) {
            case GPS_EULA_FROM_SETTING:
            case GPS_EULA_CHINA_FROM_SETTING:
                setLocationTagDialogEnabled(false);
                break;
            case FINISH_ON_ERROR:
            case UNABLE_TO_USE_CAMERA_DURING_VIDEO_CALL:
            case OVERHEAT:
            case CAMERA_BUSY:
                // Error ids close the whole screen. In lock task mode the process is killed
                // instead of just finishing the activity.
                if (((SpaceArActivity) activity).isInLockTaskMode()) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    activity.finish();
                }
                break;
            // Every dismissal of STORAGE_STATUS ends the activity the same way, whichever button
            // closed it.
            case STORAGE_STATUS:
                if (((SpaceArActivity) activity).isInLockTaskMode()) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    activity.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Ends the activity for the four error ids when the fragment stops, for example when the host
     * leaves the foreground while the dialog is shown. Hosts other than SpaceArActivity are left
     * alone.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (getActivity() instanceof SpaceArActivity) {
            SpaceArActivity activity = (SpaceArActivity) getActivity();
            final CameraContext.DialogId dialogId =
                    CameraContext.DialogId.values()[getArguments().getInt(KEY_ID)];

            switch (dialogId) {
                case FINISH_ON_ERROR:
                case UNABLE_TO_USE_CAMERA_DURING_VIDEO_CALL:
                case OVERHEAT:
                case CAMERA_BUSY:
                    if (activity.isInLockTaskMode()) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        activity.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs after CustomDialog has notified listeners. Most cases fall out of the switch to
     * dismissCameraDialog. SCENE_LIST_CONFIRM without a network and MICROSOFT_PRIVACY_POLICY
     * return early and skip that call.
     */
    private class OnPositiveButtonClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final CameraContext.DialogId dialogId =
                    CameraContext.DialogId.values()[getArguments().getInt(KEY_ID)];

            switch (dialogId) {
                // Accepting a from-setting GPS terms dialog only clears the first-launch prompt
                // flag.
                case GPS_EULA_FROM_SETTING:
                case GPS_EULA_CHINA_FROM_SETTING:
                    setLocationTagDialogEnabled(false);
                    break;
                case LOCATION_TAG_GUIDE_FIRST_LAUNCH_CAMERA:
                    SpaceArActivity spaceArActivity;
                    // When PermissionUtils.startCheckLocationPermission returns false, high
                    // accuracy mode is requested right away. A true result does nothing further
                    // here. The check is passed this dialog's ordinal and
                    // Constants.REQUEST_CODE_LOCATION_PERMISSION.
                    if (!PermissionUtils.startCheckLocationPermission(getActivity(), dialogId.ordinal(),
                            Constants.REQUEST_CODE_LOCATION_PERMISSION)) {
                        spaceArActivity =
                                (SpaceArActivity) getActivity();
                        spaceArActivity.requestHighAccuracyLocationMode();
                    }
                    // The flag is cleared whatever the permission check returned, so the
                    // first-launch prompt is not offered again.
                    setLocationTagDialogEnabled(false);
                    break;
                case LOCATION_TAG_GUIDE_CHINA_FIRST_LAUNCH_CAMERA:
                    if (!PermissionUtils.startCheckLocationPermission(getActivity(), dialogId.ordinal(),
                            Constants.REQUEST_CODE_LOCATION_PERMISSION)) {
                        spaceArActivity =
                                (SpaceArActivity) getActivity();
                        spaceArActivity.requestHighAccuracyLocationMode();
                    }
                    setLocationTagDialogEnabled(false);
                    // Accepting the China variant also records network permission as granted, and
                    // UPDATE_USING_DATA_DLG checks that value to skip itself.
                    SharedPreferencesHelper.savePreferences(
                            getContext(),
                            "pref_network_permission_enabled", true);
                    break;
                // Unlike the first-launch variants, accepting the guide shown from the camera
                // leaves the first-launch flag untouched.
                case LOCATION_TAG_GUIDE_LAUNCH_CAMERA:
                    if (!PermissionUtils.startCheckLocationPermission(getActivity(),
                            dialogId.ordinal(),
                            Constants.REQUEST_CODE_LOCATION_PERMISSION)) {
                        spaceArActivity =
                                (SpaceArActivity) getActivity();
                        spaceArActivity.requestHighAccuracyLocationMode();
                    }
                    break;
                // Both from-setting ids cast the host to CameraSettingActivity when the permission
                // check returns false.
                case LOCATION_TAG_GUIDE_FROM_SETTING:
                case LOCATION_TAG_GUIDE_CHINA_FROM_SETTING:
                    if (!PermissionUtils.startCheckLocationPermission(getActivity(), dialogId.ordinal(),
                            Constants.REQUEST_CODE_LOCATION_PERMISSION)) {
                        ((CameraSettingActivity)getActivity()).requestHighAccuracyLocationMode();
                    }
                    break;
                // Turns the location tag setting on and starts location requests through
                // ArLocationManager, instead of requesting high accuracy mode.
                case LOCATION_TAG_GUIDE:
                    if (!PermissionUtils.startCheckLocationPermission(getActivity(), dialogId.ordinal(),
                            Constants.REQUEST_CODE_LOCATION_PERMISSION)) {
                        spaceArActivity =
                                (SpaceArActivity) getActivity();
                        spaceArActivity.getCameraSettings().setLocationTag(CameraSettings.LOCATION_TAG_ON);
                        ArLocationManager.getInstance(spaceArActivity).setLocationRequest();
                    }
                    setLocationTagDialogEnabled(false);
                    break;
                case LOCATION_TAG_GUIDE_CHINA:
                    if (!PermissionUtils.startCheckLocationPermission(getActivity(),
                            dialogId.ordinal(),
                            Constants.REQUEST_CODE_LOCATION_PERMISSION)) {
                        spaceArActivity =
                                (SpaceArActivity) getActivity();
                        spaceArActivity.getCameraSettings().setLocationTag(CameraSettings.LOCATION_TAG_ON);
                        ArLocationManager.getInstance(spaceArActivity).setLocationRequest();
                    }
                    setLocationTagDialogEnabled(false);
                    SharedPreferencesHelper.savePreferences(
                            getContext(),
                            "pref_network_permission_enabled", true);
                    break;
                case GIF_PRIVACY_POLICY_SETTING_DLG:
                    // On the settings sub-screen, the agreement is forwarded as is. Otherwise the
                    // camera activity stores setting value 1 and is called back with true.
                    if (getActivity() instanceof SubCameraSettingActivity) {
                        ((SubCameraSettingActivity) getActivity()).onUserGifPrivacyPolicyAgreeClicked();
                    } else {
                        ((SpaceArActivity) getContext()).getCameraSettings()
                                .setGifPrivacyPolicySetting(1);
                        ((SpaceArActivity) getContext()).gifPrivacyAgreeCallBack(true);
                    }
                    break;
                // Repeats the storage checks from onCreateDialog to decide what OK meant: switch
                // to the card, switch to the phone, or finish when neither applies. The state is
                // read again at click time, so it may differ from what the dialog showed.
                case STORAGE_STATUS:
                    int storageSetting = ((SpaceArActivity) getActivity()).getCameraSettings().getStorage();

                    // Storage setting: Phone > Change to memory card popup > switch to memory card
                    if (storageSetting == CameraSettings.STORAGE_PHONE
                            && StorageUtils.isExternalSdStorageMounted()
                            && ((SpaceArActivity) getActivity()).isExternalMemoryAvailable()) {
                        ((SpaceArActivity) getActivity()).getCameraSettings().setStorage(CameraSettings.STORAGE_MMC);
                    }
                    // Storage setting: Memory card > Change to phone memory popup > switch to phone
                    else if (storageSetting == CameraSettings.STORAGE_MMC
                            && StorageUtils.getCachedStorageStatus(CameraSettings.STORAGE_PHONE) == StorageUtils.STORAGE_STATUS_OK) {
                        ((SpaceArActivity) getActivity()).getCameraSettings().setStorage(CameraSettings.STORAGE_PHONE);
                    } else {
                        getActivity().finish();
                    }
                    break;
                case CLEAR_ALL_SCENE_OBJECTS:
                    if (getActivity() instanceof SpaceArActivity) {
                        ((SpaceArActivity) getActivity()).getEngine()
                                .getARProcessor().deleteAllGameNodes();
                    }
                    break;
                case DELETE_ACTIVE_SCENE_OBJECT:
                    if (getActivity() instanceof SpaceArActivity) {
                        ((SpaceArActivity) getActivity()).getEngine()
                                .getARProcessor().deleteActiveObject();
                    }
                    break;
                case SCENE_LIST_CONFIRM:
                    if (getActivity() instanceof SpaceArActivity) {
                        // Without a network, the save is refused with a toast, and the early
                        // return skips dismissCameraDialog. The AlertDialog still closes itself
                        // after a button press.
                        if (!Util.isNetworkAvailable(getContext())) {
                            Toast.makeText((SpaceArActivity)getActivity(),
                                    getResources().getString(R.string.hosting_failed_text),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ((SpaceArActivity) getActivity()).saveScene();
                    }
                    break;
                case SCENE_LIST_DELETE_SCENE:
                    if (getActivity() instanceof SceneListActivity) {
                        ((SceneListActivity) getActivity()).deleteDialogClickListener(true);
                    }
                    break;
                // Nothing happens for a missing host or scene type 1. Otherwise the analytics
                // event is sent, resave mode is switched on and the anchor is hosted; the negative
                // button does the same with resave mode off.
                case SAVE_SCENE_CONFIRM:
                    final SpaceArActivity arActivity = (SpaceArActivity) getActivity();
                    if (arActivity == null || arActivity.getSceneType() == 1) {
                        break;
                    }
                    SamsungAnalyticsLogUtil.sendSALog("0104");
                    ((SpaceArActivity) getActivity()).getCameraSettings().setResaveMode(true);
                    ((SpaceArActivity) getActivity()).getEngine().getARProcessor().hostCloudAnchor();
                    break;
                // The analytics event is sent only while a scene is loading, but the scene is
                // saved either way.
                case RESAVE_BACK_PRESSED:
                    if (getActivity() instanceof SpaceArActivity) {
                        if (((SpaceArActivity) getActivity()).isSceneLoading()) {
                            SamsungAnalyticsLogUtil.sendSALog("0101");
                        }
                        ((SpaceArActivity) getActivity()).saveScene();
                    }
                    break;
                case SCENE_RESOLVE_FAIL:
                    ((SpaceArActivity) getContext()).onResolveFailDialog(2);
                    break;
                // Only a SceneListActivity host is told about the agreement and dismissed here;
                // the return skips the shared dismiss call either way.
                case MICROSOFT_PRIVACY_POLICY:
                    if (getActivity() instanceof SceneListActivity) {
                        ((SceneListActivity) getActivity()).onUserMicrosoftPrivacyPolicyAgreeClicked();
                        dismissCameraDialog();
                    }
                    return;
                default:
                    break;
            }

            dismissCameraDialog();
        }
    }

    /**
     * Runs after CustomDialog has notified listeners, and every case is followed by
     * dismissCameraDialog.
     */
    private class OnNegativeButtonClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final CameraContext.DialogId dialogId =
                    CameraContext.DialogId.values()[getArguments().getInt(KEY_ID)];

            switch (dialogId) {
                // For these ids, the negative button closes the host screen; for STORAGE_STATUS,
                // onDismiss also calls finish.
                case STORAGE_STATUS:
                case ACTIVITY_NOT_FOUND:
                    getActivity().finish();
                    break;
                case LOCATION_TAG_GUIDE_FIRST_LAUNCH_CAMERA:
                case LOCATION_TAG_GUIDE:
                    setLocationTagDialogEnabled(false);
                    break;
                // Declining a China prompt also turns the location tag off and saves network
                // permission as refused, so UPDATE_USING_DATA_DLG will still be shown later.
                case LOCATION_TAG_GUIDE_CHINA_FIRST_LAUNCH_CAMERA:
                case LOCATION_TAG_GUIDE_CHINA:
                    setLocationTagDialogEnabled(false);
                    ((SpaceArActivity) getActivity()).getCameraSettings().setLocationTag(CameraSettings.LOCATION_TAG_OFF);
                    SharedPreferencesHelper.savePreferences(
                            getContext(),
                            "pref_network_permission_enabled", false);
                    break;
                case SCENE_LIST_CONFIRM:
                    if (getActivity() instanceof SpaceArActivity) {
                        ((SpaceArActivity) getActivity()).launchSceneList();
                    }
                    break;
                case SCENE_LIST_DELETE_SCENE:
                    if (getActivity() instanceof SceneListActivity) {
                        ((SceneListActivity) getActivity()).deleteDialogClickListener(false);
                    }
                    break;
                // Saves as a new scene: resave mode is turned off, then the same hostCloudAnchor
                // call as the positive button runs.
                case SAVE_SCENE_CONFIRM:
                    if (getActivity() instanceof SpaceArActivity) {
                        SamsungAnalyticsLogUtil.sendSALog("0103");
                        ((SpaceArActivity) getActivity()).getCameraSettings().setResaveMode(false);
                        ((SpaceArActivity) getActivity()).getEngine().getARProcessor().hostCloudAnchor();
                    }
                    break;
                // Discarding leaves the scene unsaved and finishes the activity.
                case RESAVE_BACK_PRESSED:
                    if (getActivity() instanceof SpaceArActivity) {
                        if (((SpaceArActivity) getActivity()).isSceneLoading()) {
                            SamsungAnalyticsLogUtil.sendSALog("0100");
                        }
                        ((SpaceArActivity) getActivity()).finish();
                    }
                    break;
                case SCENE_RESOLVE_FAIL:
                    ((SpaceArActivity) getContext()).onResolveFailDialog(1);
                    break;
                default:
                    break;
            }
            dismissCameraDialog();
        }
    }

    /**
     * Runs after CustomDialog has notified listeners, then always dismisses.
     */
    private class OnNeutralButtonClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final CameraContext.DialogId dialogId =
                    CameraContext.DialogId.values()[getArguments().getInt(KEY_ID)];

            switch (dialogId) {
                // This is the only button of GIF_NETWORK_ERROR_DLG, and the host must be a
                // SpaceArActivity for this cast.
                case GIF_NETWORK_ERROR_DLG:
                    ((SpaceArActivity) getActivity()).onNetworkSettingsBtnClicked();
                    break;
                case RESAVE_BACK_PRESSED:
                    if (((SpaceArActivity) getActivity()).isSceneLoading()) {
                        SamsungAnalyticsLogUtil.sendSALog("0102");
                    }
                    break;
                case SCENE_RESOLVE_FAIL:
                    ((SpaceArActivity) getContext()).onResolveFailDialog(0);
                    break;
                default:
                    break;
            }
            dismissCameraDialog();
        }
    }

    /**
     * onCreateDialog attaches this only to the error, storage, AR download and privacy dialogs.
     * For the listed ids, a key-down of back, menu or search closes the whole screen and returns
     * true, so the dialog does not handle the key itself. Key-up events and other keys return
     * false and get normal handling.
     */
    private class OnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            final CameraContext.DialogId dialogId =
                    CameraContext.DialogId.values()[getArguments().getInt(KEY_ID)];

            switch (dialogId) {
                case FINISH_ON_ERROR:
                case UNABLE_TO_USE_CAMERA_DURING_VIDEO_CALL:
                case OVERHEAT:
                case STORAGE_STATUS:
                case CAMERA_BUSY:
                case DOWNLOAD_AR_CORE_DLG:
                case MICROSOFT_PRIVACY_POLICY:
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)
                            && (keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_MENU
                            || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                        // Lock task mode is checked only for a SpaceArActivity host; any other
                        // host just finishes.
                        if (getActivity() instanceof SpaceArActivity &&
                                ((SpaceArActivity) getActivity()).isInLockTaskMode()) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } else {
                            getActivity().finish();
                        }
                        dismissCameraDialog();
                        return true;
                    }
                    // no break
                default:
                    return false;
            }
        }
    }

    /**
     * Builder that wraps every button listener. A click first notifies all registered
     * CameraDialogListeners with the dialog id, then calls the listener passed in, which may be
     * null for a button that only closes.
     */
    private class CustomDialog extends AlertDialog.Builder {

        /**
         * The wrappers read these fields when a button is pressed, and each set call replaces the
         * stored listener for that button.
         */
        private DialogInterface.OnClickListener mPositiveButtonListener;
        private DialogInterface.OnClickListener mNeutralButtonListener;
        private DialogInterface.OnClickListener mNegativeButtonListener;
        /**
         * Set through setDialogId before the dialog is shown; the wrappers pass it to listeners.
         */
        private CameraContext.DialogId mDialogId;

        CustomDialog(Context context) {
            super(context, R.style.CameraAlertDialogStyle);
        }

        public void setDialogId(CameraContext.DialogId dialogId) {
            mDialogId = dialogId;
        }

        /**
         * Both negative overloads and both neutral overloads follow the same wrap pattern. The
         * listener notification runs under the list lock before the stored handler.
         */
        @Override
        public AlertDialog.Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
            mNegativeButtonListener = listener;
            return super.setNegativeButton(textId, (dialog, which) -> {
                synchronized (mListeners) {
                    for (CameraContext.CameraDialogListener l : mListeners) {
                        l.onNegativeButtonClicked(mDialogId);
                    }
                }
                if (mNegativeButtonListener != null) {
                    mNegativeButtonListener.onClick(dialog, which);
                }
            });
        }

        @Override
        public AlertDialog.Builder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            mNegativeButtonListener = listener;
            return super.setNegativeButton(text, (dialog, which) -> {
                synchronized (mListeners) {
                    for (CameraContext.CameraDialogListener l : mListeners) {
                        l.onNegativeButtonClicked(mDialogId);
                    }
                }
                if (mNegativeButtonListener != null) {
                    mNegativeButtonListener.onClick(dialog, which);
                }
            });
        }

        @Override
        public AlertDialog.Builder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
            mNeutralButtonListener = listener;
            return super.setNeutralButton(text, (dialog, which) -> {
                synchronized (mListeners) {
                    for (CameraContext.CameraDialogListener l : mListeners) {
                        l.onNegativeButtonClicked(mDialogId);
                    }
                }
                if (mNeutralButtonListener != null) {
                    mNeutralButtonListener.onClick(dialog, which);
                }
            });
        }

        @Override
        public AlertDialog.Builder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
            mNeutralButtonListener = listener;
            return super.setNeutralButton(textId, (dialog, which) -> {
                synchronized (mListeners) {
                    for (CameraContext.CameraDialogListener l : mListeners) {
                        l.onNegativeButtonClicked(mDialogId);
                    }
                }
                if (mNeutralButtonListener != null) {
                    mNeutralButtonListener.onClick(dialog, which);
                }
            });
        }

        /**
         * A null listener, as with the Close buttons, still notifies registered listeners before
         * the dialog closes.
         */
        @Override
        public AlertDialog.Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
            mPositiveButtonListener = listener;
            return super.setPositiveButton(textId, (dialog, which) -> {
                synchronized (mListeners) {
                    for (CameraContext.CameraDialogListener l : mListeners) {
                        l.onPositiveButtonClicked(mDialogId);
                    }
                }
                if (mPositiveButtonListener != null) {
                    mPositiveButtonListener.onClick(dialog, which);
                }
            });
        }

        @Override
        public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveButtonListener = listener;
            return super.setPositiveButton(text, (dialog, which) -> {
                synchronized (mListeners) {
                    for (CameraContext.CameraDialogListener l : mListeners) {
                        l.onPositiveButtonClicked(mDialogId);
                    }
                }
                if (mPositiveButtonListener != null) {
                    mPositiveButtonListener.onClick(dialog, which);
                }
            });
        }
    }

    /**
     * getFragmentManager returns null once the fragment is detached, and the dismiss is skipped
     * then. dismissAllowingStateLoss lets the dismissal go through even after the host has saved
     * its state.
     */
    private void dismissCameraDialog() {
        if (getFragmentManager() == null) {
            return;
        }
        dismissAllowingStateLoss();
    }

    /**
     * Builds the GIF privacy message. The caption holds four positional placeholders around two
     * link texts; all are formatted to empty strings, and a ClickableSpan is laid over each link
     * text. Positions come from the raw caption, so each placeholder removed before a position
     * shifts it left by four characters, the length of %1$s.
     */
    private SpannableString getGifPrivacyPolicyMessageString() {
        final String linkCaption = getString(R.string.gif_privacy_text);

        // For a caption "See %1$sA%2$s and %3$sB%4$s.", %1$ is at 4 and %2$ at 9, giving the range
        // 4 to 5. %3$ is at 18 and %4$ at 23, giving 10 to 11. The formatted text is "See A and
        // B.", so the spans land on A and B.
        final int indexGiphy0Start = linkCaption.indexOf("%1$");
        final int indexGiphy0End = linkCaption.indexOf("%2$") - 4;

        final int indexTenor0Start = linkCaption.indexOf("%3$") - 8;
        final int indexTenor0End = linkCaption.indexOf("%4$") - 12;

        // The empty arguments remove the placeholders, leaving only the literal text between them.
        final String dispString =
                String.format(linkCaption, "", "",
                        "", "");

        SpannableString spannableString = new SpannableString(dispString);

        // Each span opens a web page through an ACTION_VIEW intent. If the device has no handler,
        // the ActivityNotFoundException is only logged, and nothing starts when the fragment is
        // detached.
        ClickableSpan giphySpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Log.d(TAG, "Giphy privacy policy clicked in dialog");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://giphy.com/privacy"));
                try {
                    if (getActivity() != null) {
                        getActivity().startActivity(intent);
                    }
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, "Error while launching Giphy license url. " + ex.getMessage());
                }
            }
        };

        ClickableSpan tenorSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Tenor privacy policy clicked in dialog");
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://tenor.com/legal-privacy"));
                try {
                    if (getActivity() != null) {
                        getActivity().startActivity(intent);
                    }
                } catch (ActivityNotFoundException exception) {
                    Log.e(TAG, "Error while launching Tenor license url. "
                            + exception.getMessage());
                }
            }
        };

        // The end expression equals indexGiphy0End. If any placeholder is missing from the
        // caption, indexOf gives -1 and setSpan throws for the resulting range.
        spannableString.setSpan(giphySpan, indexGiphy0Start,
                indexGiphy0Start + (indexGiphy0End - indexGiphy0Start),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(tenorSpan, indexTenor0Start,
                indexTenor0Start + (indexTenor0End - indexTenor0Start),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Uses the same technique with one link between two placeholders, and the boolean chooses the
     * data-usage caption or the plain one. In "Read %1$sX%2$s", %1$ is at 5 and %2$ at 10, so the
     * span covers 5 to 6, the X in "Read X".
     */
    private SpannableString getMSPrivacyPolicyMessageString(boolean isGDPRModel) {
        final int msgString = isGDPRModel ? R.string.microsoft_privacy_data_usage : R.string.microsoft_privacy_textt;
        final String linkCaption = getString(msgString);

        final int indexMicrosoft1Start = linkCaption.indexOf("%1$");
        final int indexMicrosoft1End = linkCaption.indexOf("%2$") - 4;

        final String dispString =
                String.format(linkCaption, "", "");

        SpannableString spannableString = new SpannableString(dispString);

        ClickableSpan microsoftSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Log.d(TAG, "MS privacy policy clicked in dialog");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://privacy.microsoft.com/en-us/privacystatement"));
                try {
                    if (getActivity() != null) {
                        getActivity().startActivity(intent);
                    }
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, "Error while launching MS license url. " + ex.getMessage());
                }
            }
        };

        spannableString.setSpan(microsoftSpan, indexMicrosoft1Start,
                indexMicrosoft1Start + (indexMicrosoft1End - indexMicrosoft1Start),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Persists the first-launch location prompt flag, writing only when the stored value, which
     * defaults to true, differs. Every caller in this class passes false, and nothing is written
     * when the fragment has no activity.
     */
    private void setLocationTagDialogEnabled(boolean enable) {
        Activity activity = getActivity();
        if (activity == null || activity.getApplicationContext() == null) {
            return;
        }
        if (SharedPreferencesHelper.loadPreferences(getActivity().getApplicationContext(),
                KEY_LOCATION_TAG_FIRST_LAUNCH_CAMERA, true) != enable) {
            Log.v(TAG, "setLocationTagDialogEnabled " + enable);
            SharedPreferencesHelper.savePreferences(getActivity().getApplicationContext(),
                    KEY_LOCATION_TAG_FIRST_LAUNCH_CAMERA, enable);
        }
    }

    /**
     * Shows another CameraDialog tagged with the id's ordinal, first dismissing any dialog already
     * under that tag to avoid two copies. The fragment must be attached because getFragmentManager
     * is dereferenced directly. The commit allows state loss, so a click that arrives after state
     * saving does not throw.
     */
    private void showCameraDialog(CameraContext.DialogId id) {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();

        final DialogFragment prev =
                (DialogFragment) getFragmentManager()
                        .findFragmentByTag(Integer.toString(id.ordinal()));

        if (prev != null) {
            prev.dismiss();
        }

        final DialogFragment dialog = CameraDialog.newInstance(id);
        ft.add(dialog, Integer.toString(id.ordinal()));
        ft.commitAllowingStateLoss();
    }
}
