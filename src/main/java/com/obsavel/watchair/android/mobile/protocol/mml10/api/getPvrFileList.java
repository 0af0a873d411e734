/*
 * Fetches the PVR recording list, saves a copy of the raw response to external storage and parses
 * it. run builds the query via make, sends the GET, and writes the body to pvrFileList.txt when
 * that file does not yet exist. It then parses the body with getPvrListParser. A successful parse
 * alone returns 0: no header result code is checked and the error code is not set.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getPvrListParser;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRFiles;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;

public class getPvrFileList extends BaseCommand {
    private String _op = "getpvrfilelist";
    private getPvrListParser _parser = null;

    public getPvrFileList(String session_id){
        set_base_query_string("/mml.do?cmd=");
        set_session_id(session_id);
    }

    private String make(String host_uri){
        String query_uri = null;
        // For host_uri H and session "s1" this yields H +
        // "/mml.do?cmd=getpvrfilelist&sessionid=s1".
        query_uri = host_uri + get_base_query_string()
                + _op + "&" + "sessionid" + "=" +get_session_id();
        set_query_uri(query_uri);
        set_tag(RequestTag.REQUEST_TAG_GET_PVR_FILE_LIST);

        return query_uri;
    }

    public int run(String host_uri){
        String response;
        make(host_uri);
        response = request_get();
        if (response != null){
            String body = get_body();
            // The file is written only when absent, with the append flag false, so it keeps the
            // first body saved; this write happens before the cancel check.
            if(!LibFileIO.isFileExist(LibFileIO.EXT_STORAGE_PATH + "pvrFileList.txt"))
                LibFileIO.write(LibFileIO.EXT_STORAGE_PATH +
                        "pvrFileList.txt", body, false);
            if(body != null){
                if(body.equals("Canceled") == true){
                    return(Protocol.E_API_CANCELED);
                }
                _parser = new getPvrListParser(body);
                if(_parser.parse() == 0){
                    // successful
                    return(0);
                }
            }
        }
        return(Protocol.E_API_GET_PVRFILE_LIST);
    }

    /**
     * Both accessors return null or 0 until run has created a parser.
     */
    public PVRFiles get_pvrFiles(){
        return _parser != null ? _parser.get_pvrFiles() : null;
    }

    public int get_number_of_pvrfiles(){
        return _parser != null ? _parser.get_number_of_pvrfiles() : 0;
    }
}
