// Stand-in for rxdnssd's RxDnssdBindable (Android's system mDNS daemon); works as RxDnssdCommon.
package com.github.druk.rxdnssd;

import android.content.Context;

public class RxDnssdBindable extends RxDnssdCommon {
    public RxDnssdBindable(Context context) {
    }
}
