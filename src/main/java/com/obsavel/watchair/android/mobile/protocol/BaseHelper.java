/*
 * Base class for device protocol helpers. It holds connection details, service and EIT lists and
 * three status flags, and offers do-nothing hooks for scanning, service lists, streaming, event
 * lists and recording that subclasses override. The flags change only through onEvent, which maps
 * Protocol event codes to the private on_* setters, so isConnected, isScanning and isStreaming
 * reflect the last events delivered there. getHostAddr builds the device's base URL from shared
 * preferences and ApplicationHelper. deinitialize clears and nulls the lists and connection
 * fields, and nothing here creates them again, so the lists exist only between construction and
 * deinitialize.
 */
package com.obsavel.watchair.android.mobile.protocol;

import android.content.Context;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.EITService;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BaseHelper {

    public static String DEFAULT_LOCATION = "Location1";

    static final String TAG = "BaseHelper";

    protected Context _context = null;
    protected OnEventListener mOnEventListener = null;
    protected String _host_ip = null;
    protected ArrayList<ServiceInformation> _service_informations = null;
    protected ArrayList<EITService> _eit_services = null;
    protected String _userPrams = null;
    /**
     * This initial value is overwritten in the constructor with ApplicationHelper's device ID.
     */
    protected String _client_id = "_android_tv_atsc_input_";
    protected String _session_id = "watchair";
    protected boolean _is_connected = false;
    protected boolean _is_scanning = false;
    protected boolean _is_streaming = false;
    /**
     * DEBUG is private and false, so the LOGD calls guarded by it in the hooks below are skipped.
     * Only getEventListStop_t logs without checking it.
     */
    private boolean DEBUG = false;

    public BaseHelper(OnEventListener listener) {
        _service_informations = new ArrayList<ServiceInformation>();
        _service_informations.clear();
        _eit_services = new ArrayList<EITService>();
        _eit_services.clear();

        // The constructor needs ApplicationHelper.getInstance() to be ready, since it reads the
        // device ID from it.
        _client_id = ApplicationHelper.getInstance().getDeviceID();

        mOnEventListener = listener;
    }

    public List<ServiceInformation> getServiceInformationList() {
        return _service_informations;
    }


    public String getHostAddr() {
        String url;

        if (MyPref.getInstance(ApplicationHelper.getInstance().getContext()).getBoolean("tvoverip", false) && !ApplicationHelper.getInstance().getNeoIp().equals(ApplicationHelper.DEFALUT_NEO_IP))
            url = "http://"
                    + MyPref.getInstance(ApplicationHelper.getInstance().getContext()).getString("publicip", ApplicationHelper.getInstance().getNeoIp()) + ":" + MyPref.getInstance(ApplicationHelper.getInstance().getContext()).getString("ctrlport", "");
        else
            url = "http://" + ApplicationHelper.getInstance().getNeoIp();
        LibDebug.e(TAG, "getHostAddr ======> " + url);
        return url;
    }

    public String getClientId() {
        return _client_id;
    }

    public void setClientId(String client_id) {
        _client_id = client_id;
    }

    public String getSessionId() {
        return _session_id;
    }

    public void setSessionId(String session_id) {
        _session_id = session_id;
    }

    public boolean isConnected() {
        return _is_connected;
    }

    public boolean isScanning() {
        return _is_scanning;
    }

    public boolean isStreaming() {
        return _is_streaming;
    }

    /**
     * The event payload is ignored; only the flag is set.
     */
    private void on_connected(Object obj) {
        _is_connected = true;
    }

    private void on_disconnected() {
        _is_connected = false;
    }

    private void on_scan_started() {
        _is_scanning = true;
    }

    private void on_scan_finished () {
        _is_scanning = false;
    }

    private void on_streaming_started() {
        _is_streaming = true;
    }

    private void on_streaming_finished() {
        _is_streaming = false;
    }

    //
    // expanded public method, 외부에서 내부 프로세스를 변경할때 하위 클래스에서 상속 구현하여 사용..
    //


    /*
     * initialize
     */
    public void initialize() {
        if (DEBUG) Utils.LOGD(TAG, "initialize");
    }

    /*
     * deinitialize
     */
    public void deinitialize() {
        if (DEBUG) Utils.LOGD(TAG, "deinitialize");

        // Afterwards getServiceInformationList returns null, while the status flags, client id and
        // session id keep their values.
        _userPrams = null;

        _host_ip = null;

        if (_service_informations != null)
            _service_informations.clear();

        _service_informations = null;

        if (_eit_services != null)
            _eit_services.clear();

        _eit_services = null;

        _context = null;
    }


    /*
     * Scanning Thread Create
     */
    public void scanThreadCreate() {
        if (DEBUG) Utils.LOGD(TAG, "scanThreadCreate");
    }

    /*
     * 스캔 쓰레드를 종료합니다.
     */
    public void scanThreadDestroy() {
        if (DEBUG) Utils.LOGD(TAG, "scanThreadDestroy");
    }


    /*
     * 스캐닝을 시작합니다.
     */
    public void scanStart() {
        if (DEBUG) Utils.LOGD(TAG, "scanStart");
    }

    /*
     * 스캐닝을 멈춥니다.
     */
    public int scanStop() {
        // The base version does nothing and returns 0; scanAbort below behaves the same way.
        if (DEBUG) Utils.LOGD(TAG, "scanStop");
        return 0;
    }

    /*
     * 스캐닝을 멈춥니다. (async)
     */
    public void scanStop_t() {
        if (DEBUG) Utils.LOGD(TAG, "scanStop_t");
    }

    /*
     * 스캐닝작업을 취소합니다.
     */
    public int scanAbort() {
        if (DEBUG) Utils.LOGD(TAG, "scanAbort");
        return 0;
    }

    /*
     * 스캐닝작업을 취소합니다. (async)
     */
    public void scanAbort_t() {
        if (DEBUG) Utils.LOGD(TAG, "scanAbort_t");
    }

    /*
     * 스캔된 전체리스트의 대한 서비스 인포메이션 리스트를 요청합니다.
     */
    public void getServiceListStart() {
        if (DEBUG) Utils.LOGD(TAG, "getServiceListStart");
    }

    /*
     * getServiceListStart 작업에 대해 취소합니다.
     */
    public void getServiceListStop() {
        if (DEBUG) Utils.LOGD(TAG, "getServiceListStop");
    }

    /*
     * getServiceListStart 작업결과로 부터 개별 서비스 인포메이션 정보를 요청합니다. (ServiceInformation)
     */
    public void getServiceInformationListStart() {
        if (DEBUG) Utils.LOGD(TAG, "getServiceInformationListStart");
    }

    /*
     * getServiceInformationListStart 작업에 대해 취소합니다.
     */
    public void getServiceInformationListStop() {
        if (DEBUG) Utils.LOGD(TAG, "getServiceInformationListStop");
    }

    /*
     * 스트리밍 작업을 시작합니다.
     */
    public void streamingStart(String unique_id) {
        // The base version ignores unique_id.
        if (DEBUG) Utils.LOGD(TAG, "streamingStart");
    }

    /*
     * 스트리밍 작업을 멈춥니다.
     */
    public void streamingStop() {
        if (DEBUG) Utils.LOGD(TAG, "streamingStop");
    }

    /*
     * 스트리밍 작업을 멈춥니다. (async)
     */
    public void streamingStop_t() {
        if (DEBUG) Utils.LOGD(TAG, "streamingStop_t");
    }

    /*
     * 이벤트 서비스 작업을 시작합니다.
     */
    public void getEventListStart() {
        if (DEBUG) Utils.LOGD(TAG, "getEventListStart");
    }

    /*
     * 이벤트 서비스 작업을 멈춥니다.
     */
    public void getEventListStop() {
        if (DEBUG) Utils.LOGD(TAG, "getEventListStop");
    }

    /*
     * 레코딩 작업을 시작합니다.
     */
    public void startRecordingStart() {
        if (DEBUG) Utils.LOGD(TAG, "startRecordingStart");
    }

    public void startRecordingStart_t() {
        if (DEBUG) Utils.LOGD(TAG, "startRecordingStart_t");
    }

    /*
     * 레코딩 작업을 멈춥니다.
     */
    public void stopRecordingStart() {
        if (DEBUG) Utils.LOGD(TAG, "stopRecordingStart");
    }

    public void stopRecordingStart_t() {
        if (DEBUG) Utils.LOGD(TAG, "stopRecordingStart_t");
    }

    /*
     * 이벤트 서비스 작업을 멈춥니다. (async)
     */
    public void getEventListStop_t() {
        // Logs on every call, with no DEBUG check.
        Utils.LOGD(TAG, "getEventListStop_t");
    }

    /*
     * 이벤트 리스너 정의
     */
    public interface OnEventListener {
        /**
         * Receives the helper itself plus the event code and its two int arguments and object.
         * This class stores the listener but never calls it, so delivery is up to subclasses.
         */
        public void onEvent(BaseHelper baseHelper, int what, int arg1, int arg2, Object obj);
    }

    /*
     * 이벤트 리스너 설정 메소드
     * 비동기 이벤트를 받고 싶다면 아래 함수로 등록해 주세요...
     */
    public void setOnEventListener(OnEventListener listener) {
        // Replaces the listener given to the constructor; null is accepted and stored.
        mOnEventListener = listener;
    }

    // 서비스 클래스로 부터 (자신) 발생 시킨 이벤트를 받아서 처리 하는 인터페이스 함수
    public void onEvent(int what, int arg1, int arg2, Object obj) {
        if (DEBUG) Utils.LOGD(TAG, "onEvent[" + what + "]");
        // Codes not listed here are ignored, and events are not checked for order. For example,
        // SCAN_FINISHED with no earlier SCAN_STARTED simply leaves _is_scanning false.
        switch (what) {
            case Protocol.EVT_ON_CONNECTED: // connect ok
                on_connected(obj);
                break;
            case Protocol.EVT_ON_DISCONNECTED: // disconnect ok
                on_disconnected();
                break;
            case Protocol.EVT_ON_SCAN_STARTED: // scan start ok
                on_scan_started();
                break;
            case Protocol.EVT_ON_SCAN_FINISHED: // scan stop ok
                on_scan_finished();
                break;
            case Protocol.EVT_ON_STREAMING_STARTED: // stream start ok
                on_streaming_started();
                break;
            case Protocol.EVT_ON_STREAMING_FINISHED: // stream stop ok
                on_streaming_finished();
                break;

        }
    }

    /**
     * Both post methods are empty in the base; a subclass overrides them to report errors and
     * results.
     */
    public void post_error(int id, int arg1) {

    }

    public void post(int id, int arg1, Object obj) {

    }

    /**
     * Returns the value last passed to setUserParams, or null after deinitialize.
     */
    public String getUserParams() {
        return _userPrams;
    }

    public void setUserParams(String userParams) {
        _userPrams = userParams;
    }
}
