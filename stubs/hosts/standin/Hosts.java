package standin;

import com.github.druk.rxdnssd.RxDnssdCommon;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-ins of the box, the TV-listings API and the account service on this machine,
 * and points the app's settings at them: the box addresses (ApplicationHelper.setNeoIp, and
 * DEFALUT_NEO_IP on its own Wi-Fi) and the network where DNS-SD is browsed, the listings hosts
 * (ApplicationHelper's DEFALUT_PG_*_HOST_ADDRESS, which a login's factory reset keeps) and the
 * account service's prefix.
 */
public final class Hosts {

    public static BoxStandIn box;
    public static ListingsStandIn listings;
    public static AccountStandIn account;

    private Hosts() {
    }

    public static void start(ApplicationHelper app) {
        box = BoxStandIn.start();
        listings = ListingsStandIn.start();
        account = AccountStandIn.start();
        Configs.API_URL_PREFIX = account.urlPrefix();
        ApplicationHelper.DEFALUT_PG_API_HOST_ADDRESS = listings.apiHost();
        ApplicationHelper.DEFALUT_PG_IMAGE_HOST_ADDRESS = listings.imageHost();
        app.setNeoIp(box.ip());
        ApplicationHelper.DEFALUT_NEO_IP = box.apIp();
        RxDnssdCommon.bindAddress = box.ip(); // the phone browses DNS-SD on the box's home network
        box.advertise(true); // on the network, whatever an earlier test did
    }

    /** The rows of a stand-in's data file beside these classes, split by the separator (a regex); '#' lines and blank lines skipped. */
    static List<String[]> rows(String resource, String separator) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Hosts.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) rows.add(line.split(separator, -1));
            }
        }
        return rows;
    }
}
