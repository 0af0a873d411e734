/*
 * Polls the device for channel-scan progress and exposes the parsed fields. run builds the session
 * query via make, performs the GET and parses the body with getScanStatusParser. It returns 0 only
 * when both the parse and the header code succeed. The four getters all read from the same parser,
 * so their values come from one response.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getScanStatusParser;
import com.obsavel.watchair.android.mobile.protocol.storage.ScanStatus;

public class getScanStatus extends BaseCommand {
    private String _op = "getscanstatus";
    private getScanStatusParser _parser = null;

    public getScanStatus (String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    public String make(String host_uri) {
        String query_uri = null;
        // For host_uri H and session "s1" this yields H +
        // "/mml.do?cmd=getscanstatus&sessionid=s1".
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_SCAN_STATUS);

        return(query_uri);
    }

    public int run(String host_uri) {
        String response;

        make(host_uri);

        response = request_get();
        if (response != null) {
            String body = get_body();
            if (body != null) {
                // "Canceled" returns E_API_CANCELED before a new parser is built, so the getters
                // keep the previous response.
                if (body.equals("Canceled") == true) {
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getScanStatusParser(body);

                if (_parser.parse() == 0) {
                    int result_code = _parser.get_hdr_result_code();
                    set_error_code(result_code);
                    if (result_code == 0) {
                        // successful
                        return(0);
                    }
                }
            }
        }

        return Protocol.E_API_GET_SCAN_STATUS;
    }

    /**
     * These getters dereference _parser directly, so they throw NullPointerException if run has
     * not reached parsing. After a failed parse or a nonzero code they still read that response's
     * parser.
     */
    public ScanStatus get_scan_status() {
        return _parser.get_scan_status();
    }

    public int get_progress() {
        return _parser.get_progress();
    }

    public int get_current_frequency() {
        return _parser.get_current_frequency();
    }

    public int get_number_of_services_found() {
        return _parser.get_number_of_services_found();
    }
}
