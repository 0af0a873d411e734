/*
 * Fetches combined device status in one request and exposes it whole and as its streaming and
 * recording parts. run builds the session query via make, sends the GET and parses the body with
 * getStatusAllParser. Success needs a clean parse and a header code of 0. Every other outcome
 * except a cancel returns Protocol.E_API_GET_SIGNAL_STATUS.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getStatusAllParser;
import com.obsavel.watchair.android.mobile.protocol.storage.RecordingStatus;
import com.obsavel.watchair.android.mobile.protocol.storage.StatusAll;
import com.obsavel.watchair.android.mobile.protocol.storage.StreamingStatus;

public class getStatusAll extends BaseCommand {
    /**
     * Sent as-is in mixed case, unlike the lowercase operation names of the other commands.
     */
    private String _op = "getStatusAll";
    private getStatusAllParser _parser = null;

    public getStatusAll(String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    public String make(String host_uri) {
        // For host_uri H and session "s1" this yields H + "/mml.do?cmd=getStatusAll&sessionid=s1".
        String queryUri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id();
        set_query_uri(queryUri);
        set_tag(RequestTag.REQUEST_TAG_GET_STATUS_ALL);

        return queryUri;
    }

    public int run(String hostUri) {
        String response;

        make(hostUri);

        response = request_get();

        if (response != null) {
            String body = get_body();
            if (body != null) {
                if (body.equals("Canceled")) {
                    return (Protocol.E_API_CANCELED);
                }
                _parser = new getStatusAllParser(body);

                // The error code is recorded after any successful parse, whether the header code
                // is zero or not.
                if (_parser.parse() == 0) {
                    int resultCode = _parser.get_hdr_result_code();
                    set_error_code(resultCode);
                    if (resultCode == 0) {
                        // successful
                        return (0);
                    }
                }
            }
        }
        return Protocol.E_API_GET_SIGNAL_STATUS;
    }

    /**
     * All three getters read the same parser, so they describe one response; they throw
     * NullPointerException if run has not yet created it.
     */
    public StatusAll getStatusAll() {
        return (_parser.getStatusAll());
    }

    public StreamingStatus getStreamingStatus() {
        return (_parser.getStreamingStatus());
    }

    public RecordingStatus getRecordingStatus() {
        return (_parser.getRecordingStatus());
    }
}
