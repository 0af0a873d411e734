package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;

/**
 * Relies on BaseWorkerThread for _mgr, _errorCode, waitConnect and reconnectIfNeed.
 */
public class GetDeviceInfoWorkerThread extends BaseWorkerThread {

    static final String LOG_TAG = "GetDeviceInfoWorkerThread";

    Listener _listener = null;

    public static final int E_SUCCESS = 0;
    public static final int E_FAILED  = 1;

    DeviceInfo _deviceInfo = null;
    
    public interface Listener {
        public void onGetDeviceInfoFound(int result, Object deviceInfo);
    }

    public GetDeviceInfoWorkerThread(Listener listener) {
        _listener = listener;
    }
    
    public void run() {

        Protocol api = _mgr.createProtocol();

        waitConnect(api);

        _mgr.post(Protocol.EVT_ON_GET_DEVICE_INFO_STARTED, 0, 0);                

        int res = api.getDeviceInfo(_mgr.get_session_id());
        
        _errorCode = api.get_error_code();
        
        // A failed request, including a failed retry, is reported to the listener as E_FAILED.
        if (res != 0) {

            // 102: invalid session, reconnect and retry once
            if (_errorCode == Protocol.E_INVALID_SESSION) {
                reconnectIfNeed(api);
                res = api.getDeviceInfo(_mgr.get_session_id());
                _errorCode = api.get_error_code();
            }
            if (res != 0) {
                // Any other error, or a failed retry, calls the listener and posts 5212.
                _mgr.post_error(Protocol.E_API_GET_DEVICE_INFO, res);
                if (_listener != null)
                    _listener.onGetDeviceInfoFound(E_FAILED, null);
                _mgr.post(Protocol.EVT_ON_GET_DEVICE_INFO_FINISHED, 0, null);
                return;
            }
        }
        
        DeviceInfo device_info = api.get_device_info();
        // A successful request gives E_SUCCESS; a null result sends no
        // callback.
        if (device_info != null) {
            if (_listener != null)
                _listener.onGetDeviceInfoFound(E_SUCCESS, device_info);
        }

        _mgr.post(Protocol.EVT_ON_GET_DEVICE_INFO_FINISHED, 0, null);
    }

    
}
