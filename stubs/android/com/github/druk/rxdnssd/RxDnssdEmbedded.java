// Stand-in for rxdnssd's RxDnssdEmbedded (the library's own mDNS daemon); works as RxDnssdCommon.
package com.github.druk.rxdnssd;

public class RxDnssdEmbedded extends RxDnssdCommon {
    public RxDnssdEmbedded() {
    }
}
