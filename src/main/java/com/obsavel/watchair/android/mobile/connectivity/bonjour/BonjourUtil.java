/*
 * Runs DNS-SD discovery in stages and keeps a name-sorted list of resolved WatchAir stream
 * services for an IBonjourItem listener. startDiscovery browses the service-type enumeration
 * domain. reqTypeAction records each reported type in mServices and opens one browser per type,
 * whose results go to servicesAction to count live instances. While a _watchairstream type has
 * instances, a debounced FOUND_WATCHAIR message starts startDiscoveryServiceDetail, which browses,
 * resolves and queries SERVICE_TYPE and adds or removes list entries. Each addition reschedules
 * SEND_SERVICES, which hands the list to the listener 2 s after the last change.
 */
package com.obsavel.watchair.android.mobile.connectivity.bonjour;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.github.druk.rxdnssd.BonjourService;
import com.github.druk.rxdnssd.RxDnssd;
import com.obsavel.watchair.android.mobile.connectivity.bonjour.manager.BonjourManager;
import com.obsavel.watchair.android.mobile.connectivity.bonjour.manager.RegistrationManager;
import com.obsavel.watchair.android.mobile.settings.IBonjourItem;
import com.obsavel.watchair.android.mobile.utils.IOnHandlerMessage;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.WeakRefHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.MissingBackpressureException;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BonjourUtil implements IOnHandlerMessage {
    private static final String TAG = "BonjourUtil";
    public static final String UDP_REG_TYPE_SUFFIX = "_udp";
    public static final String TCP_REG_TYPE_SUFFIX = "_tcp";
    public static final String EMPTY_DOMAIN = ".";
    /**
     * Regex-quoted dot, because String.split takes a regular expression and a bare "." would match
     * every character.
     */
    public static final String REG_TYPE_SEPARATOR = Pattern.quote(".");
    public static final String SERVICES_DOMAIN = "_services._dns-sd._udp";
    public static final String SERVICE_TYPE = "_watchairstream._tcp.";
    public static final String SERVICE_NAME = "local.";
    public static final String WATCHAIR_HEADER = "WatchAir-";

    /**
     * Weak-reference handler that delivers SEND_SERVICES and FOUND_WATCHAIR back to handleMessage;
     * removing and re-posting delayed messages through it implements the debouncing.
     */
    private WeakRefHandler handler = null;
    protected RxDnssd mRxDnssd = null;
    private RegistrationManager mRegistrationManager = null;

    protected Subscription mSubscription = null;
    protected Subscription mDetailSubscription = null;

    /**
     * Resolved services shown to the listener; add, swap and remove keep it sorted by service
     * name.
     */
    private ArrayList<BonjourService> services = null;
    private static BonjourUtil sInstance = null;
    private Context mContext = null;
    private IBonjourItem iBonjourItem = null;

    /**
     * Open per-type browsers keyed by service name plus protocol, such as "_watchairstream._tcp",
     * so each type is browsed at most once per discovery run.
     */
    private final HashMap<String, Subscription> mBrowsers = new HashMap<String, Subscription>();
    /**
     * Type records from the enumeration, keyed by createKey over domain, reg type and name, each
     * carrying its live instance count.
     */
    private final HashMap<String, BonjourDomain> mServices = new HashMap<String, BonjourDomain>();

    public static final int SEND_SERVICES = 1;
    public static final int FOUND_WATCHAIR = 2;

    /**
     * Copy of an enumeration result plus serviceCount, the number of found minus lost instances
     * seen for that type.
     */
    public static class BonjourDomain extends BonjourService {
        public int serviceCount = 0;

        public BonjourDomain(BonjourService service) {
            super(new BonjourService.Builder(service));
        }
    }

    private final Action1<BonjourService> reqTypeAction = new Action1<BonjourService>() {
        @Override
        public void call(BonjourService service) {
            if (!service.isLost()) {
                // The reg type is split on dots: element 0 must be the protocol label and element
                // 1 becomes the browse domain; for example, "_tcp.local." gives type "_tcp" and
                // domain "local".
                String regTypeArray[] = service.getRegType().split(REG_TYPE_SEPARATOR);
                String type = regTypeArray[0];
                String domain = regTypeArray[1];
                if(UDP_REG_TYPE_SUFFIX.equals(type) || TCP_REG_TYPE_SUFFIX.equals(type)) {
                    String key = service.getServiceName() + "." + type;
                    LibDebug.e(TAG, "===================> key [" + key + "]");
                    // The enumeration callback is not moved to the main thread, so map access is
                    // guarded by the same lock that stopDiscovery and servicesAction use.
                    synchronized (BonjourUtil.this) {
                        // A repeated announcement replaces the stored record with a fresh one
                        // whose count restarts at 0.
                        final BonjourDomain service1 = new BonjourDomain(service);
                        mServices.put(createKey(service.getDomain(),service.getRegType(),service.getServiceName()), service1);

                        // Only the first announcement of a type opens a browser; later ones leave
                        // the existing subscription running.
                        if (!mBrowsers.containsKey(key)) {
                            LibDebug.e(TAG, "   browsers put " + key);

                            // Instances are buffered up to 1000; on overflow the callback logs,
                            // and mayAttemptDrop returning true lets the buffer drop items instead
                            // of failing the stream. Results reach servicesAction on the main
                            // thread.
                            mBrowsers.put(key, mRxDnssd.browse(key, domain)
                                    .onBackpressureBuffer(1000, new Action0() {
                                        @Override
                                        public void call() {
                                            Log.e(TAG, "Back pressure buffer overflow");
                                        }
                                    }, new BackpressureOverflow.Strategy() {
                                        @Override
                                        public boolean mayAttemptDrop() throws MissingBackpressureException {
                                            return true;
                                        }
                                    })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(servicesAction, errorAction)
                            );
                        }
                    }
                } else {
                    Log.e("TAG", "Unknown service protocol " + type);
                }
            }
        }
    };

    private final Action1<BonjourService> servicesAction = new Action1<BonjourService>() {
        @Override
        public void call(BonjourService service) {
          synchronized (BonjourUtil.this) {
            String regTypeArray[] = service.getRegType().split(REG_TYPE_SEPARATOR);
            String regType = regTypeArray[0];
            String domain = regTypeArray[1];

            // Rebuilds the mServices key from the instance's own reg type and domain; the lookup
            // succeeds only when this equals a key stored by reqTypeAction, otherwise the instance
            // is just logged.
            String key = createKey(".", domain + "." + service.getDomain(), regType);
            final BonjourDomain service1 = mServices.get(key);

            if (service1 != null) {
                if(service.isLost()) {
                    LibDebug.e(TAG, "   Domain is Lost " + service1.getServiceName());
                    // A lost instance lowers the count; once it reaches zero or below, the type no
                    // longer passes the positive-count filter.
                    service1.serviceCount--;
                } else {
                    service1.serviceCount++;
                }

                // Only a change to a "_watchairstream" domain that still has a positive count drops
                // any pending FOUND_WATCHAIR and posts it again, so detail discovery starts once,
                // 1.5 s after the last change.
                Observable.from(mServices.values())
                        .filter(new Func1<BonjourDomain, Boolean>() {
                            @Override
                            public Boolean call(BonjourDomain bonjourDomain) {
                                return bonjourDomain.serviceCount > 0;
                            }
                        })
                        .subscribe(new Action1<BonjourDomain>() {
                            @Override
                            public void call(BonjourDomain runningDomain) {
                                if(runningDomain == service1 && runningDomain.getServiceName().equals("_watchairstream")) {
                                    handler.removeMessages(FOUND_WATCHAIR);
                                    WeakRefHandler.sendHandler(handler, FOUND_WATCHAIR, 0, 0, null, 1500);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                            }
                        }, new Action0() {
                            @Override
                            public void call() {

                            }
                        });

            } else {
                Log.w(TAG, "Service from unknown service type " + key);
            }
          }
        }
    };

    protected final Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            LibDebug.e(TAG, "[mDNS]Error Action: " + throwable);
        }
    };

    /**
     * Keeps only the application context; init then fetches the shared RxDnssd and creates a
     * RegistrationManager.
     */
    public BonjourUtil(Context _appContext) {
        mContext = _appContext.getApplicationContext();
        if(services == null) {
            services = new ArrayList<BonjourService>();
        }
        if(handler == null) {
            handler = new WeakRefHandler(this);
        }
        init();
    }

    /**
     * Lazily creates one shared instance under the class lock; once it exists, later calls ignore
     * their context argument.
     */
    public synchronized static BonjourUtil getInstance(Context context)
    {
        if(sInstance == null)
        {
            sInstance = new BonjourUtil(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Cancels pending detail discovery, drops the discovery references and empties the list; open
     * subscriptions are not unsubscribed here, and startDiscovery fetches RxDnssd again before
     * browsing.
     */
    public void onBonjourClear() {
        handler.removeMessages(FOUND_WATCHAIR);
        mRxDnssd = null;
        mRegistrationManager = null;
        mSubscription = null;
        mDetailSubscription = null;
        iBonjourItem = null;

        clear();
    }

    public void init() {
        getRxDnssd();
        mRegistrationManager = new RegistrationManager();
    }

    public void deInit() {
        onBonjourClear();
        mContext = null;
    }

    public void setInterface(IBonjourItem handler){
        iBonjourItem = handler;
    }

    private void getRxDnssd()
    {
        // RxDnssd and the registration manager both come from the BonjourManager singleton for
        // this context.
        mRxDnssd = BonjourManager.getInstance(mContext).getRxDnssd();
    }

    public void getRegistrationManager()
    {
        mRegistrationManager = BonjourManager.getInstance(mContext).getRegistrationManager();
    }

    public void checkWiFiConnection() {
    }

    @Override
    public void handleMessage(Message msg) {
        // Each case runs only when a delayed message was not removed and re-posted before its
        // delay ran out.
        switch(msg.what) {
            case SEND_SERVICES:
                if(iBonjourItem != null)
                    iBonjourItem.onFoundBonjourServices(getItems());
                break;

            case FOUND_WATCHAIR:
                startDiscoveryServiceDetail();
                break;
        }
    }

    public void startDiscovery() {
        LibDebug.e(TAG, "Bonjour START!");

        // Stopping first means repeated calls never leave two enumeration browses or stale
        // per-type browsers running.
        stopDiscovery();
        getRxDnssd();
        if(mBrowsers != null)
            mBrowsers.clear();

        // Without observeOn, reqTypeAction runs off the main thread, hence its synchronized block.
        mSubscription = mRxDnssd.browse(SERVICES_DOMAIN, SERVICE_NAME)
                .subscribeOn(Schedulers.io())
                .subscribe(reqTypeAction, errorAction);
    }

    /**
     * Needs mRxDnssd to be set, as it is after init or startDiscovery; an earlier detail
     * subscription is cancelled so only one runs.
     */
    public void startDiscoveryServiceDetail() {
        LibDebug.e(TAG, "_watchairstream._tcp found! get detail info");
        stopDiscoveryServiceDetail();
        mDetailSubscription = mRxDnssd.browse(SERVICE_TYPE, SERVICE_NAME)
                .compose(mRxDnssd.resolve())
                .compose(mRxDnssd.queryRecords())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BonjourService>() {
                    @Override
                    public void call(BonjourService bonjourService) {
                        if (!bonjourService.isLost()) {
                            LibDebug.e(TAG, "Service Found ===>");
                            LibDebug.e(TAG, "   Service Name " + bonjourService.getServiceName());
                            LibDebug.e(TAG, "   Host Name " + bonjourService.getHostname());
                            // Only services with an IPv4 address enter the list; each addition
                            // restarts a 2 s timer, so a burst of finds yields one SEND_SERVICES.
                            if(bonjourService.getInet4Address() != null) {
                                LibDebug.e(TAG, "   Host Address " + bonjourService.getInet4Address().getHostAddress());

                                add(bonjourService);

                                handler.removeMessages(SEND_SERVICES);
                                WeakRefHandler.sendHandler(handler, SEND_SERVICES,	0, 0, null, 2000);
                            }
                        } else {
                            LibDebug.e(TAG, "Service Lost :: " + bonjourService.getServiceName());
                            // Lost services are removed without rescheduling SEND_SERVICES, so the
                            // listener sees a removal only with the next delivered list.
                            remove(bonjourService);
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LibDebug.e(TAG, "[mDNS detail]Error Action: " + throwable);
                    }
                });
    }

    /**
     * Cancels the pending FOUND_WATCHAIR, the detail browse, every per-type browser and the
     * enumeration browse; mServices and the service list are kept.
     */
    public void stopDiscovery() {
        handler.removeMessages(FOUND_WATCHAIR);
        stopDiscoveryServiceDetail();

        synchronized (this) {
            for (Subscription subscription : mBrowsers.values()) {
                subscription.unsubscribe();
            }

            if (mSubscription != null)
                mSubscription.unsubscribe();
            mBrowsers.clear();
        }
    }

    public void stopDiscoveryServiceDetail() {
        LibDebug.e(TAG, "Bonjour STOP!");
        if ((mDetailSubscription != null))
            mDetailSubscription.unsubscribe();
    }

    /**
     * Returns the internal list itself, so the caller sees later add, remove and clear changes
     * rather than a snapshot.
     */
    public ArrayList<BonjourService> getItems(){
        return services;
    }

    public void clear() {
        this.services.clear();
    }

    /**
     * Replaces the list with the registration manager's services; does nothing once onBonjourClear
     * has dropped the manager.
     */
    public void updateServices() {
        if(mRegistrationManager != null) {
            List<BonjourService> sList = mRegistrationManager.getRegisteredServices();
            swap(sList);
        }
    }

    /**
     * Removing an equal element first, by BonjourService.equals, keeps one entry per service
     * before the list is re-sorted by name.
     */
    public void add(BonjourService bonjourService){
        services.remove(bonjourService);
        services.add(bonjourService);
        Collections.sort(services, new Comparator<BonjourService>() {
            @Override
            public int compare(BonjourService lhs, BonjourService rhs) {
                return lhs.getServiceName().compareTo(rhs.getServiceName());
            }
        });
    }

    public void swap(List<BonjourService> service){
        this.services.clear();
        this.services.addAll(service);
        Collections.sort(services, new Comparator<BonjourService>() {
            @Override
            public int compare(BonjourService lhs, BonjourService rhs) {
                return lhs.getServiceName().compareTo(rhs.getServiceName());
            }
        });
    }

    public void remove(BonjourService bonjourService){
        // Re-sorts only when an element was actually removed.
        if(services.remove(bonjourService))
            Collections.sort(services, new Comparator<BonjourService>() {
                @Override
                public int compare(BonjourService lhs, BonjourService rhs) {
                    return lhs.getServiceName().compareTo(rhs.getServiceName());
                }
            });
    }

    /**
     * Concatenates with no separator; for example, (".", "_tcp.local.", "_watchairstream") gives
     * "._tcp.local._watchairstream".
     */
    public static String createKey(String serverId, String regType, String serviceName) {
        return serverId + regType + serviceName;
    }
}
