// Stand-in for rxdnssd's RxDnssd (RxJava 1 flavour): DNS-SD browse and resolve as Observables.
package com.github.druk.rxdnssd;

import rx.Observable;

public interface RxDnssd {
    Observable<BonjourService> browse(String regType, String domain);

    Observable.Transformer<BonjourService, BonjourService> resolve();

    Observable.Transformer<BonjourService, BonjourService> queryRecords();
}
