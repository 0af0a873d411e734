/*
 * Creates and deletes recording (type 1) or watching (type 2) reservations on the server through
 * WebApi, and mirrors them in the per-type ReserveGetOk lists held by ApplicationHelper.
 * newReserve sends a ReserveNewParam and, once the server replies, appends a Reserve built from
 * the reply to the matching list. delReserve finds an entry in that list by exact start, end and
 * service id, removes it locally and sends its reserveId to "reserve/del". The local list is the
 * only source of reserveIds here, so a reservation missing from it cannot be deleted by this
 * class.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.gracenote.GNAiring;
import com.obsavel.watchair.android.mobile.gracenote.GNUtils;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.xml.XMLScheduleItem;
import com.obsavel.watchair.android.mobile.xml.web.Reserve;
import com.obsavel.watchair.android.mobile.xml.web.ReserveDelOk;
import com.obsavel.watchair.android.mobile.xml.web.ReserveDelParam;
import com.obsavel.watchair.android.mobile.xml.web.ReserveGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ReserveNewOk;
import com.obsavel.watchair.android.mobile.xml.web.ReserveNewParam;

import java.util.ArrayList;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ReserveUtils {

    /** @brief 녹화/시청 예약 (type 1: 녹화, 2: 시청)
     */
    public static void newReserve(final Activity activity
            , final int type, final long startTime, final long endTime, final String title
            , final String serviceInformationId) {
        ReserveNewParam param = new ReserveNewParam();
        // Any other type leaves reserveKind unset.
        if (type == 1) {
            param.reserveKind = "Recording";
        } else if (type == 2) {
            param.reserveKind = "Watching";
        }
        // The default reminder is 5 minutes (300000 ms), so a program starting at 20:00:00 gets
        // notifTime 19:55:00.
        long recordingReminder = MyPref.getInstance(activity).getLong(MyPref.RECORDING_REMINDER, 5L * 60 * 1000);
        param.notifTime = DateUtils.msToDate(startTime - recordingReminder, "yyyy-MM-dd'T'HH:mm:ss");
        param.programStartTime = DateUtils.msToDate(startTime, "yyyy-MM-dd'T'HH:mm:ss");
        param.programEndTime = DateUtils.msToDate(endTime, "yyyy-MM-dd'T'HH:mm:ss");
        // A null or empty title is sent as " - ".
        if (TextUtils.isEmpty(title)) {
            param.programTitle = " - ";
        } else {
            param.programTitle = title;
        }
        param.serviceInfoId = serviceInformationId;
        // The reply arrives asynchronously, so the list gains the entry only afterwards; a
        // delReserve for it before then finds nothing.
        WebApi.getInstance().callApi(activity, "reserve/new", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();
                // A parse failure is only printed and leaves the lists unchanged.
                try {
                    ReserveNewOk ok = serializer.read(ReserveNewOk.class, response);
                    if (ok != null) {
                        // Only the fields delReserve matches on, plus the id it sends, are copied.
                        Reserve cmp = new Reserve();
                        cmp.serviceInfoId = ok.serviceInfoId;
                        cmp.programStartTime = ok.programStartTime;
                        cmp.programEndTime = ok.programEndTime;
                        cmp.reserveId = ok.reserveId;
                        ReserveGetOk delOk = null;
                        if (type == 1) {
                            delOk = ApplicationHelper.getInstance().getReserveREC();
                        } else if (type == 2) {
                            delOk = ApplicationHelper.getInstance().getReserveWAT();
                        }
                        // Without a list from start-up (AMain reached from set-up), a new one is
                        // stored in ApplicationHelper, so that delReserve finds the entry.
                        if (delOk == null) {
                            delOk = new ReserveGetOk();
                            // For a type other than 1 or 2 the new list is not stored anywhere.
                            if (type == 1) {
                                ApplicationHelper.getInstance().setReserveREC(delOk);
                            } else if (type == 2) {
                                ApplicationHelper.getInstance().setReserveWAT(delOk);
                            }
                        }
                        if (delOk.reserve == null) {
                            delOk.reserve = new ArrayList<Reserve>();
                        }
                        delOk.reserve.add(cmp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack callBack) {
            }
        });
    }

    public static void newReserve(final Activity activity
            , final int type, Airing airing) {
        // airing must be non-null; its fields are passed through unchanged.
        newReserve(activity, type, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
    }

    public static void newReserve(final Activity activity
            , final int type, GNAiring airing, String serviceInformationId) {
        long startTime = DateUtils.dateToMs(airing.startTime);
        long endTime = DateUtils.dateToMs(airing.endTime);
        String title = null;
        // airing.program must be non-null; an empty title stays null, so the main overload sends "
        // - ".
        if (!TextUtils.isEmpty(airing.program.title)) {
            title = airing.program.title;//gn 입니다
        }
        newReserve(activity, type, startTime, endTime, title, serviceInformationId);
    }
    /**
     * Removes the reservation of a schedule taken off the device. Its airing's times are read
     * back from the UserParams stored with it, as the reservation was made with them.
     */
    public static void delReserve(Activity activity, XMLScheduleItem item) {
        // A null result, when UserParams cannot be turned into an airing, means nothing is
        // deleted.
        GNAiring gnAiring = GNUtils.userParamToAiring(item.UserParams);
        if (gnAiring != null) {
            // item.Type must be numeric text, or Integer.parseInt throws NumberFormatException.
            delReserve(activity, Integer.parseInt(item.Type), DateUtils.dateToMs(gnAiring.startTime), DateUtils.dateToMs(gnAiring.endTime), item.ServiceUID);
        }
    }
    public static void delReserve(final Activity activity
            , final int type, long startTime, long endTime, String serviceInformationId) {
        ReserveDelParam param = new ReserveDelParam();
        // A type other than 1 or 2 leaves ok null, so no match is found and no request is sent.
        ReserveGetOk ok = null;
        if (type == 1) {
            ok = ApplicationHelper.getInstance().getReserveREC();
        } else if (type == 2) {
            ok = ApplicationHelper.getInstance().getReserveWAT();
        }
        // Debug logging of the list's state, one line for each condition that holds.
        if (ok != null) {
            LogFunc.e("ok " + ok);
        }
        if (ok != null && ok.reserve != null) {
            LogFunc.e("ok.reserve " + ok.reserve);
        }
        if (ok != null && ok.reserve != null && !ok.reserve.isEmpty()) {
            LogFunc.e("ok.reserve.isEmpty() " + ok.reserve.isEmpty());
        }
        if (ok != null && ok.reserve != null && !ok.reserve.isEmpty()) {
            for (Reserve reserve : ok.reserve) {
                LogFunc.e("reserve " + reserve);
                // Stored strings are parsed with the same pattern newReserve writes, then compared
                // in milliseconds.
                long startMs = DateUtils.dateToMs(reserve.programStartTime, "yyyy-MM-dd'T'HH:mm:ss");
                long endMs = DateUtils.dateToMs(reserve.programEndTime, "yyyy-MM-dd'T'HH:mm:ss");
                // serviceInfoId goes through String.valueOf so it compares as text;
                // serviceInformationId must be non-null or equals throws NullPointerException.
                if (startMs == startTime && endMs == endTime
                        && serviceInformationId.equals(String.valueOf(reserve.serviceInfoId))) {
                    // Removing during the for-each works only because break follows at once;
                    // iterating further would throw ConcurrentModificationException.
                    ok.reserve.remove(reserve);
                    param.reserveId = reserve.reserveId;
                    break;
                }
            }
        }

        // reserveId stays null when nothing matched, and then no request is sent; a match is
        // removed locally before the server answers and is not restored if the call fails.
        if (param.reserveId != null) {
            WebApi.getInstance().callApi(activity, "reserve/del", param, new WebApi.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    Serializer serializer = new Persister();
                    try {
                        ReserveDelOk ok = serializer.read(ReserveDelOk.class, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack callBack) {
                }
            });
        }
    }
}
