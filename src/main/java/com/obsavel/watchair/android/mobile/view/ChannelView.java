/*
 * Drives the channel settings screen. The constructor inflates the layout, creates one Protocol
 * for the stored email and nickname, fills the descriptions through refresh and routes the buttons
 * to onClick. refresh sets stored values on the UI thread and starts two background threads: one
 * connects to the device and counts its services, and one waits for the first, asks the device for
 * its LNA mode and fills the antenna spinner. A spinner change goes through mSelectedListener to
 * setLnaMode, which sends the new mode and calls refresh again if the reply does not confirm it.
 * The postal code dialog posts the new code to the web API, and the guide button rebuilds lineup,
 * channel and program data in refreshGN and then calls refresh.
 */
package com.obsavel.watchair.android.mobile.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.AContainer;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.BaseActivity;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.Lineup;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogPostalCode;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.settings.ASmartInstall;
import com.obsavel.watchair.android.mobile.task.ChannelTask;
import com.obsavel.watchair.android.mobile.task.LineupTask;
import com.obsavel.watchair.android.mobile.task.ProgramTask;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.MarshMallowPermission;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.xml.XMLLna;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetParam;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * This is not a View itself: getView returns the inflated layout, and this object is the click
 * listener for its buttons.
 */
public class ChannelView implements View.OnClickListener {
    private MarshMallowPermission mMarshMallowPermission = null;
    private View mView = null;
    private QuestrialTextView mPostalCodeDesc = null;
    private QuestrialTextView mChannelDesc = null;
    private QuestrialTextView mLineupDesc = null;
    private QuestrialTextView mGuideDesc = null;
    private AppCompatSpinner mAntennaPower = null;
    /**
     * Spinner position matching the device's LNA mode as last loaded or sent, and -1 until the
     * first load. mSelectedListener compares each selection against it to tell a user pick from
     * one the code set itself.
     */
    private int mLnaPosition = -1;
    private Activity mActivity = null;
    /**
     * Shared by the refresh threads, setLnaMode and refreshGN; each URL built below reads whatever
     * session id this protocol holds at that moment.
     */
    ProtocolManager mProtocolManager;
    Protocol mProtocol;

    public ChannelView(Activity activity) {
        mActivity = activity;
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        String userId = MyPref.getInstance(activity).getString("email", "");
        String profileId = MyPref.getInstance(activity).getString("nickname", "");
        // The user id and profile id come from the stored email and nickname preferences, and are
        // empty when unset.
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mView = activity.getLayoutInflater().inflate(R.layout.f_settings_channel, null);
        mMarshMallowPermission = new MarshMallowPermission(activity);
        mPostalCodeDesc = (QuestrialTextView) mView.findViewById(R.id.update_postal_code_desc);
        mChannelDesc = (QuestrialTextView) mView.findViewById(R.id.scan_again_desc);
        mLineupDesc = (QuestrialTextView) mView.findViewById(R.id.update_lineup_desc);
        mGuideDesc = (QuestrialTextView) mView.findViewById(R.id.update_channel_guide_desc);
        mAntennaPower = (AppCompatSpinner) mView.findViewById(R.id.antenna_power);
        // The spinner stays invisible until refresh has read the device's LNA mode, so no choice
        // can be made before a known starting position exists.
        mAntennaPower.setVisibility(View.INVISIBLE);

        // refresh runs before the click listeners are set; it fills the texts and starts the
        // background reads.
        refresh();

        mView.findViewById(R.id.update_postal_code).setOnClickListener(this);
        mView.findViewById(R.id.scan_again).setOnClickListener(this);
        mView.findViewById(R.id.search).setOnClickListener(this);
        mView.findViewById(R.id.update_lineup).setOnClickListener(this);
        mView.findViewById(R.id.update_channel_guide).setOnClickListener(this);
    }

    /**
     * Called from the constructor, after an LNA change the reply does not confirm, and at the end
     * of refreshGN. The postal code, lineup and guide texts are set at once from stored data; the
     * channel count and the LNA spinner arrive later from two threads.
     */
    public void refresh() {
        //주소
        String postalCode = mActivity.getString(R.string.current_location);
        postalCode =  postalCode + MyPref.getInstance(mActivity).getString("current_postal_code", "90001");
        mPostalCodeDesc.setText(postalCode);

        //수신채널
        String desc = String.format(mActivity.getString(R.string.totally_scanned_channels), "");
        // The count is left blank until the device answers.
        mChannelDesc.setText(desc);
        // Connecting and listing services run off the UI thread; only the text update is posted
        // back.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                // Result 0 means connected. E_API_CONNECT asks the activity, which must be a
                // BaseActivity, to show its connect dialog; other codes leave the blank count in
                // place.
                if (result == 0) {
                    mProtocol.getServiceInformationList(mProtocol.get_session_id());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProtocol.get_service_info_list() != null) {
                                int channelCount = mProtocol.get_service_info_list().size();
                                // The plural string is used only above one: 3 services give the _s
                                // form with 3, while 0 or 1 use the singular form.
                                String desc = String.format(mActivity.getString(channelCount > 1 ? R.string.totally_scanned_channels_s : R.string.totally_scanned_channels), channelCount);
                                mChannelDesc.setText(desc);
                            } else {
                                // A null service list is shown as zero channels.
                                String desc = String.format(mActivity.getString(R.string.totally_scanned_channels), String.valueOf(0));
                                mChannelDesc.setText(desc);
                            }
                        }
                    });
                } else if (result == Protocol.E_API_CONNECT) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity)mActivity).showConnectDialog();
                        }
                    });
                }
            }
        });
        t.start();


        //라인업
        int lineupCount = MyData.getInstance().getChannelCount();
        // The same over-one rule picks the plural lineup string; the number shown is MyData's
        // channel count.
        desc = String.format(mActivity.getString(lineupCount > 1 ? R.string.currently_active_channel_lineup_s : R.string.currently_active_channel_lineup), lineupCount);
        mLineupDesc.setText(desc);

        //채널가이드
        long lastUpdatedTime = MyPref.getInstance(mActivity).getLong("last_gn_updated_time", 0L);
        // On first use, before any guide update, a time 300000 below now is stored and read back,
        // so this and later calls show that stored time rather than zero.
        if (lastUpdatedTime == 0) {
            MyPref.getInstance(mActivity).putLong("last_gn_updated_time", DateUtils.now() - 300000L);
            lastUpdatedTime = MyPref.getInstance(mActivity).getLong("last_gn_updated_time", 0L);
        }

        DateUtils.getMinute(lastUpdatedTime);
        // last_gn_updated_time is rewritten by refreshGN after a full update, so this text moves
        // forward each time refresh runs after one.
        String left_time = DateUtils.msToLeftTime(mActivity, lastUpdatedTime);
        desc = String.format(mActivity.getString(R.string.channel_guide_update_s), left_time);
        mGuideDesc.setText(desc);


        // A second thread reads the LNA mode so that it can wait on t without blocking the UI
        // thread.
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {

                // This thread does not connect. It waits for the other thread to finish, then uses
                // whatever session id the protocol holds when the URL is built.
                try {
                    t.join();
                } catch (InterruptedException e) {
                    // If interrupted while waiting, the LNA read is skipped and the spinner stays
                    // hidden.
                    return;
                }
                StringBuffer url = new StringBuffer();
                url.append(mProtocolManager.get_host_addr());
                url.append("/mml.do?cmd=getlnamode");
                url.append("&sessionid=" + mProtocol.get_session_id());

                // The reply is awaited on this thread; an empty response leaves the spinner
                // hidden.
                String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_LNA_MODE);
                if (!TextUtils.isEmpty(response)) {
                    Serializer serializer = new Persister();
                    try {
                        // The Simple XML Persister maps the reply into XMLLna; a parse error is
                        // only printed, and the spinner stays hidden.
                        XMLLna lna = serializer.read(XMLLna.class, response);
                        if (lna != null) {
                            if (lna.lnaBody != null && lna.lnaBody.LNAMode != null) {
                                final String lnaMode = lna.lnaBody.LNAMode;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The listener is detached while the adapter is rebuilt
                                        // and the current mode selected, and reattached as the
                                        // last step. Any selection that reaches mSelectedListener
                                        // and differs from the device's mode sends a setlnamode
                                        // request to the device.
                                        mAntennaPower.setOnItemSelectedListener(null);
                                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.my_spinner);
                                        adapter.addAll(mActivity.getResources().getStringArray(R.array.lna_mode));
                                        mAntennaPower.setAdapter(adapter);

                                        // Device modes "0", "1" and "2" map to positions 0 to 2 of
                                        // the lna_mode array; any other value keeps the selection
                                        // the new adapter starts with.
                                        if (lnaMode.equals("0")) {
                                            mAntennaPower.setSelection(0);
                                        } else if (lnaMode.equals("1")) {
                                            mAntennaPower.setSelection(1);
                                        } else if (lnaMode.equals("2")) {
                                            mAntennaPower.setSelection(2);
                                        }
                                        // The position is recorded before the listener is attached
                                        // again, so the spinner's own report of this selection
                                        // matches mLnaPosition and sends nothing.
                                        mLnaPosition = mAntennaPower.getSelectedItemPosition();

                                        mAntennaPower.setVisibility(View.VISIBLE);
                                        mAntennaPower.setOnItemSelectedListener(mSelectedListener);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        t1.start();
    }

    /**
     * Attached only by refresh, once the device mode is known.
     */
    private AdapterView.OnItemSelectedListener mSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Example: the device is at mode 1 and the user picks position 2, so mLnaPosition
            // becomes 2 and setLnaMode(2) sends mode=2. Picking position 1 again sends nothing.
            if (position == mLnaPosition) {
                return;
            }
            mLnaPosition = position;
            setLnaMode(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Runs the change on its own thread under a loading indicator and opens a new connection
     * first, so it does not depend on the session left by refresh. The position index is sent as
     * the mode value, the reverse of the mapping refresh uses.
     */
    private void setLnaMode(final int mode) {
        MyUtils.showLoading(mActivity);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if (result == 0) {
                    StringBuffer url = new StringBuffer();
                    url.append(mProtocolManager.get_host_addr());
                    url.append("/mml.do?cmd=setlnamode");
                    url.append("&sessionid=" + mProtocol.get_session_id());
                    url.append("&mode=" + mode);

                    String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_SET_LNA_MODE);

                    // Loading is hidden as soon as the request returns, whatever it returned,
                    // before the reply is checked.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });

                    // The change counts as applied only if the reply parses and reports the sent
                    // mode, for example mode 2 with LNAMode "2"; an empty reply, a parse error or
                    // any other mode leaves it false.
                    boolean applied = false;
                    if (!TextUtils.isEmpty(response)) {
                        Serializer serializer = new Persister();
                        try {
                            XMLLna lna = serializer.read(XMLLna.class, response);
                            if (lna != null) {
                                if (lna.lnaBody != null) {
                                    String currentMode = lna.lnaBody.LNAMode;
                                    applied = String.valueOf(mode).equals(currentMode);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // When the change is not applied, refresh reads the mode from the device
                    // again, and the spinner and mLnaPosition follow what it reports.
                    if (!applied) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                            }
                        });
                    }

                } else if (result == Protocol.E_API_CONNECT) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            ((BaseActivity)mActivity).showConnectDialog();
                        }
                    });
                } else {
                    // Other connect failures only hide the loading indicator; the spinner keeps
                    // the picked item and mLnaPosition keeps its new value.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });
                }
            }
        });
        t.start();
    }

    public View getView() {
        return mView;
    }

    /**
     * Opens the postal code dialog; everything else happens when it is dismissed.
     */
    private void show() {
        NeoDialogPostalCode postalCode = new NeoDialogPostalCode(mActivity);
        postalCode.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The code is read from preferences after the dialog closes, so whatever is stored
                // under current_postal_code at that moment is sent, with 90001 when nothing is
                // stored.
                final String newPostalCode = MyPref.getInstance(mActivity).getString("current_postal_code", "90001");
                ExtraSetParam es = new ExtraSetParam();
                es.key = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");
                String ip = ApplicationHelper.getInstance().getNeoIp();
                String zip = newPostalCode;
                String ssid = MyPref.getInstance(mActivity).getString("connected_wifi_router", "");
                String installed = MyPref.getInstance(mActivity).getString("smart_installed", "1");
                String serviceCreated = MyPref.getInstance(mActivity).getString("service_list_created", "0");
                // The device ip, postal code, wifi name and two install flags are packed into one
                // JSON object by makeExtraString, and its text is URL-encoded into es.value under
                // the stored current_watch_air_name key.
                JSONObject extra = MyUtils.makeExtraString(ip, zip, ssid, installed, serviceCreated);
                es.value = URLEncoder.encode(extra.toString());

                WebApi.getInstance().callApi(mActivity, "extra/set", es, new WebApi.ApiCallBack() {
                    @Override
                    public void onResponse(String response) {
                        MyUtils.hideLoading();
                        Serializer serializer = new Persister();
                        try {
                            ExtraSetOk ok = serializer.read(ExtraSetOk.class, response);
                            if (ok != null) {
                                // A non-empty key in the ExtraSetOk reply counts as success, and
                                // only then is the code stored again; a parse error is printed and
                                // nothing is stored.
                                if (!TextUtils.isEmpty(ok.key)) {
                                    MyPref.getInstance(mActivity).putString("current_postal_code", newPostalCode);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {

                    }
                });

                //주소
                String postalCode = mActivity.getString(R.string.current_location);
                // The label is set from the new code whatever the outcome of the web reply.
                postalCode =  postalCode + newPostalCode;
                mPostalCodeDesc.setText(postalCode);
            }
        });
        postalCode.show();
    }

    /**
     * Each permission check returns after requesting, so the user has to tap again once permission
     * is granted.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_postal_code) {
            if (!mMarshMallowPermission.checkPermissionForLocation()) {
                mMarshMallowPermission.requestPermissionForLocation();
                return;
            } else {
                show();
            }
        } else if (v.getId() == R.id.scan_again) {
            // Scan again and update lineup both start the same AContainer screen with type 0.
            Intent intent = new Intent(v.getContext(), AContainer.class);
            intent.putExtra("type", 0);
            v.getContext().startActivity(intent);
        } else if (v.getId() == R.id.search) {
            // Camera is checked before location, with one request per tap; ASmartInstall opens
            // only when both are held.
            if (!mMarshMallowPermission.checkPermissionForCamera()) {
                mMarshMallowPermission.requestPermissionForCamera();
                return;
            }
            if (!mMarshMallowPermission.checkPermissionForLocation()) {
                mMarshMallowPermission.requestPermissionForLocation();
                return;
            }
            v.getContext().startActivity(new Intent(v.getContext(), ASmartInstall.class));
        } else if (v.getId() == R.id.update_lineup) {
            Intent intent = new Intent(v.getContext(), AContainer.class);
            intent.putExtra("type", 0);
            v.getContext().startActivity(intent);

        } else if (v.getId() == R.id.update_channel_guide) {
            //채널가이드 업데이트
            refreshGN();
        }
    }

    /**
     * Rebuilds the guide data on a background thread under a loading indicator: first a service
     * list, then lineups, channels and programs, then new update times and a refresh.
     */
    private void refreshGN() {

        MyUtils.showLoading(mActivity);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                List<ServiceInformation> tvInformations = new ArrayList();
/*
1. Protocol Manager로 service list 받아온다
 */
                String serviceListJson = MyPref.getInstance(mActivity).getString("serviceList", "");
                // A stored serviceList JSON is used when present; otherwise the list is fetched
                // from the device, which needs a successful connect.
                if (TextUtils.isEmpty(serviceListJson)) {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    // Any non-zero connect result stops here after hiding loading, and
                    // E_API_CONNECT also shows the connect dialog.
                    if (result != 0) {
                        if (result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                    ((BaseActivity)mActivity).showConnectDialog();
                                }
                            });
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                }
                            });
                        }
                        return;
                    }
                    mProtocol.getServiceInformationList(mProtocol.get_session_id());
                    tvInformations = mProtocol.get_service_info_list();
                    // Each early return hides loading first. An empty or null list stops the
                    // update before any table is deleted.
                    if (tvInformations == null || tvInformations.isEmpty()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                        return;
                    }

                    // This check on MyData's channel count runs only on the device path, not for
                    // the stored list.
                    if (MyData.getInstance().getChannelCount() < 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                        return;
                    }
                } else {
                    tvInformations = MyUtils.getServiceListFromJson(serviceListJson);
                    if (tvInformations == null || tvInformations.isEmpty()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                        return;
                    }
                }

                // The stored postal code, or 90001, is sent with the fixed country string to
                // LineupTask.
                String postalCode = MyPref.getInstance(mActivity).getString("current_postal_code", "90001");
                // All MyData tables are cleared first; the Lineup and Channel rows read below are
                // those present after the tasks that follow.
                MyData.getInstance().deleteAllTable();
                LineupTask lineupTask = new LineupTask("USA", postalCode);
                lineupTask.start();
                // The Lineup rows are queried right after lineupTask.start() returns. Each row
                // drives a ChannelTask with the service list, then a ProgramTask for its stations.
                List<Lineup> list = new Select().from(Lineup.class).execute();
                for (Lineup lineup : list) {
                    ChannelTask channelTask = new ChannelTask(lineup.lineupId, tvInformations);
                    channelTask.start();
                    // This reads this lineup's Channel rows. Station ids are joined with commas, for
                    // example "101,202,303".
                    List<Channel> channels = new Select().from(Channel.class).where("lineupId = ?", lineup.lineupId).execute();
                    // A lineup with no Channel rows gets no ProgramTask.
                    if (channels != null && !channels.isEmpty()) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < channels.size(); i++) {
                            if (i != 0) {
                                sb.append(",");
                            }

                            sb.append("" + channels.get(i).stationId);
                        }

                        // Programs are requested from getGNHourAgo to getGNNextDate, with the
                        // "16x9" string passed as the last argument.
                        ProgramTask programTask = new ProgramTask(lineup.lineupId, sb.toString(), DateUtils.getGNHourAgo(),
                                DateUtils.getGNNextDate(), "16x9");
                        programTask.start();
                    }
                }

                // Stored only after every lineup is processed. refresh then shows the guide time
                // from last_gn_updated_time, and latest_gn_updated_time holds getGNNextDate in ms.
                MyPref.getInstance(mActivity).putLong("last_gn_updated_time", DateUtils.now());
                MyPref.getInstance(mActivity).putLong("latest_gn_updated_time", DateUtils.dateToMs(DateUtils.getGNNextDate()));
                // refresh runs before loading is hidden, so the new counts and times start loading
                // while the indicator is still up.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                        MyUtils.hideLoading();
                    }
                });
            }
        });
        t.start();
    }
}
