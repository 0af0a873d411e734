/*
 * Lists the media storage paths the device reports and lets callers look one up by root path. run
 * empties _devices, builds the query through make and issues the GET. When getMediaPathsParser
 * parses the body, run copies the parsed devices into _devices, and lookupPath then searches that
 * copy. Success depends only on the parse result: no header result code is read and set_error_code
 * is never called.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getMediaPathsParser;
import com.obsavel.watchair.android.mobile.protocol.storage.MediaDevice;

import java.util.ArrayList;
import java.util.List;

public class getMediaPaths extends BaseCommand {
    private String _op = "getmediapaths";
    private getMediaPathsParser _parser = null;
    /**
     * Owned list searched by lookupPath; it is created once in the constructor and refilled by
     * each run.
     */
    private List<MediaDevice> _devices = null;

    public getMediaPaths(String session_id) {
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);

        _devices = new ArrayList<MediaDevice>();
    }

    private String make(String host_uri) {
        String query_uri = null;
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" + get_session_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_MEDIA_PATHS);
        return query_uri;
    }

    public int run(String host_uri) {
        String response;

        // Clearing first means a cancelled or failed run leaves lookupPath finding nothing rather
        // than stale devices.
        _devices.clear();

        make(host_uri);

        response = request_get();
        if (response != null) {
            String body = get_body();
            if (body != null) {
                if (body.equals("Canceled") == true) {
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getMediaPathsParser(body);
                if (_parser.parse() == 0) {
                    _devices.clear();
                    _devices.addAll(_parser.getDevices());
                    return(0);
                }
            }
        }
        // Every failure other than a cancel returns 1720.
        return(1720);
    }
    /**
     * Returns the parser's own list rather than _devices, or null before any body has been parsed.
     */
    public List<MediaDevice> getDevices() {
        return _parser != null ? _parser.getDevices() : null;
    }

    /**
     * Matches case-insensitively against each device's path and returns the first hit, or null if
     * none matches. For example, "/MNT/USB" matches a device whose path is "/mnt/usb". rootPath
     * must be non-null whenever _devices has entries.
     */
    public MediaDevice lookupPath(String rootPath) {
        MediaDevice device = null;
        if (_devices !=null) {
            for (MediaDevice mediaDevice : _devices) {
                if (rootPath.equalsIgnoreCase(mediaDevice.get_path())) {
                    device = mediaDevice;
                    break;
                }
            }
        }
        return device;
    }
}
