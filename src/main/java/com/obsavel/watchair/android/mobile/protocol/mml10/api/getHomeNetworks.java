/*
 * Asks the device for its home networks and gives access to the parsed NetworkList. run builds the
 * URI and tag through make, performs the GET and parses the body with getHomeNetworksParser. The
 * result is 0 only when parsing succeeds and the header code is 0. Every other non-cancel outcome
 * returns E_API_GET_REACHABLE_NETWORKS.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getHomeNetworksParser;
import com.obsavel.watchair.android.mobile.protocol.storage.Network;
import com.obsavel.watchair.android.mobile.protocol.storage.NetworkList;

public class getHomeNetworks extends BaseCommand {
    private final static String TAG = "getHomeNetworks";
    private String _op = "gethomenetworks";
    private getHomeNetworksParser _parser = null;

    public getHomeNetworks(String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    private String make(String host_uri) {
        String query_uri = null;

        // For host_uri H and session "s1" this yields H +
        // "/mml.do?cmd=gethomenetworks&sessionid=s1".
        query_uri = host_uri + get_base_query_string() + _op + "&"
                + "sessionid" + "=" + get_session_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_HOME_NETWORKS);
        return query_uri;
    }

    public int run(String host_uri) {
        String response;
        int result_code;

        make(host_uri);

        response = request_get();
        if (response != null) {
            String body = get_body();
            if (body != null) {
                // A "Canceled" body returns E_API_CANCELED before parsing, leaving any earlier
                // parser untouched.
                if (body.equals("Canceled") == true) {
                    return Protocol.E_API_CANCELED;
                }
                _parser = new getHomeNetworksParser(body);

                if (_parser.parse() == 0) {
                    result_code = _parser.get_hdr_result_code();
                    // The header code is recorded as the command's error code whenever parsing
                    // succeeds, whether it is zero or not.
                    set_error_code(result_code);
                    if (result_code == 0)
                        return(0); // successful
                }
            }
        }
        return Protocol.E_API_GET_REACHABLE_NETWORKS;
    }

    /**
     * All three accessors read straight from _parser and need a run that reached the parsing step;
     * before that they throw NullPointerException.
     */
    public NetworkList get_network_list() {
        return(_parser.get_network_list());
    }

    public Network get_network(int index) {
        return(_parser.get_network(index));
    }

    public int get_number_of_networks() {
        return(_parser.get_number_of_networks());
    }
}
