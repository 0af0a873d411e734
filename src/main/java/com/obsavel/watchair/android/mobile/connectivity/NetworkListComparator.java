package com.obsavel.watchair.android.mobile.connectivity;

import com.obsavel.watchair.android.mobile.protocol.storage.Network;

import java.util.Comparator;

/**
 * Order: the connected SSID with matching security first, then stronger signal, then SSID
 * alphabetically, then WifiSecurity enum order. Nulls sort last.
 */
public class NetworkListComparator implements Comparator<Network> {
    private final String mConnectedSSID;
    private final WifiSecurity mConnectedSecurity;

    public NetworkListComparator(String connectedSSID, WifiSecurity connectedSecurity) {
        mConnectedSSID = connectedSSID;
        mConnectedSecurity = connectedSecurity;
    }

    /**
     * With no connected network, only signal, SSID and security decide the order.
     */
    public NetworkListComparator() {
        mConnectedSSID = null;
        mConnectedSecurity = WifiSecurity.NONE;
    }

    @Override
    public int compare(Network result1, Network result2) {
        int result;

        // - If NULL, make it greater than.
        if (result1 == null) {
            result = (result2 == null) ? 0 : 1;

        } else if (result2 == null) {
            result = -1;

        } else {
            WifiSecurity security1 = WifiSecurity.getSecurity(result1);
            WifiSecurity security2 = WifiSecurity.getSecurity(result2);

            // If we have a connected network SSID to prioritize
            if (mConnectedSSID != null) {

                // - If match, it goes first.
                if (result1.get_network_id().equals(mConnectedSSID) && security1.equals(mConnectedSecurity)
                        && !(result2.get_network_id().equals(mConnectedSSID) && security2.equals(mConnectedSecurity))) {
                    return -1;
                }

                // - If the other one matches, it goes first.
                if (result2.get_network_id().equals(mConnectedSSID) && security2.equals(mConnectedSecurity)
                        && !(result1.get_network_id().equals(mConnectedSSID) && security1.equals(mConnectedSecurity))) {
                    return 1;
                }
            }

            // - Compare the signal strength
            result = result2.get_signal_level() - result1.get_signal_level();
            if (result == 0) {

                // - Strengths are the same, use SSID
                if (result1.get_network_id().equals(result2.get_network_id())) {

                    // - SSID and signal strengths are the same. Use securities
                    result = security1.compareTo(security2);

                } else {

                    result = result1.get_network_id().compareTo(result2.get_network_id());
                }
            }
        }
        return result;
    }
}
