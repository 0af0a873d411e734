// Stand-in for rxdnssd's RxDnssdCommon. Browse and resolve hand on to JmDNS, bound to
// bindAddress (loopback unless a test sets another); one JmDNS is shared by all instances.
// Browsing "_services._dns-sd._udp" lists service types as name "_x", regType "_tcp.local.",
// domain "."; other browses give regType "_x._tcp." and domain "local.".
package com.github.druk.rxdnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

import rx.Emitter;
import rx.Observable;
import rx.schedulers.Schedulers;

public abstract class RxDnssdCommon implements RxDnssd {
    public static String bindAddress = "127.0.0.1";

    private static final String SERVICES_TYPE = "_services._dns-sd._udp";
    private static final long RESOLVE_TIMEOUT_MS = 3000;

    private static JmDNS sJmDNS;
    private static String sJmDNSAddress;

    static synchronized JmDNS jmdns() throws IOException {
        if (sJmDNS == null || !bindAddress.equals(sJmDNSAddress)) {
            if (sJmDNS != null) {
                sJmDNS.close();
            }
            // With the default loopback bindAddress, only services announced on that interface are
            // found, whereas rxdnssd browses the device's networks through an mDNS daemon.
            sJmDNS = JmDNS.create(InetAddress.getByName(bindAddress));
            sJmDNSAddress = bindAddress;
        }
        return sJmDNS;
    }

    private static String withDot(String name) {
        return name.endsWith(".") ? name : name + ".";
    }

    @Override
    public Observable<BonjourService> browse(String regType, String domain) {
        final String type = withDot(regType);
        final String dom = withDot(domain);
        final boolean listTypes = type.equals(SERVICES_TYPE + ".");
        return Observable.create(emitter -> {
            try {
                final JmDNS jmdns = jmdns();
                if (listTypes) {
                    ServiceTypeListener listener = new ServiceTypeListener() {
                        @Override
                        public void serviceTypeAdded(ServiceEvent event) {
                            String name = event.getType();
                            int dot = name.indexOf('.');
                            emitter.onNext(new BonjourService.Builder(0, 0, name.substring(0, dot), name.substring(dot + 1), ".").build());
                        }

                        @Override
                        public void subTypeForServiceTypeAdded(ServiceEvent event) {
                        }
                    };
                    emitter.setCancellation(() -> jmdns.removeServiceTypeListener(listener));
                    jmdns.addServiceTypeListener(listener);
                } else {
                    ServiceListener listener = new ServiceListener() {
                        @Override
                        public void serviceAdded(ServiceEvent event) {
                            // ifIndex is always 0 here, while rxdnssd reports the interface the
                            // daemon saw the service on, so sightings on several interfaces become
                            // one equal service here.
                            emitter.onNext(new BonjourService.Builder(0, 0, event.getName(), type, dom).build());
                        }

                        @Override
                        public void serviceRemoved(ServiceEvent event) {
                            emitter.onNext(new BonjourService.Builder(BonjourService.LOST, 0, event.getName(), type, dom).build());
                        }

                        @Override
                        public void serviceResolved(ServiceEvent event) {
                        }
                    };
                    emitter.setCancellation(() -> jmdns.removeServiceListener(type + dom, listener));
                    jmdns.addServiceListener(type + dom, listener);
                }
            } catch (IOException e) {
                emitter.onError(e);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /** Fills hostname, port and IPv4 address; a service that does not resolve in time is dropped. */
    @Override
    public Observable.Transformer<BonjourService, BonjourService> resolve() {
        return services -> services.flatMap(service -> {
            if (service.isLost()) {
                return Observable.just(service);
            }
            return Observable.defer(() -> {
                ServiceInfo info;
                try {
                    info = jmdns().getServiceInfo(service.getRegType() + service.getDomain(), service.getServiceName(), RESOLVE_TIMEOUT_MS);
                } catch (IOException e) {
                    return Observable.error(e);
                }
                if (info == null) {
                    return Observable.empty();
                }
                Inet4Address[] addresses = info.getInet4Addresses();
                return Observable.just(new BonjourService.Builder(service).hostname(info.getServer()).port(info.getPort())
                        .inet4Address(addresses.length > 0 ? addresses[0] : null).build());
            }).subscribeOn(Schedulers.io());
        });
    }

    /** resolve() has already filled the addresses, and the app reads no TXT record. */
    @Override
    public Observable.Transformer<BonjourService, BonjourService> queryRecords() {
        return services -> services;
    }
}
