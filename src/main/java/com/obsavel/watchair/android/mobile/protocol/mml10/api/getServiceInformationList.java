/*
 * Fetches information for all services in one request and exposes them as a list. run builds the
 * session query via make, sends the GET and parses the body with getServiceInformationListParser.
 * Success requires a clean parse and a header code of 0. Failures return
 * E_API_GET_SERVICE_INFORMATION, the same code getServiceInformation uses, so the two cannot be
 * told apart by code alone.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getServiceInformationListParser;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;

import java.util.List;

public class getServiceInformationList extends BaseCommand {
    private String _op = "getserviceinformationlist";
    private String _unique_id = null;
    private getServiceInformationListParser _parser = null;

    public getServiceInformationList (String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    public String make(String host_uri) {
        String query_uri = null;
        // For host_uri H and session "s1" this yields H +
        // "/mml.do?cmd=getserviceinformationlist&sessionid=s1".
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_SERVICE_INFORMATION_LIST);

        return(query_uri);
    }

    public int run(String host_uri) {
        String response;

        make(host_uri);

        response = request_get();
        if (response != null) {
            String body = get_body();
            if (body != null) {
                // A "Canceled" body returns E_API_CANCELED before any parser is built.
                if (body.equals("Canceled") == true) {
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getServiceInformationListParser(body);

                // set_error_code runs on every successful parse, so the stored code reflects the
                // header even when it is nonzero.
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

        return Protocol.E_API_GET_SERVICE_INFORMATION;
    }

    /**
     * Both accessors read from _parser directly and throw NullPointerException if called before
     * run has created it.
     */
    public int get_number_of_service_info_list() {
        return _parser.get_num_of_service_info_list();
    }

    public List<ServiceInformation> get_service_info_list() {
        return _parser.get_service_info_list();
    }
}
