/*
 * Polls the device for reachable networks on a background thread until interrupted, rebuilding
 * _networks each round. Each round creates a new Protocol, connects through the shared
 * ProtocolManager only when it reports no connection, requests the list, then sleeps
 * PERIODIC_MILI. An invalid-session reply goes through reconnectIfNeed and retries at once; other
 * failures are posted and reported to the listener as E_FAILED. The finished event is posted once
 * the loop ends, whether it ends on the interrupt flag or on InterruptedException during a sleep.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Network;
import com.obsavel.watchair.android.mobile.protocol.storage.NetworkList;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.util.ArrayList;

public class GetReachableNetworkWorkerThread extends Thread {

    static final String TAG = "GetReachableNetworkWorkerThread";
    /**
     * The wait between rounds, 10000 ms, after both a successful round and an ordinary failure.
     */
    static final int PERIODIC_MILI = 10000;
    static final boolean DEBUG = false;
    
    ProtocolManager _mgr = null;
    /**
     * Rebuilt each round from entries with a non-empty id. getAvailableNetworks returns this same
     * list, so it may be empty while a round is in progress.
     */
    ArrayList<Network> _networks = null;
    Listener _listener = null;

    /**
     * This class sends the listener only E_SUCCESS and E_FAILED.
     */
    public static final int E_SUCCESS   = 0;
    public static final int E_UNKNOWN   = -1;
    public static final int E_CONNECT   = -2;
    public static final int E_FAILED    = -3;

    /**
     * Holds the protocol error code from the last failed connect or reconnect.
     */
    private int _errorCode = 0;

    public interface Listener {
        public void onUpdatedGetReachableNetworks(int result);
    }
    
    public GetReachableNetworkWorkerThread(Listener listener) {
        _mgr = ApplicationHelper.getInstance().getProtocolMgr();
        _networks = new ArrayList<Network>();
        _listener = listener;
    }

    public ArrayList<Network> getAvailableNetworks() { 
        return _networks; 
    }

    /**
     * info is not passed on; only the result code reaches the listener.
     */
    public void notifyListener(int result, Object info) {
        if (_listener != null)
            _listener.onUpdatedGetReachableNetworks(result);           
    }

    /**
     * Connects only when the manager reports no connection. On failure it reports E_FAILED and
     * returns the non-zero code; on success, or when already connected, it returns 0.
     */
    private int waitConnect(Protocol api) {
        int res = 0;
        
        if (!_mgr.is_connected()) {
            res = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
            if (res != 0) {
                _errorCode = api.get_error_code();
                _mgr.post_error(Protocol.E_API_CONNECT, res);
                notifyListener(E_FAILED, null);
                return res;
            }
            _mgr.set_session_id(api.get_session_id());
            _mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
        } 
        return res;        
    }


    /**
     * With force set, it reconnects whatever the last error code was; without force, only after
     * error 102. It returns non-zero only when the new connect fails with a code other than 102,
     * after posting the error and reporting E_FAILED. A reconnect that fails with 102 returns 0.
     */
    private int reconnectIfNeed(Protocol api, boolean force) {
        int res = 0;
        int code = api.get_error_code();

        if (force || code != 0) {
            // 102: invalid session
            if (force || code == Protocol.E_INVALID_SESSION) {
                // A disconnected event is posted before every reconnect attempt, whether or not
                // the attempt succeeds.
                _mgr.post(Protocol.EVT_ON_DISCONNECTED, 0, null);
                res = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);

                if (res != 0) {
                    _errorCode = api.get_error_code();
                    if (_errorCode != Protocol.E_INVALID_SESSION) {
                        _mgr.post_error(Protocol.E_API_CONNECT, res);
                        notifyListener(E_FAILED, null);
                        return res;
                    }
                } else {
                    _mgr.set_session_id(api.get_session_id());
                    _mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
                }
            }
        }
        return 0;
    }

    public void run() {
        
        // 스레드 인터럽트 에러시...
        try {
            _networks.clear();
            _mgr.post(Protocol.EVT_ON_REACHABLE_NETWORKS_STARTED, 0, null);

            if (_mgr.is_connected())
                _mgr.post(Protocol.EVT_ON_DISCONNECTED, 0, null);

            while (!isInterrupted()) {
                _networks.clear();
                Protocol api = _mgr.createProtocol();
                
                // connect
                waitConnect(api);

                if (isInterrupted())
                    break; 
                
                // Here the request's return value itself, not get_error_code, is compared with
                // E_INVALID_SESSION.
                int res = api.getReachableNetworks(_mgr.get_session_id());
                // An invalid session reconnects and, when that succeeds, skips the sleep and starts
                // the next round at once with a new Protocol.
                if (res == Protocol.E_INVALID_SESSION) {
                    
                    Utils.LOGW(TAG, "Invalid Session, Retry Connect");
                    // A failed reconnect sleeps a full period before the next round, so a device
                    // that keeps refusing the connect is retried every 10000 ms.
                    if (reconnectIfNeed(api, true) != 0)
                        Thread.sleep(PERIODIC_MILI);
                    continue;
                }
                
                // On an ordinary failure, the updated event is posted with null instead of a list,
                // the listener gets E_FAILED, and the thread waits one period.
                if (res != 0) {

                    _mgr.post_error(Protocol.E_API_GET_REACHABLE_NETWORKS, res);
                    _mgr.post(Protocol.EVT_ON_REACHABLE_NETWORKS_UPDATED, 0, null);

                    if (_listener != null)
                        _listener.onUpdatedGetReachableNetworks(E_FAILED);

                    Thread.sleep(PERIODIC_MILI); //10초 
                    continue;
                }

                NetworkList networks = api.get_network_list();

                // An interrupt during the copy breaks only this loop. The round still posts its
                // update and reports E_SUCCESS, then the following sleep throws
                // InterruptedException because the flag is still set.
                for (int i = 0; i < networks.get_number_of_networks(); i++) {

                    // 중간에 종료될 수도 있다.
                    if (isInterrupted())
                        break;

                    Network network = networks.get_network(i);
                    // Entries with a null or empty id are dropped. Signal and status are stored as
                    // strings, so a signal level of 72 becomes "72".
                    if (network != null) {
                        String id = network.get_network_id();
                        int signal = network.get_signal_level();
                        String encryption = network.get_priority();
                        int status = network.get_connected();
                        String name = network.get_capabilities();
                        String address = network.get_capabilities();

                        //##################반드시 검사하자!!!
                        if (id != null && id.length() > 0)
                            _networks.add(new Network(id, Integer.toString(signal), encryption, Integer.toString(status), name, address));

                    }
                }

                // Posts the raw NetworkList from the protocol, not the filtered _networks, so the
                // two can differ in length.
                _mgr.post(Protocol.EVT_ON_REACHABLE_NETWORKS_UPDATED, 0, networks);

                if (_listener != null)
                    _listener.onUpdatedGetReachableNetworks(E_SUCCESS);

                Thread.sleep(PERIODIC_MILI);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached both after the loop exits on the flag and after InterruptedException, so the
        // finished event is posted on both paths.
        _mgr.post(Protocol.EVT_ON_REACHABLE_NETWORKS_FINISHED, 0, null);        
    }

}
