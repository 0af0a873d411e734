/*
 * Fetches device information from the MML endpoint with a session-scoped GET and caches the parsed
 * DeviceInfo. run calls make to build the URI and tag, sends the request and parses the body with
 * getDeviceInfoParser. Only when the header result code is 0 does it copy the parsed object into
 * _deviceInfo. get_device_info reads this cached field rather than the parser, so it returns null
 * until a successful run and keeps the last successful value after later failures.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getDeviceInfoParser;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;

public class getDeviceInfo extends BaseCommand {
    private String _op = "getdeviceinfo";
    private getDeviceInfoParser _parser = null;
    private DeviceInfo _deviceInfo = null;

    public getDeviceInfo(String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    private String make(String host_uri) {
        String query_uri = null;
        // For host_uri H and session "s1" this produces H +
        // "/mml.do?cmd=getdeviceinfo&sessionid=s1".
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id();
            set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_DEVICE_INFO);
        return query_uri;
    }

    public int run(String host_uri) {
        String response;
        make(host_uri);
        response = request_get();
        if (response != null) {
            String body = get_body();
            if (body != null) {
                // A "Canceled" body returns E_API_CANCELED without touching _deviceInfo.
                if (body.equals("Canceled") == true) {
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getDeviceInfoParser(body);
                if (_parser.parse() == 0) {
                    int result_code = _parser.get_hdr_result_code();
                    // The header code is saved even when nonzero, but only the zero path updates
                    // the cached device info.
                    set_error_code(result_code);
                    if (result_code == 0) {
                        set_device_info(_parser.get_device_info());
                        return(0);
                    }
                }
            }
        }
        return(Protocol.E_API_GET_DEVICE_ID);
    }
    public DeviceInfo get_device_info(){
        return _deviceInfo;
    }
    public void set_device_info(DeviceInfo deviceInfo) {
        _deviceInfo = deviceInfo;
    }
}
