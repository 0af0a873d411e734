/*
 * Fetches the service list for a given location and exposes the parsed ServiceList and its
 * individual services. The constructor stores the session id and the location. run builds the
 * query via make, sends the GET and parses the body with getServiceListParser. It returns 0 only
 * when parsing succeeds and the header code is 0. make reads the location at call time, so calling
 * set_location before run changes which location is requested.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getServiceListParser;
import com.obsavel.watchair.android.mobile.protocol.storage.Service;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceList;

public class getServiceList extends BaseCommand {
    private String _op = "getservicelist";
    private String _location = null;
    private getServiceListParser _parser = null;

    public getServiceList (String session_id, String location) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
        set_location(location);
    }

    public String make(String host_uri) {
        String query_uri = null;
        // For host_uri H, session "s1" and location "L1" this yields H +
        // "/mml.do?cmd=getservicelist&sessionid=s1&location=L1". A null location is appended as
        // the text "null" by string concatenation.
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id() + "&" + "location" + "=" + get_location();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_SERVICE_LIST);

        return(query_uri);
    }

    public int run(String host_uri) {
        String response;

        make(host_uri);

        response = request_get();
        if (response != null) {
            String body = get_body();
            if (body != null) {
                // "Canceled" returns E_API_CANCELED before parsing, so the previous parser and its
                // list remain.
                if (body.equals("Canceled") == true) {
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getServiceListParser(body);

                if (_parser.parse() == 0) {
                    int result_code = _parser.get_hdr_result_code();
                    // The error code is recorded after any successful parse, zero or not.
                    set_error_code(result_code);
                    if (result_code == 0) {
                        // successful
                        return(0);
                    }
                }
            }
        }

        return Protocol.E_API_GET_SERVICE_LIST;
    }

    /**
     * These accessors read _parser without a null check, so they need a run that reached parsing.
     */
    public ServiceList get_service_list() {
        return(_parser.get_service_list());
    }

    public String get_location() {
        return _location;
    }

    public void set_location(String location) {
        _location = location;
    }

    public Service get_service(int position) {
        return(_parser.get_service(position));
    }

    public int get_number_of_services() {
        return(_parser.get_number_of_services());
    }
}
