package com.obsavel.watchair.android.mobile.connectivity.bonjour.manager;

import android.content.Context;
import android.os.Build;

import com.github.druk.rxdnssd.RxDnssd;
import com.github.druk.rxdnssd.RxDnssdBindable;
import com.github.druk.rxdnssd.RxDnssdCommon;
import com.github.druk.rxdnssd.RxDnssdEmbedded;
import com.obsavel.watchair.android.mobile.utils.LibDebug;

public class BonjourManager {
    private static final String DNSSD = "dnssd";
    private static final String ARCH = "arch";
    private static final String DEVICE = "device";
    private static final String TAG = "BonjourManager";

    private Context mContext;

    private static BonjourManager sInstance = null;

    private RxDnssd mRxDnssd = null;
    private RegistrationManager mRegistrationManager = null;
    private RegTypeManager mRegTypeManager = null;

    public BonjourManager(Context context) {
        mContext = context;

        mRxDnssd = createDnssd();
        mRegistrationManager = new RegistrationManager();
        mRegTypeManager = new RegTypeManager(mContext);
    }

    /**
     * Synchronized so concurrent first calls build only one instance. Only the application context
     * is kept, so the singleton never holds an Activity; the context passed on later calls is
     * ignored.
     */
    synchronized public static BonjourManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BonjourManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Builds a new RxDnssd on every call and replaces the one made in the constructor, so two
     * callers never share an instance.
     */
    public RxDnssd getRxDnssd() {
        mRxDnssd = createDnssd();
        return mRxDnssd;
    }

    /**
     * Also replaces the stored RegTypeManager on every call; earlier callers keep their own
     * instance.
     */
    public RegTypeManager getRegTypeManager() {
        mRegTypeManager = new RegTypeManager(mContext);
        return mRegTypeManager;
    }

    public RegistrationManager getRegistrationManager() {
        return mRegistrationManager;
    }

    /**
     * Picks the embedded daemon below API 16 or on Samsung builds whose release string contains
     * "4.4.2". Every other device binds to the system daemon through the stored context.
     */
    public RxDnssd createDnssd() {
        RxDnssdCommon dnssd;
        if (Build.VERSION.SDK_INT < 16) {
            LibDebug.e(TAG, "Using embedded version of dns sd because of API < 16");
            dnssd = new RxDnssdEmbedded();
        } else if (Build.VERSION.RELEASE.contains("4.4.2") && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            LibDebug.e(TAG, "Using embedded version of dns sd because of Samsung 4.4.2");
            dnssd = new RxDnssdEmbedded();
        } else {
            LibDebug.e(TAG, "Using systems dns sd daemon");
            dnssd = new RxDnssdBindable(mContext);
        }
        return dnssd;
    }
}
