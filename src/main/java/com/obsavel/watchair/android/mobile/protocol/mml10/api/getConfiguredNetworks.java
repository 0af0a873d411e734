/*
 * Requests the configured-network list from the MML endpoint and exposes the parsed result. The
 * constructor stores the base path and the session id. run builds the query through make, performs
 * a GET and hands the body to a getConfiguredNetworksParser. The three getters then read from that
 * parser, which stays null until a body has been parsed.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getConfiguredNetworksParser;
import com.obsavel.watchair.android.mobile.protocol.storage.Network;
import com.obsavel.watchair.android.mobile.protocol.storage.NetworkList;

public class getConfiguredNetworks extends BaseCommand {
    private String _op = "getconfigurednetworks";
    private getConfiguredNetworksParser _parser = null;

    public getConfiguredNetworks (String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    private String make(String host_uri) {
        String query_uri = null;
        // For host_uri H and session "s1" this yields H +
        // "/mml.do?cmd=getconfigurednetworks&sessionid=s1"; the URI and this command's request tag
        // are recorded before returning.
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_CONFIGURED_NETWORK);

        return query_uri;
    }

    public int run(String host_uri) {
        String response;

        make(host_uri);

        response = request_get();
        if (response != null) {
            String body = get_body();
            if (body != null) {
                // A literal "Canceled" body returns E_API_CANCELED before any parsing, leaving any
                // earlier parser in place.
                if (body.equals("Canceled") == true) {
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getConfiguredNetworksParser(body);

                // The error code is stored only when parsing succeeds; a nonzero header code falls
                // through to the generic failure, but _parser still holds that response.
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
        return Protocol.E_API_GET_NETWORK_LIST;
    }

    /**
     * These getters delegate to _parser with no null check, so calling them before a run that
     * reached parsing throws NullPointerException.
     */
    public NetworkList get_network_list() {
        return(_parser.get_network_list());
    }

    public Network get_network(int position) {
        return(_parser.get_network(position));
    }

    public int get_number_of_networks() {
        return(_parser.get_number_of_networks());
    }
}
