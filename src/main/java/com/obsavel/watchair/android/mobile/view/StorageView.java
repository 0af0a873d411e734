/*
 * Builds and runs a storage settings screen for a remote device. It shows free and total space for
 * internal, SD card and USB storage, lets the user pick a recording target in a spinner or switch
 * on automatic storage management, and offers formatting of SD and USB media. The constructor
 * inflates the layout and calls getExtra, which reads the auto-management setting from the server
 * and then starts a polling loop through WeakRefHandler. Each HANDLER_MSG_GET_MEDIA_PATH message
 * runs initMediaDeviceInfo on a background thread, which rebuilds the UI on the main thread when
 * the device count changes and queues the next poll three seconds later. onStop ends the loop and
 * sends the switch state and a storage path to the server through setExtra; onResume starts it
 * again. The manual choice lives in the shared preference default_recording_device, which
 * getExtra, onItemChange, getDefaultSelectedItemIndex and onStop all read or write.
 */
package com.obsavel.watchair.android.mobile.view;

import android.app.Activity;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.SUtils;
import com.obsavel.watchair.android.mobile.StorageItem;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.dialog.NeoLoading;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.MediaDevice;
import com.obsavel.watchair.android.mobile.utils.IOnHandlerMessage;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.WeakRefHandler;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleParam;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.core.Persister;

/**
 * Implements IOnHandlerMessage so WeakRefHandler can deliver poll messages to handleMessage. The
 * owning screen must call onStop to end the loop and save the setting, and onResume to start it
 * again.
 */
public class StorageView implements IOnHandlerMessage {
    /**
     * Tags passed to format to pick the confirmation text; any value other than STORAGE_IS_USB
     * gets the SD card text.
     */
    private static final int STORAGE_IS_USB = 1;
    private static final int STORAGE_IS_SD = 2;
    /**
     * Device paths as getMediaDevices reports them. initMediaDeviceInfo matches internal and SD
     * exactly and USB drives by the "usb" prefix, while setDevices matches all three with
     * contains.
     */
    private static final String STORAGE_INTERNAL = "data";
    private static final String STORAGE_SDCARD = "sd";
    private static final String STORAGE_USB = "usb";
    /**
     * Sole spinner entry while automatic management is on; onItemChange ignores a selection whose
     * mapped path equals it.
     */
    private static final String STORAGE_AUTO = "Auto";
    /**
     * Spinner labels for internal and SD storage. USB drives are labelled by their path with
     * slashes turned to spaces and upper-cased, so "usb/1" shows as "USB 1".
     */
    private static final String STORAGE_INTERNAL_DESC = "Internal";
    private static final String STORAGE_SDCARD_DESC = "SD Card";

    private static final String TAG = "StorageView";
    private static final int HANDLER_MSG_GET_MEDIA_PATH = 1;
    /**
     * Milliseconds between media polls, and before a retry when neither Wi-Fi nor TV over IP is
     * on.
     */
    private static final int HANDLER_DELAY = 3000;

    private ProtocolManager mProtocolManager = null;
    private Protocol mProtocol = null;

    /**
     * Delivers HANDLER_MSG_GET_MEDIA_PATH to handleMessage. onStop sets it to null and the
     * constructor or onResume recreates it, so null means polling is stopped.
     */
    private WeakRefHandler handler = null;

    private View mView = null;

    private QuestrialTextView mInternalDesc = null;
    private QuestrialTextView mSdDesc = null;
    private LinearLayout mContainerUsb = null;

    private AppCompatSpinner mDeviceSpinner = null;

    private NeoLoading loading;

    /**
     * Device count at the last UI rebuild. A poll rebuilds the lists only when the new count
     * differs; it starts at 0, so the first poll that returns devices rebuilds.
     */
    private int deviceSize;

    /**
     * Automatic storage management switch. Its checked state decides whether the spinner shows
     * device choices or the single Auto entry, and onStop sends it to the server.
     */
    private SwitchCompat mAutoStorageEnable = null;

    /**
     * Values of the "type" field in the autoStorageManage JSON.
     */
    private static final String STORAGE_AUTO_ENABLE = "1";
    private static final String STORAGE_AUTO_DISABLE = "0";

    // spinner list has value, but there's description
    private ArrayList<String> mStorageDeviceList = null;
    /**
     * Per-device name, path and free space in MB. It is refilled on each rebuild and read by
     * getAutostoragePath to pick the device with the most free space.
     */
    private List<StorageItem> mStorageItem = new ArrayList<StorageItem>();

    private String mSelectedStorage = null;

    /**
     * Holds the most recent poll thread; every poll creates a new one.
     */
    private Thread getMediaPath_t = null;

    // selected spinner storage value, has path to save recording
    private HashMap<String, String> mStorageMap = new HashMap<String, String>();

    private Activity activity;
    /**
     * Set only when the user presses OK on the invalid-path dialog, so the dialog doesn't reappear
     * on later rebuilds; the constructor and onResume clear it.
     */
    private boolean isShowDialog = false;
    /**
     * True from the constructor or onResume until onStop; a poll thread queues the next poll only
     * while it holds.
     */
    private boolean isActivated = false;

    /**
     * Saves the chosen device's path as default_recording_device. Position i indexes
     * mStorageDeviceList, which matches the adapter only while the spinner lists devices, and that
     * is the only time this listener is attached.
     */
    private AdapterView.OnItemSelectedListener onItemChange = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (mStorageMap.get(mStorageDeviceList.get(i)).equals(STORAGE_AUTO)) {


            } else {
                LogFunc.e(mStorageMap.get(mStorageDeviceList.get(i)) + "");
                // The stored value is the device path, e.g. "usb/1" for the label "USB 1".
                // getDefaultSelectedItemIndex matches it later, and onStop sends it when auto
                // management is off.
                MyPref.getInstance(activity).putString("default_recording_device", mStorageMap.get(mStorageDeviceList.get(i)));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Swaps the spinner between auto and manual mode as the switch changes. The new state reaches
     * the server only in onStop.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean state) {
            if (mDeviceSpinner != null) {
                if (state) {
                    LibDebug.e(TAG, "auto storage management enable");
                    ArrayAdapter<String> device_name_adapters = new ArrayAdapter<String>(
                            activity, R.layout.my_spinner_for_storage_disable);
                    device_name_adapters.add(STORAGE_AUTO);
                    // In auto mode the listener is removed, so the Auto placeholder can never
                    // overwrite the saved device.
                    mDeviceSpinner.setEnabled(false);
                    mDeviceSpinner.setOnItemSelectedListener(null);
                    mDeviceSpinner.setAdapter(device_name_adapters);
                } else {
                    LibDebug.e(TAG, "auto storage management disable");
                    ArrayAdapter<String> device_name_adapters = new ArrayAdapter<String>(
                            activity, R.layout.my_spinner_for_storage_enable);
                    // The list stays null until the first poll has run setDevices, so before that
                    // the spinner is left empty here.
                    if (mStorageDeviceList != null) {
                        device_name_adapters.addAll(mStorageDeviceList);
                    }
                    mDeviceSpinner.setEnabled(true);
                    mDeviceSpinner.setAdapter(device_name_adapters);
                    mDeviceSpinner.setOnItemSelectedListener(null);
                    mDeviceSpinner.setOnItemSelectedListener(onItemChange);
                    if (mStorageDeviceList != null) {
                        // Restores the saved device. If it isn't listed, the index is 0 and the
                        // invalid-path dialog may appear.
                        mDeviceSpinner.setSelection(getDefaultSelectedItemIndex());
                    }
                }
            }
        }
    };

    /**
     * Returns the path of the device with the most free MB, or "" when no device is known. The
     * strict comparison keeps the earlier item on ties: Internal 500, SD 2000 and USB 1 2000 give
     * "sd".
     */
    private String getAutostoragePath() {
        if (mStorageItem.isEmpty()) {
            LibDebug.e(TAG, "mStorageItem is null");
            return "";
        } else {
            if (mStorageItem.size() == 0) {
                LibDebug.e(TAG, "mStorageItem size 0 set internal");
                return mStorageItem.get(0).getStorage_path();
            } else {
                int compare_item_index = 0;
                for (int i = 0; i < mStorageItem.size(); i++) {
                    if (i == 0)
                        compare_item_index = 0;
                    else {
                        if (mStorageItem.get(compare_item_index).getStorage_size() < mStorageItem
                                .get(i).getStorage_size()) {
                            compare_item_index = i;
                        }
                    }
                }
                return mStorageItem.get(compare_item_index).getStorage_path();
            }
        }
    }

    private String mbToGb(String mb) {
        return mb;
    }

    /**
     * Finds the spinner position for the saved default_recording_device and returns 0 when nothing
     * matches. The saved path is upper-cased, and "DATA" becomes "Internal". An entry then matches
     * if it contains that value, as "SD Card" contains "SD", or if swapping its spaces for slashes
     * gives it, as "USB 1" gives "USB/1" from a saved "usb/1".
     */
    private int getDefaultSelectedItemIndex() {
        int selected_index = 0;
        boolean check_invalid_path = false;
        String selected = MyPref.getInstance(activity).getString(
                "default_recording_device", "data").toUpperCase();
        if (selected.equals("DATA")) {
            selected = "Internal";
        }
        for (int i = 0; i < mStorageDeviceList.size(); i++) {
            LibDebug.e(TAG, selected + " " + mStorageDeviceList.get(i));
            if (mStorageDeviceList.get(i).contains(selected)) {
                // A USB label such as "USB SDA1" also contains "SD", so when the saved choice is
                // SD those entries are passed over.
                if (selected.equals("SD")) {
                    if (mStorageDeviceList.get(i).contains("USB")) {
                    } else {
                        check_invalid_path = true;
                        selected_index = i;
                        break;
                    }
                } else {
                    check_invalid_path = true;
                    selected_index = i;
                    break;
                }
            } else {
                // There is no break here, so with several such matches the last one wins.
                if (selected.equals(mStorageDeviceList.get(i).replace(" ",
                        "/"))) {
                    check_invalid_path = true;
                    selected_index = i;
                }
            }
        }
        // Warns that the saved device wasn't found and shows its raw path, until the user presses
        // OK; the spinner then falls back to the first entry.
        if (!check_invalid_path && !isShowDialog) {
            String msg = String.format(activity.getString(R.string.record_not_valid_path), MyPref.getInstance(activity).getString(
                    "default_recording_device", "data"));
            final NeoDialog dialog = new NeoDialog(activity);
            dialog.setTitle(R.string.record_dialog_title);
            dialog.setDesc(msg);
            dialog.addButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isShowDialog = true;
                    dialog.dismiss();
                }
            });

            // Showing a dialog after the activity's window is gone throws BadTokenException. It is
            // caught and logged, so a late rebuild doesn't crash the screen.
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return selected_index;
    }

    /**
     * Fetches the autoStorageManage extra from the server, sets the switch and preferences from
     * it, then starts polling. The value is a URL-encoded JSON object such as
     * {"type":"1","storage":"sd"}, the form setExtra writes.
     */
    private void getExtra() {
        MyUtils.showLoading(activity);
        ExtraGetMultipleParam param = new ExtraGetMultipleParam();
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("autoStorageManage");
        param.key = keys;
        WebApi.getInstance().callApi(activity, "extra/getmultiple", param,
                new WebApi.ApiCallBack() {
                    @Override
                    public void onResponse(String response) {
                        Persister persister = new Persister();
                        try {
                            MyPref pref = MyPref.getInstance(activity);
                            ExtraGetMultipleOk ok = persister.read(ExtraGetMultipleOk.class,
                                    response);
                            for (Extra extra : ok.extra) {
                                if (TextUtils.isEmpty(extra.key))
                                    continue;
                                if (extra.key.equals("autoStorageManage")) {
                                    // A missing value turns auto management on.
                                    if (TextUtils.isEmpty(extra.value)) {
                                        mAutoStorageEnable.setChecked(true);
                                    } else {
                                        // The raw value is saved first; when type is "1" it is
                                        // replaced below by the bare storage path.
                                        pref.putString("auto_storage_manage", extra.value);
                                        JSONObject jsonObject = new JSONObject(URLDecoder.decode(extra.value));
                                        String auto_storage_enable = jsonObject.getString("type");
                                        String auto_storage_path = jsonObject.getString("storage");
                                        // auto_storage_enable
                                        // 0:disable,1:enable
                                        if (!TextUtils.isEmpty(auto_storage_enable) && auto_storage_enable.equals("1")) {
                                            mAutoStorageEnable.setChecked(true);
                                            pref.putString("auto_storage_manage", auto_storage_path);
                                            pref.putBoolean("auto_storage_manage_check", true);
                                        } else {
                                            mAutoStorageEnable.setChecked(false);
                                            pref.putBoolean("auto_storage_manage_check", false);
                                            // With auto off, the server's path becomes the manual
                                            // choice that the spinner restores.
                                            if(!TextUtils.isEmpty(auto_storage_path)){
                                                pref.putString("default_recording_device", auto_storage_path);
                                            }
                                        }
                                    }
                                }
                            }
                            // The switch is shown and gets its listener only after setChecked
                            // above. On a later onResume the listener is already attached, so
                            // setChecked here can run onCheckedChange again.
                            mAutoStorageEnable.setVisibility(View.VISIBLE);
                            mAutoStorageEnable.setOnCheckedChangeListener(onCheckedChange);
                            // First poll after 10 ms. If parsing throws, this line is skipped and
                            // no polling starts until the next getExtra; the same holds when
                            // onError fires.
                            WeakRefHandler.sendHandler(handler,
                                    HANDLER_MSG_GET_MEDIA_PATH, 0, 0, null,
                                    10L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs whether or not parsing succeeded.
                        MyUtils.hideLoading();
                    }

                    @Override
                    public void onError(String url,
                                        VolleyError volleyError, Map<String, String> params,
                                        WebApi.ApiCallBack callback) {
                        MyUtils.hideLoading();
                    }
                });
    }

    /**
     * Sends the auto-management state as the autoStorageManage extra: type "1" or "0" plus a
     * storage path, JSON-encoded and then URL-encoded, which reverses what getExtra decodes.
     */
    private void setExtra(String type, String path) {
        MyUtils.showLoading(activity);
        try {
            LibDebug.e(TAG, type);
            LibDebug.e(TAG, path);
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("storage", path);
            LibDebug.e(TAG, json.toString());
            // org.json writes a slash as backslash-slash, so "usb/1" would come out as "usb\/1".
            // Removing backslashes keeps the path as it was.
            String json_full = json.toString().replace("\\", "");
            Collection<Extra> extras = new ArrayList<Extra>();
            Extra extra = new Extra();
            extra.key = "autoStorageManage";
            extra.value = URLEncoder.encode(json_full);
            extras.add(extra);
            ExtraSetMultipleParam param = new ExtraSetMultipleParam();
            param.extra = extras;
            WebApi.getInstance().callApi(activity, "extra/setmultiple", param,
                    new WebApi.ApiCallBack() {
                        @Override
                        public void onResponse(String response) {
                            Persister persister = new Persister();
                            try {
                                ExtraSetMultipleOk ok = persister.read(ExtraSetMultipleOk.class, response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The loading indicator shown at the start is hidden on a reply and on
                            // an error alike.
                            MyUtils.hideLoading();
                        }

                        @Override
                        public void onError(String url,
                                            VolleyError volleyError, Map<String, String> params,
                                            WebApi.ApiCallBack callback) {
                            MyUtils.hideLoading();
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a USB row that says no drive is available and has no format action. It runs at
     * construction and after a rebuild that finds no USB path, because the rebuild first empties
     * the container.
     */
    private void initUsbStorageUI() {
        String desc = activity.getString(R.string.usb_no_availble);

        View usb_view = activity.getLayoutInflater().inflate(R.layout.item_device_usb, null);
        QuestrialTextView usb_desc = (QuestrialTextView) usb_view.findViewById(R.id.format_usb_desc);
        usb_desc.setText(desc);
        usb_view.findViewById(R.id.format_usb).setOnClickListener(null);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        param.topMargin = (int) activity.getResources().getDimension(R.dimen.padding_big);
        mContainerUsb.addView(usb_view, param);
    }


    /**
     * Builds the view and starts the first settings fetch, which in turn starts polling. The
     * protocol is created for the user and profile saved under "email" and "nickname".
     */
    public StorageView(Activity v) {
        activity = v;

        if (handler == null) {
            handler = new WeakRefHandler(this);
        }

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();

        String userId = MyPref.getInstance(activity).getString("email", "");
        String profileId = MyPref.getInstance(activity).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        loading = new NeoLoading(activity);

        mView = v.getLayoutInflater().inflate(R.layout.f_settings_storage, null);

        mContainerUsb = (LinearLayout) mView.findViewById(R.id.container_usb);
        mContainerUsb.removeAllViews();
        mDeviceSpinner = (AppCompatSpinner) mView.findViewById(R.id.devices);
        mInternalDesc = (QuestrialTextView) mView.findViewById(R.id.internal_available_desc);
        // The internal space text shows blanks until the first poll fills in real sizes.
        String desc = String.format(v.getString(R.string.internal_available),
                " ",
                " ");
        mInternalDesc.setText(desc);

        mSdDesc = (QuestrialTextView) mView.findViewById(R.id.format_sd_desc);

        mAutoStorageEnable = (SwitchCompat) mView.findViewById(R.id.enable);
        deviceSize = 0;
        getMediaPath_t = null;
        isShowDialog = false;
        isActivated = true;
        initUsbStorageUI();
        getExtra();
    }

    /**
     * Polls the device's media list off the main thread. When the device count has changed, it
     * rebuilds the spinner and the size rows on the main thread, then queues the next poll if the
     * view is still active.
     */
    private void initMediaDeviceInfo() {
        getMediaPath_t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // These are network calls, hence the separate thread. A NullPointerException
                    // ends this poll without queueing another.
                    mProtocol.getMediaPaths(mProtocol.get_session_id());
                    final List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();

                    if (deviceSize != mediaDevices.size()) {
                        // The two posts run in order on the main thread: the first resets the
                        // lists and views and the second refills them, so the reset never removes
                        // the new rows.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mStorageItem != null)
                                    mStorageItem.clear();
                                setDevices(mediaDevices);
                                // The SD text and format action are reset here, and the second
                                // post restores them only if an "sd" path is present.
                                mSdDesc.setText(R.string.sd_card_no_available);
                                mView.findViewById(R.id.format_sd).setOnClickListener(null);
                                mContainerUsb.removeAllViews();
                            }
                        });
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                double available_size = 0;
                                String available_size_text = "";
                                double capacity_size = 0;
                                String capacity_size_text = "";
                                boolean findUsb = false;
                                for (final MediaDevice md : mediaDevices) {
                                    // Sizes arrive as MB strings. Above 1024 they are shown in GB
                                    // rounded to two decimals: 1500 MB gives 1.46484375, which
                                    // times 100 rounds to 146 and shows as 1.46GB. A value of 1024
                                    // or less stays in MB, e.g. 800.0MB.
                                    double available_mb = Double.valueOf(md.get_available()).doubleValue();
                                    available_size = available_mb;
                                    if(available_size > 1024) {
                                        available_size = available_size / 1024;
                                        available_size = (double) Math.round(available_size * 100) / 100;
                                        available_size_text = "GB";
                                    } else {
                                        available_size_text = "MB";
                                    }
                                    capacity_size = Double.valueOf(md.get_capacity()).doubleValue();
                                    if(capacity_size > 1024) {
                                        capacity_size = capacity_size / 1024;
                                        capacity_size = (double) Math.round(capacity_size * 100) / 100;
                                        capacity_size_text = "GB";
                                    } else {
                                        capacity_size_text = "MB";
                                    }
                                    // Internal and SD are matched by exact path and USB by prefix;
                                    // any other path gets no row and no StorageItem.
                                    if (md.get_path().equals(STORAGE_INTERNAL)) {
                                        String desc = String.format(activity.getString(R.string.internal_available),
                                                String.valueOf(available_size) + available_size_text,
                                                String.valueOf(capacity_size) + capacity_size_text);
                                        mInternalDesc.setText(desc);
                                        // The stored size is the raw MB value, not the displayed
                                        // number.
                                        StorageItem item = new StorageItem(STORAGE_INTERNAL, md.get_path(), available_mb);
                                        mStorageItem.add(item);
                                    } else if (md.get_path().equals(STORAGE_SDCARD)) {
                                        String desc = String.format(activity.getString(R.string.sd_card_available),
                                                String.valueOf(available_size) + available_size_text,
                                                String.valueOf(capacity_size) + capacity_size_text);
                                        mSdDesc.setText(desc);
                                        ViewGroup parent = (ViewGroup) mSdDesc.getParent();
                                        // The SD row's parent is made visible when an SD path is
                                        // reported; nothing in this class hides it again.
                                        parent.setVisibility(View.VISIBLE);
                                        // Each format action captures its own device's path, so
                                        // each button formats only its medium.
                                        mView.findViewById(R.id.format_sd).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                format(md.get_path(), STORAGE_IS_SD);
                                            }
                                        });
                                        StorageItem item = new StorageItem(STORAGE_SDCARD, md.get_path(), available_mb);
                                        mStorageItem.add(item);
                                    } else if (md.get_path().startsWith(STORAGE_USB)) {
                                        findUsb = true;
                                        String desc = String.format(activity.getString(R.string.usb_available),
                                                md.get_path().replace('/', ' ').toUpperCase(),
                                                String.valueOf(available_size) + available_size_text,
                                                String.valueOf(capacity_size) + capacity_size_text);
                                        View usb_view = activity.getLayoutInflater()
                                                .inflate(R.layout.item_device_usb, null);
                                        QuestrialTextView usb_desc = (QuestrialTextView) usb_view
                                                .findViewById(R.id.format_usb_desc);
                                        usb_desc.setText(desc);
                                        usb_view.findViewById(R.id.format_usb)
                                                .setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        format(md.get_path(), STORAGE_IS_USB);
                                                    }
                                                });
                                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT);
                                        param.topMargin = (int) activity.getResources().getDimension(R.dimen.padding_big);
                                        mContainerUsb.addView(usb_view, param);
                                        // The USB size stored in mStorageItem is the raw MB value,
                                        // like the other devices.
                                        available_size = available_mb;
                                        // Rounds the MB value to two decimals, e.g. 2048.456
                                        // becomes 2048.46.
                                        available_size = (double) Math.round(available_size * 100) / 100;
                                        StorageItem item = new StorageItem(md.get_path().replace('/', ' ').toUpperCase(), md.get_path(), available_size);
                                        mStorageItem.add(item);
                                    }

                                }
                                // With no USB path, the placeholder row goes into the container
                                // that the first post emptied.
                                if (!findUsb) {
                                    initUsbStorageUI();
                                }
                            }
                        });
                        // Updated on this thread as soon as the posts are queued, before they run,
                        // so the next poll compares against the new count.
                        deviceSize = mediaDevices.size();
                    }
                    // onStop clears isActivated and nulls the handler, which ends the loop after
                    // the current poll.
                    if (isActivated && handler != null) {
                        WeakRefHandler.sendHandler(handler,
                                HANDLER_MSG_GET_MEDIA_PATH, 0, 0, null,
                                HANDLER_DELAY);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        getMediaPath_t.start();
    }

    /**
     * Rebuilds the spinner labels and the label-to-path map from the device list, then shows
     * either the device choices or the single Auto entry, as the switch says. Paths are tested
     * with contains in the order data, usb, sd, so "usb/1" becomes "USB 1" and maps back to
     * "usb/1".
     */
    private void setDevices(List<MediaDevice> devices) {
        MyPref.getInstance(activity).getString(
                "default_recording_device", "data");
        String description = "";
        ArrayList<String> items = new ArrayList<String>();
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get_path().contains(STORAGE_INTERNAL)) {
                description = STORAGE_INTERNAL_DESC;
            } else if (devices.get(i).get_path().contains(STORAGE_USB)) {
                description = devices.get(i).get_path().replace('/', ' ').toUpperCase();
            } else if (devices.get(i).get_path().contains(STORAGE_SDCARD)) {
                description = STORAGE_SDCARD_DESC;
            }
            // Two devices with the same label keep two list entries, but the map keeps only the
            // later path.
            items.add(description);
            map.put(description, devices.get(i).get_path());
        }
        ArrayAdapter<String> device_name_adapters = null;
        if (mAutoStorageEnable.isChecked()) {
            device_name_adapters = new ArrayAdapter<String>(activity,
                    R.layout.my_spinner_for_storage_disable);
            device_name_adapters.add(STORAGE_AUTO);
            mDeviceSpinner.setEnabled(false);
        } else {
            device_name_adapters = new ArrayAdapter<String>(activity,
                    R.layout.my_spinner_for_storage_enable);
            device_name_adapters.addAll(items);
            mDeviceSpinner.setEnabled(true);
        }
        if (mStorageDeviceList != null) {
            mStorageDeviceList.clear();
            mStorageDeviceList = null;
        }
        mStorageDeviceList = items;
        mStorageMap = map;
        mDeviceSpinner.setAdapter(device_name_adapters);
        // The listener is detached and reattached only in manual mode, so the Auto entry never
        // reaches onItemChange.
        mDeviceSpinner.setOnItemSelectedListener(null);
        if (mAutoStorageEnable.isChecked()) {
        } else {
            mDeviceSpinner.setOnItemSelectedListener(onItemChange);
            mDeviceSpinner.setSelection(getDefaultSelectedItemIndex());
        }

    }

    public View getView() {
        return mView;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Log.e(TAG, "handleMessage - msg is null...");
            return;
        }

        int messageType = msg.what;

        if (messageType == HANDLER_MSG_GET_MEDIA_PATH) {
            if (SUtils.isWiFiConnected() || SUtils.isTVoverIPON()) {
                initMediaDeviceInfo();
            } else {
                LibDebug.e(TAG, "WIFI Disconnect And TVoverIP OFF");
                handler.removeMessages(HANDLER_MSG_GET_MEDIA_PATH);
                WeakRefHandler.sendHandler(handler, HANDLER_MSG_GET_MEDIA_PATH, 0, 0,
                        null, HANDLER_DELAY);
            }
        }
    }

    /**
     * Clears the dismissed-dialog flag, recreates the handler that onStop released, and refetches
     * the settings, which restarts polling. deviceSize is kept, so the lists rebuild only if the
     * device count changed while stopped.
     */
    public void onResume() {
        isShowDialog = false;
        if (handler == null) {
            handler = new WeakRefHandler(this);
        }
        isActivated = true;
        LibDebug.e(TAG, "======================> Storage View onResume()");
        getExtra();
    }

    /**
     * Stops polling and saves the switch state to preferences and to the server. With auto on it
     * sends the device with the most free space, or "data" when none is known; with auto off it
     * sends the saved default device, or "data" if none is saved.
     */
    public void onStop() {
        LibDebug.e(TAG, "======================> Storage View onStop()");
        if (handler != null) {
            handler.removeMessages(HANDLER_MSG_GET_MEDIA_PATH);
            handler = null;
        }
        isActivated = false;
        if (mAutoStorageEnable != null) {
            boolean isChecked = mAutoStorageEnable.isChecked();
            if (isChecked) {
                MyPref.getInstance(activity).putBoolean("auto_storage_manage_check", true);
                if (getAutostoragePath() == null || getAutostoragePath().isEmpty())
                    setExtra(STORAGE_AUTO_ENABLE, STORAGE_INTERNAL);
                else
                    setExtra(STORAGE_AUTO_ENABLE, getAutostoragePath());
            } else {
                MyPref.getInstance(activity).putBoolean("auto_storage_manage_check", false);
                setExtra(STORAGE_AUTO_DISABLE, MyPref.getInstance(activity)
                        .getString("default_recording_device",
                                STORAGE_INTERNAL));
            }
        }
    }

    /**
     * Tells the user the format finished; format shows it only after the server returns a
     * non-empty reply.
     */
    private void complete() {
        final NeoDialog dialog = new NeoDialog(mView.getContext());
        dialog.setTitle(R.string.storage_format);
        dialog.setDesc(R.string.storage_format_complete_desc);
        dialog.addButton(R.string.title_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then sends the mediaformat command for path through mml.do with the
     * current session id. A non-empty reply closes the confirmation and shows complete. An empty
     * reply or an error only hides the loading indicator and leaves the confirmation open.
     */
    private void format(final String path, final int storage) {
        LibDebug.e(TAG, "Media format start~");
        final NeoDialog dialog = new NeoDialog(activity);
        dialog.setTitle(R.string.storage_format);
        if (storage == STORAGE_IS_USB)
            dialog.setDesc(R.string.storage_format_usb_desc);
        else
            dialog.setDesc(R.string.storage_format_sdcard_desc);
        dialog.addButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.addButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading.show();
                final StringBuffer sb = new StringBuffer();
                sb.append(mProtocolManager.get_host_addr());
                sb.append("/mml.do?");
                sb.append("cmd=mediaformat&sessionid=" + mProtocol.get_session_id() + "&mediapath=" + path);
                MyClient.getInstance().request(sb.toString(),
                        new MyClient.ApiCallBack() {
                            @Override
                            public void onResponse(String response) {
                                loading.hide();
                                if (!TextUtils.isEmpty(response)) {
                                    dialog.dismiss();
                                    complete();
                                }
                            }

                            @Override
                            public void onError(String url,
                                                VolleyError volleyError, Map<String, String> params,
                                                MyClient.ApiCallBack callback) {
                                loading.hide();
                            }
                        });

            }
        });

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
