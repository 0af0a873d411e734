/*
 * Queries the device for tuner signal status and exposes the parsed SignalStatus. run builds the
 * session query via make, sends the GET and parses the body with getSignalStatusParser. It returns
 * 0 only for a clean parse with header code 0. The tuner id, frequency and bandwidth are kept on
 * the object with accessors, but make builds the query from the session id alone.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getSignalStatusParser;
import com.obsavel.watchair.android.mobile.protocol.storage.SignalStatus;

public class getSignalStatus extends BaseCommand {
    private String _op = "getsignalstatus";
    /**
     * The tuner id defaults to "0"; frequency and bandwidth default to empty strings.
     */
    private String _tuner_id = "0";
    private String _frequency = "";
    private String _bandwidth = "";
    private getSignalStatusParser _parser = null;

    public getSignalStatus (String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    public String make(String host_uri) {
        String query_uri = null;
        // For host_uri H and session "s1" this yields H +
        // "/mml.do?cmd=getsignalstatus&sessionid=s1".
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_SIGNAL_STATUS);

        return(query_uri);
    }

    public int run(String host_uri) {
        String response;

        make(host_uri);

        response = request_get();

        if (response != null) {
            // we got a response not empty
            String body = get_body();
            if (body != null) {
                // A literal "Canceled" body returns E_API_CANCELED before any parse.
                if (body.equals("Canceled") == true) {
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getSignalStatusParser(body);

                if (_parser.parse() == 0) {
                    // The header code is saved as the error code after any successful parse,
                    // including nonzero codes that lead to the failure return.
                    int result_code = _parser.get_hdr_result_code();
                    set_error_code(result_code);
                    if (result_code == 0) {
                        // successful
                        return(0);
                    }
                }
            }
        }
        return Protocol.E_API_GET_SIGNAL_STATUS;
    }

    /**
     * Reads _parser directly; calling it before run has parsed a body throws NullPointerException.
     */
    public SignalStatus get_signal_status() {
        return (_parser.get_signal_status());
    }

    public String get_tuner_id() {
        return _tuner_id;
    }

    public void set_tuner_id(String tuner_id) {
        _tuner_id = tuner_id;
    }

    public String get_frequency() {
        return _frequency;
    }

    public void set_frequency(String frequency) {
        _frequency = frequency;
    }

    public String get_bandwidth() {
        return _bandwidth;
    }

    public void set_bandwidth(String bandwidth) {
        _bandwidth = bandwidth;
    }
}
