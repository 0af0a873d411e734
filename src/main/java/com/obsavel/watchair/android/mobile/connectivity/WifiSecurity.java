package com.obsavel.watchair.android.mobile.connectivity;

import com.obsavel.watchair.android.mobile.protocol.storage.Network;

/**
 * Security of a home network, from the capability label getHomeNetworksParser makes ("WEP",
 * "WPA/WPA2 PSK", "WPS", "EAP", "Open"). Order matters to NetworkListComparator.
 */
public enum WifiSecurity {
    NONE, WEP, PSK, EAP;

    public static WifiSecurity getSecurity(Network network) {
        String cap = network.get_capabilities();
        if (cap == null) {
            return NONE;
        }
        if (cap.contains("WEP")) {
            return WEP;
        }
        if (cap.contains("PSK")) {
            return PSK;
        }
        if (cap.contains("EAP")) {
            return EAP;
        }
        return NONE;
    }
}
