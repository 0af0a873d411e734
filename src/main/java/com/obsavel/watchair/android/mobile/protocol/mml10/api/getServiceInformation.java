/*
 * Requests detailed information for one service, identified by a unique id, and exposes the parsed
 * ServiceInformation. The constructor keeps the session id in its own _session_id field instead of
 * passing it to set_session_id, and make reads that field when building the query. run sends the
 * GET and passes both the body and the unique id to getServiceInformationParser. It returns 0 only
 * for a clean parse with header code 0.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import android.util.Log;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getServiceInformationParser;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;

public class getServiceInformation extends BaseCommand {
    private String _op = "getserviceinformation";
    private String _unique_id = null;
    /**
     * Separate from the base class's session id; only this field reaches the query.
     */
    private String _session_id = null;
    private getServiceInformationParser _parser = null;

    public getServiceInformation (String session_id, String unique_id) {
        set_base_query_string("/mml.do?cmd=");
        _session_id = session_id;
        set_unique_id(unique_id);
    }

    public String make(String host_uri) {
        String query_uri = null;
        // For host_uri H, session "s1" and unique id "u7" this produces H +
        // "/mml.do?cmd=getserviceinformation&sessionid=s1&uniqueid=u7".
        query_uri = host_uri + get_base_query_string()
                + _op
                + "&" + "sessionid" + "=" + _session_id
                + "&" + "uniqueid" + "=" + get_unique_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_SERVICE_INFORMATION);

        // the query uri carries the session id, so only the unique id is logged
        Log.e("Debug_Log", "getServiceInformation uniqueid => " + get_unique_id());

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
                _parser = new getServiceInformationParser(body, get_unique_id());

                if (_parser.parse() == 0) {
                    int result_code = _parser.get_hdr_result_code();
                    // The header code becomes the error code after every successful parse,
                    // including the nonzero codes that lead to the failure return.
                    set_error_code(result_code);
                    if (result_code == 0) {
                        // successful
                        return(0);
                    }
                }
            }
        }

        return Protocol.E_API_GET_SERVICE_INFORMATION;
    }

    /**
     * Reads from _parser without a null check, so run must have reached parsing first.
     */
    public ServiceInformation get_service_info() {
        return(_parser.get_service_info());
    }

    public String get_unique_id() {
        return _unique_id;
    }

    /**
     * Changing the unique id after construction affects both the next query and the id handed to
     * the parser.
     */
    public void set_unique_id(String unique_id) {
        _unique_id = unique_id;
    }
}
