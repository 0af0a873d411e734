/*
 * Stand-in for the account/cloud API that net/WebApi calls at Configs.API_URL_PREFIX: POST {prefix}{api}
 * with the form field apiParam holding the request XML; the reply is the *Ok XML or <apiError>, always
 * HTTP 200. It keeps users and their tokens, profiles, reservations, each user's "extra" store and the
 * antenna meta-data per SSID; it serves firmware/get (and the zip it names), geoip/reverse and
 * trans/optimal (bearing to the transmitters in transmitters.txt). user/pair answers like a licence
 * server that always refuses: paired, never activated, no trial time left.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every user, token, profile, reservation and stored value lives only in this object's memory, so
 * nothing survives stop() and a fresh start() begins with no users.
 */
public final class AccountStandIn {
    private static final String FIRMWARE_VERSION = "1.2.4";
    private static AccountStandIn sInstance;

    private static class User {
        long id, defaultProfileId;
        String email, name, password, token;
        final Map<String, String> settings = new LinkedHashMap<>();
        final Map<String, String> extras = new HashMap<>();
    }

    private static class Rec {
        final long owner;
        final Map<String, String> attrs;
        Rec(long owner, Map<String, String> attrs) { this.owner = owner; this.attrs = attrs; }
    }

    private final HttpServer server;
    private final List<User> users = new ArrayList<>();
    private final Map<Long, Rec> profiles = new LinkedHashMap<>();
    private final Map<Long, Rec> reserves = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> antennaMetas = new HashMap<>();
    private final Map<String, String> pairedTimes = new HashMap<>();
    private long nextId = 1;

    public static synchronized AccountStandIn start() {
        try {
            if (sInstance == null) sInstance = new AccountStandIn();
            return sInstance;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private AccountStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** The value for Configs.API_URL_PREFIX. */
    public String urlPrefix() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addUser(String email, String password) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
        u.password = md5(password);
        u.defaultProfileId = newProfile(u.id, m("nickname", u.name, "gender", "Male", "birthYear", "1980"));
        users.add(u);
    }

    public void stop() {
        synchronized (AccountStandIn.class) {
            server.stop(0);
            if (sInstance == this) sInstance = null;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body;
        String type = "text/xml; charset=utf-8";
        if (path.equals("files/firmware.zip")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                z.putNextEntry(new ZipEntry("firmware.bin"));
                z.write(("version=" + FIRMWARE_VERSION + "\n").getBytes(StandardCharsets.UTF_8));
            }
            body = zip.toByteArray();
            type = "application/zip";
        } else {
            String apiParam = "";
            for (String pair : new String(readAll(ex), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("apiParam=")) apiParam = URLDecoder.decode(pair.substring(9), "UTF-8");
            }
            String reply;
            try {
                // The app may write two xmlns attributes on one element; drop them all.
                String xml = apiParam.replaceAll("\\s+xmlns(:\\w+)?=\"[^\"]*\"", "");
                reply = answer(path, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
            } catch (Exception e) {
                reply = error(path, "Incorrect Argument", "Malformed apiParam");
            }
            body = reply.getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private synchronized String answer(String api, Element root) throws IOException {
        Map<String, String> a = new HashMap<>();
        NamedNodeMap attrs = root.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) a.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());

        // A call naming a user must carry the secureKey made from that user's live token.
        User u = null;
        if (a.containsKey("myUserId")) {
            for (User v : users) if (String.valueOf(v.id).equals(a.get("myUserId"))) u = v;
            // accessKey is taken as sent and is not checked on its own; only the MD5 of token,
            // path, user id and accessKey has to match secureKey.
            if (u == null || u.token == null || !md5(u.token + "api/" + api + u.id + a.get("accessKey")).equalsIgnoreCase(a.get("secureKey"))) {
                return error(api, "Unapproved Call", "Invalid Token");
            }
        } else if (api.startsWith("profile/") || api.startsWith("reserve/") || api.startsWith("extra/")
                || api.equals("user/logout") || api.equals("user/set") || api.equals("user/pair")) {
            return error(api, "Unapproved Call", "Not Logged In");
        }

        switch (api) {
            case "user/register": {
                if (byEmailOrName(a.get("email")) != null) return error(api, "Incorrect Argument", "Email Already Registered");
                if (byEmailOrName(a.get("name")) != null) return error(api, "Incorrect Argument", "Name Already Registered");
                String password = newSecret();
                addUser(a.get("email"), password);
                User v = users.get(users.size() - 1);
                v.name = a.get("name");
                profiles.get(v.defaultProfileId).attrs.putAll(m("nickname", v.name, "gender", a.get("gender"), "birthYear", a.get("birthYear")));
                mail(v.email, password);
                return "<userRegisterOk/>";
            }
            case "user/lostpassword": {
                User v = byEmailOrName(a.get("nameOrEmail"));
                if (v == null) return error(api, "Incorrect Argument", "Unregistered Email");
                String password = newSecret();
                v.password = md5(password);
                mail(v.email, password);
                return "<userLostPasswordOk/>";
            }
            case "user/login": {
                User v = byEmailOrName(a.get("email"));
                if (v == null) return error(api, "Incorrect Argument", "Unregistered Email");
                if (!v.password.equalsIgnoreCase(a.get("password"))) return error(api, "Incorrect Argument", "Password Mismatch");
                v.token = newSecret();
                // The expiry time is reported but never checked later, so a token stays valid
                // until the next login or logout, or until stop().
                return el("userLoginOk", m("token", v.token, "tokenDuration", "86400",
                        "tokenExpTime", time(System.currentTimeMillis() + 86400000L), "myUserId", String.valueOf(v.id),
                        "defaultProfileId", String.valueOf(v.defaultProfileId)), null);
            }
            case "user/logout":
                u.token = null;
                return "<userLogoutOk/>";
            case "user/set": {
                // Profile fields go to the profile named (myProfileId) or else the default one.
                Rec p = profiles.get(Long.valueOf(a.containsKey("myProfileId") ? a.get("myProfileId")
                        : a.getOrDefault("defaultProfileId", String.valueOf(u.defaultProfileId))));
                if (p == null || p.owner != u.id) return error(api, "No Right For the Operation", "Not Owner");
                if (a.containsKey("defaultProfileId") && !a.containsKey("myProfileId")) u.defaultProfileId = Long.parseLong(a.get("defaultProfileId"));
                for (String k : new String[] {"nickname", "gender", "birthYear"}) if (a.containsKey(k)) p.attrs.put(k, a.get(k));
                for (String k : new String[] {"langCode", "allowPushNotif", "iosDeviceToken", "iosClientVersion", "androidDeviceId", "androidClientVersion"}) {
                    if (a.containsKey(k)) u.settings.put(k, a.get(k));
                }
                Map<String, String> reply = m("nickname", p.attrs.get("nickname"), "gender", p.attrs.get("gender"), "birthYear", p.attrs.get("birthYear"));
                reply.putAll(u.settings);
                reply.put("defaultProfileId", String.valueOf(u.defaultProfileId));
                return el("userSetOk", reply, null);
            }
            case "user/pair":
                if (!pairedTimes.containsKey(a.get("antennaMacAddress"))) pairedTimes.put(a.get("antennaMacAddress"), time(System.currentTimeMillis()));
                return el("userPairOk", m("antennaMacAddress", a.get("antennaMacAddress"), "postalCode", a.get("postalCode"),
                        "countryCode", a.get("countryCode"), "pairedTime", pairedTimes.get(a.get("antennaMacAddress")), "trialTimeLeftInSec", "0"), null);
            case "profile/get": {
                StringBuilder b = new StringBuilder();
                for (Rec p : profiles.values()) if (p.owner == u.id) b.append(el("profile", p.attrs, null));
                return el("profileGetOk", m(), b.toString());
            }
            case "profile/new": {
                for (Rec p : profiles.values()) {
                    if (p.owner == u.id && p.attrs.get("nickname").equals(a.get("nickname"))) return error(api, "Incorrect Argument", "Duplicated Nickname");
                }
                long id = newProfile(u.id, m("nickname", a.get("nickname"), "gender", a.get("gender"), "birthYear", a.get("birthYear")));
                return el("profileNewOk", profiles.get(id).attrs, null);
            }
            case "profile/del": {
                Rec p = profiles.get(Long.valueOf(a.get("profileId")));
                if (p == null) return error(api, "Data Not Exists", null);
                if (p.owner != u.id) return error(api, "No Right For the Operation", "Not Owner");
                if (u.defaultProfileId == Long.parseLong(a.get("profileId"))) return error(api, "Incorrect Argument", "Default Profile");
                profiles.remove(Long.valueOf(a.get("profileId")));
                return el("profileDelOk", m("profileId", a.get("profileId")), null);
            }
            case "reserve/new": {
                long id = nextId++;
                Rec r = new Rec(u.id, m("notifTime", a.get("notifTime"), "programTitle", a.get("programTitle"),
                        "programStartTime", a.get("programStartTime"), "programEndTime", a.get("programEndTime"),
                        "reserveKind", a.get("reserveKind"), "serviceInfoId", a.get("serviceInfoId"), "reserveId", String.valueOf(id)));
                reserves.put(id, r);
                return el("reserveNewOk", r.attrs, null);
            }
            case "reserve/get": {
                StringBuilder b = new StringBuilder();
                for (Rec r : reserves.values()) {
                    if (r.owner == u.id && r.attrs.get("reserveKind").equals(a.get("reserveKind"))
                            && (!a.containsKey("serviceInfoId") || a.get("serviceInfoId").equals(r.attrs.get("serviceInfoId")))) {
                        b.append(el("reserve", r.attrs, null));
                    }
                }
                return el("reserveGetOk", m(), b.toString());
            }
            case "reserve/del": {
                Rec r = reserves.get(Long.valueOf(a.get("reserveId")));
                if (r == null || r.owner != u.id) return error(api, "Data Not Exists", null);
                reserves.remove(Long.valueOf(a.get("reserveId")));
                return el("reserveDelOk", m("reserveId", a.get("reserveId")), null);
            }
            case "extra/get":
                return el("extraGetOk", m("key", a.get("key"), "value", u.extras.get(a.get("key"))), null); // a key never set comes without value
            case "extra/set":
                u.extras.put(a.get("key"), a.get("value"));
                return el("extraSetOk", m("key", a.get("key")), null);
            case "extra/getmultiple": {
                StringBuilder b = new StringBuilder();
                NodeList keys = root.getElementsByTagName("key");
                for (int i = 0; i < keys.getLength(); i++) {
                    String k = keys.item(i).getTextContent().trim();
                    b.append(el("extra", m("key", k, "value", u.extras.get(k)), null)); // a key never set comes without value
                }
                return el("extraGetMultipleOk", m(), b.toString());
            }
            case "extra/setmultiple": {
                StringBuilder b = new StringBuilder();
                NodeList extras = root.getElementsByTagName("extra");
                for (int i = 0; i < extras.getLength(); i++) {
                    Element e = (Element) extras.item(i);
                    u.extras.put(e.getAttribute("key"), e.getAttribute("value"));
                    b.append(el("key", m(), esc(e.getAttribute("key"))));
                }
                return el("extraSetMultipleOk", m(), b.toString());
            }
            case "antennameta/get": {
                Map<String, String> meta = antennaMetas.get(a.get("antennaSSID"));
                return el("antennametaGetOk", m(), meta == null ? "" : el("antennameta", meta, null));
            }
            case "antennameta/new": {
                Map<String, String> old = antennaMetas.get(a.get("antennaSSID"));
                Map<String, String> meta = m("antennaid", old == null ? String.valueOf(nextId++) : old.get("antennaid"),
                        "ssid", a.get("antennaSSID"), "registerdate", old == null ? time(System.currentTimeMillis()) : old.get("registerdate"));
                for (String k : new String[] {"privateip", "publicip", "tvoverip", "portstatus", "strmport", "ctrlport", "sysport"}) {
                    if (a.containsKey(k)) meta.put(k, a.get(k));
                }
                antennaMetas.put(a.get("antennaSSID"), meta);
                return el("antennametaNewOk", meta, null);
            }
            case "firmware/get":
                if (a.containsKey("firmwareVersion") && !a.get("firmwareVersion").equals(FIRMWARE_VERSION)) return el("firmwareGetOk", m(), "");
                // The firmware on offer is fixed: the same version, release time and text whoever
                // asks. The download is a zip whose firmware.bin holds only a version line.
                return el("firmwareGetOk", m(), el("firmware", m("firmwareVersion", FIRMWARE_VERSION, "releaseTime", "2024-01-01T00:00:00",
                        "downloadUrl", urlPrefix() + "files/firmware.zip", "title", "WatchAir " + FIRMWARE_VERSION, "description", "Stand-in firmware"), null));
            case "geoip/reverse":
                // Every caller gets the same fixed place; nothing in the request or the caller's
                // address is read, unlike a GeoIP lookup, whose answer depends on the address.
                return el("geoipReverseOk", m("countryCode", "US", "cityName", "Los Angeles", "locLat", "34.0522", "locLong", "-118.2437"), null);
            case "trans/optimal":
                return transOptimal(Double.parseDouble(a.get("clientLatitude")), Double.parseDouble(a.get("clientLongitude")));
            default:
                return error(api, "Unapproved Call", "Unknown API");
        }
    }

    /** One trans entry per transmitter; score falls with distance and the best one gives optimalBearing. */
    private String transOptimal(double lat, double lng) throws IOException {
        StringBuilder b = new StringBuilder();
        double best = -1, optimal = 0;
        for (String[] f : Hosts.rows("transmitters.txt", "\\s+")) {
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(Double.parseDouble(f[1]));
            double dl = Math.toRadians(Double.parseDouble(f[2]) - lng);
            double bearing = (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                    Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl))) + 360) % 360;
            double km = 6371 * Math.acos(Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl)));
            int score = (int) Math.max(0, 100 - km);
            if (score > best) { best = score; optimal = bearing; }
            b.append(el("trans", m("bearing", String.valueOf(bearing), "score", String.valueOf(score)), null));
        }
        return el("transOptimalOk", m("clientLatitude", String.valueOf(lat), "clientLongitude", String.valueOf(lng),
                "optimalBearing", String.valueOf(optimal)), b.toString());
    }

    private long newProfile(long owner, Map<String, String> attrs) {
        long id = nextId++;
        attrs.put("profileId", String.valueOf(id));
        profiles.put(id, new Rec(owner, attrs));
        return id;
    }

    private User byEmailOrName(String s) {
        for (User v : users) if (v.email.equalsIgnoreCase(s) || v.name.equals(s)) return v;
        return null;
    }

    /** The real service e-mails the new password; here it goes to standard output. */
    private static void mail(String email, String password) {
        System.out.println("AccountStandIn: mail to " + email + ": your password is " + password);
    }

    private static String error(String api, String reason, String extra) {
        return el("apiError", m("apiName", api, "errorReason", reason, "errorExtra", extra), null);
    }

    private static String el(String name, Map<String, String> attrs, String inner) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (e.getValue() != null) b.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
        }
        return inner == null ? b.append("/>").toString() : b.append('>').append(inner).append("</").append(name).append('>').toString();
    }

    private static Map<String, String> m(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) map.put(kv[i], kv[i + 1]);
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(ms));
    }

    private static String newSecret() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
