/*
 * Polls the device for the status of its EIT scan and caches the status code. run builds the query
 * via make, sends the GET and parses the body with getScanEITStatusParser. Only a clean parse with
 * header code 0 updates _status. Callers read the cached value through get_scan_eit_status, which
 * does not touch the parser.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getScanEITStatusParser;

public class getScanEITStatus extends BaseCommand {
    /**
     * Named status codes from 0 to 5, for comparing against the value returned by
     * get_scan_eit_status.
     */
    public static final int EIT_STAUS_IDLE = 0;
    public static final int EIT_STAUS_SCANNING = 1;
    public static final int EIT_STAUS_UPDATED = 2;
    public static final int EIT_STAUS_TIMEOUT = 3;
    public static final int EIT_STAUS_FINISHED = 4;
    public static final int EIT_STAUS_ABORTED = 5;

    private String _op = "getscaneitstatus";
    /**
     * Starts at EIT_STAUS_IDLE and keeps its last successful value through cancelled or failed
     * polls.
     */
    private int _status = EIT_STAUS_IDLE;
    private getScanEITStatusParser _parser = null;

    public getScanEITStatus (String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    public String make(String host_uri) {
        String query_uri = null;
        // For host_uri H and session "s1" this yields H +
        // "/mml.do?cmd=getscaneitstatus&sessionid=s1".
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_SCAN_EIT_STATUS);

        return(query_uri);
    }

    public int run(String host_uri) {
        String response;

        make(host_uri);

        response = request_get();
        if (response != null) {
            String body = get_body();
            if (body != null) {
                if (body.equals("Canceled") == true) {
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getScanEITStatusParser(body);

                if (_parser.parse() == 0) {
                    int result_code = _parser.get_hdr_result_code();
                    // The error code is stored even when nonzero, but _status changes only on the
                    // zero path.
                    set_error_code(result_code);
                    if (result_code == 0) {
                        // successful
                        _status = _parser.get_scan_status();
                        return(0);
                    }
                }
            }
        }
        return(Protocol.E_API_GET_SCAN_EIT_STATUS);
    }

    public int get_scan_eit_status() {
        return _status;
    }
}
