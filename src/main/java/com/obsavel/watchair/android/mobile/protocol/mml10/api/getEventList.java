/*
 * Retrieves the event list for the current session and exposes the parsed EventsInformation. run
 * builds the URI via make, issues the GET and parses the body with getEventListParser. Success
 * needs both a clean parse and a header result code of 0. make is public, so callers can also
 * build and record the URI without sending anything.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getEventListParser;
import com.obsavel.watchair.android.mobile.protocol.storage.EventsInformation;

public class getEventList extends BaseCommand {
    private String _op = "geteventlist";
    private getEventListParser _parser = null;

    public getEventList (String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    public String make(String host_uri) {
        String query_uri = null;
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_EVENT_LIST);

        return(query_uri);
    }

    public int run(String host_uri) {
        String response;

        make(host_uri);

        response = request_get();
        if (response != null) {
            String body = get_body();
            if (body != null) {
                // A "Canceled" body returns before a new parser is made, so the getters still see
                // any earlier response.
                if (body.equals("Canceled") == true) {
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getEventListParser(body);

                // set_error_code runs only after a successful parse, so a parse failure leaves the
                // earlier error code in place.
                if (_parser.parse() == 0) {
                    int result_code = _parser.get_hdr_result_code();
                    set_error_code(result_code);
                    if (result_code == 0) {
                        // successful
                        return 0;
                    }
                }
            }
        }

        return Protocol.E_API_GET_EVENT_LIST;
    }

    /**
     * Returns null until a parser exists; once one does, it reflects the latest parsed body even
     * if that body's result code was nonzero.
     */
    public EventsInformation get_events_information() {
        if (_parser != null) {
            return _parser.get_events_information();
        }
        return null;
    }

    /**
     * Counts entries through get_number_of_services on the events information, and gives 0 when
     * run has not yet created a parser.
     */
    public int get_number_of_events() {
        return _parser != null ? _parser.get_events_information().get_number_of_services() : 0;
    }
}
