package com.obsavel.watchair.android.mobile.connectivity.bonjour.manager;

import com.github.druk.rxdnssd.BonjourService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the services this app registered over DNS-SD. The app registers none, so the list stays
 * empty.
 */
public class RegistrationManager {
    private final List<BonjourService> mRegisteredServices = new ArrayList<BonjourService>();

    public List<BonjourService> getRegisteredServices() {
        return new ArrayList<BonjourService>(mRegisteredServices);
    }
}
