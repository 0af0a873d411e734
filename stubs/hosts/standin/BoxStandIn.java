/*
 * Stand-in for the WatchAir tuner/recorder box: its "MML10" commands (GET {base}/mml.do?cmd=...,
 * XML replies, always HTTP 200) answered from the state those commands change (sessions, channel
 * scan, service list, streaming, recordings and files, schedules, media space (an internal disk
 * and a small SD card, sizes in MB; durations in seconds), home networks, preferences, TV over
 * IP, LNA, antenna power, firmware and reboot), the HLS playlists and thumbnails it hands out,
 * and its DNS-SD advert (_watchairstream._tcp.). It serves on two loopback addresses, on the home
 * network and on its own Wi-Fi, at port 80 (MML, HLS) and 9000 (reboot); the app reaches it
 * through ApplicationHelper.setNeoIp(ip()). Its
 * channels come from box-channels.tsv beside this file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class BoxStandIn {
    // The Wi-Fi networks it sees: name, signal, encryption bits, password.
    private static final String[][] SEEN = {{"MyHome", "70", "4", "letmein"}, {"Neighbor", "30", "0", ""}};
    /** Media devices: path, description, capacity in bytes. */
    private static final String[][] DEVICES = {{"data", "Internal", "32000000000"}, {"sd", "SD Card", "16000000"}};
    private static final long BYTES_PER_SECOND = 625000; // 5 Mb/s
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    // What a reply to an unknown session holds, so that the parser still reads it and passes on 102.
    private static final Map<String, String> NO_SESSION_BODY = new HashMap<>();
    static {
        NO_SESSION_BODY.put("getscanstatus", "<ScanStatus/>");
        NO_SESSION_BODY.put("getscaneitstatus", "<ScanStatus/>");
        NO_SESSION_BODY.put("getdeviceinfo", "<DeviceInfo/>");
        NO_SESSION_BODY.put("gethomenetworks", "<HomeNetworks/>");
        NO_SESSION_BODY.put("getservicelist", "<ServiceList/>");
        NO_SESSION_BODY.put("getsignalstatus", "<SignalStatus/>");
        NO_SESSION_BODY.put("geteventlist", "<EventList/>");
        NO_SESSION_BODY.put("getstatusall", "<StreamingStatus/><RecordingStatus/><SignalStatistics/>");
        NO_SESSION_BODY.put("getschedulelist", "<Count>0</Count><ScheduleList/>");
        NO_SESSION_BODY.put("getconflictedschedulelist", "<Count>0</Count><ScheduleList/>");
    }
    private static BoxStandIn sInstance;

    /** A recording in progress, a recorded file or a schedule. */
    private static class Rec {
        int id, type = 1;
        String[] ch;
        long start, stop;
        String path, prefix = "", params = "", owner, user = "", profile = "";
    }

    private final List<HttpServer> servers = new ArrayList<>();
    private final String ip, apIp, mac, name;
    private final JmDNS jmdns;
    private final List<String[]> channels = new ArrayList<>(); // major, minor, short name, frequency, unique id

    private final Map<String, String[]> sessions = new HashMap<>(); // id -> client id, user, profile
    private final List<String[]> services = new ArrayList<>();
    private List<String> scan; // frequencies of the scan running
    private int scanned, eitStatus;
    private String[] tuned;
    private String tunerOwner, sid, tunedBitrate;
    private Rec recording;
    private final List<Rec> files = new ArrayList<>(), schedules = new ArrayList<>();
    private final Map<String, String> networks = new LinkedHashMap<>(), prefs = new HashMap<>();
    private int nextId, scheduleSeq, pvrSeq, lna, antennaPower, reboots;
    private boolean tvoip, prepared, advertised;
    private byte[] firmware;
    private String swVersion;

    public static synchronized BoxStandIn start() {
        try {
            if (sInstance == null) sInstance = new BoxStandIn();
            return sInstance;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BoxStandIn() throws IOException {
        channels.addAll(Hosts.rows("box-channels.tsv", "\t"));
        factoryReset();
        List<String> addrs = new ArrayList<>(); // on the home network, then on its own Wi-Fi
        for (int i = 1; addrs.size() < 2; i++) { // the first 127.x addresses where ports 80 and 9000 are free
            List<HttpServer> bound = new ArrayList<>();
            try {
                for (int port : new int[] {80, 9000}) {
                    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0." + i, port), 0);
                    bound.add(s);
                    s.createContext("/", this::exchange);
                    s.setExecutor(Executors.newCachedThreadPool());
                }
                servers.addAll(bound);
                addrs.add("127.0.0." + i);
            } catch (BindException e) {
                for (HttpServer s : bound) s.stop(0);
                if (i == 254) throw e;
            }
        }
        ip = addrs.get(0);
        apIp = addrs.get(1);
        // Its MAC address ends in its address's last byte, so that boxes of runs side by side differ;
        // the name of its Wi-Fi ends as its MAC address.
        mac = String.format("00:11:22:33:5A:%02X", Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1)));
        name = "WatchAir_" + mac.replace(":", "").substring(6);
        for (HttpServer s : servers) s.start();
        jmdns = JmDNS.create(InetAddress.getByName(ip));
        advertise(true);
    }

    /** Puts its DNS-SD advert on its network, or takes it off as a box that is off or elsewhere. */
    public synchronized void advertise(boolean on) {
        if (on == advertised) return;
        advertised = on;
        try {
            if (on) {
                jmdns.registerService(ServiceInfo.create("_watchairstream._tcp.local.", name, 80, "WatchAir box"));
            } else {
                jmdns.unregisterAllServices();
                Thread.sleep(1100); // others keep a record said goodbye to for one more second (RFC 6762)
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The address to hand to ApplicationHelper.setNeoIp. */
    public String ip() {
        return ip;
    }

    /** The name of its Wi-Fi and of its DNS-SD advert. */
    public String name() {
        return name;
    }

    public String mac() {
        return mac;
    }

    /** Its address on its own Wi-Fi (the real box's 192.168.21.1), for ApplicationHelper.DEFALUT_NEO_IP. */
    public String apIp() {
        return apIp;
    }

    public void stop() {
        synchronized (BoxStandIn.class) {
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException ignored) {
            }
            for (HttpServer s : servers) s.stop(0);
            if (sInstance == this) sInstance = null;
        }
    }

    public synchronized int reboots() {
        return reboots;
    }

    /** The video bitrate (tvbps) the tuner's stream was last started with. */
    public synchronized String streamingBitrate() {
        return tunedBitrate;
    }

    public synchronized String preference(String key) {
        return prefs.get(key);
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type;
        if (path.endsWith(".m3u8")) {
            out = playlist(path).getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.apple.mpegurl";
        } else if (path.endsWith(".ts")) {
            out = new byte[188]; // one MPEG-TS null packet
            Arrays.fill(out, (byte) 0xFF);
            out[0] = 0x47;
            out[1] = 0x1F;
            out[3] = 0x10;
            type = "video/mp2t";
        } else if (path.endsWith(".png")) {
            // Every thumbnail, for any recording, is this same fixed image.
            out = PNG;
            type = "image/png";
        } else {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int i = pair.indexOf('=');
                if (!pair.isEmpty()) q.putIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)).toLowerCase(Locale.ROOT),
                        i < 0 ? "" : decode(pair.substring(i + 1)));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            out = answer(q, body.toByteArray()).getBytes(StandardCharsets.UTF_8);
            type = "text/xml; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * An HLS playlist of 2-second segments: a recorded file's covers its length and ends; a live
     * channel's, or that of the file being recorded, goes on.
     */
    private synchronized String playlist(String path) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (Rec r : files) {
            if (path.equals("/pvr/" + r.id + ".m3u8")) {
                for (long left = r.stop - r.start; left > 0; left -= 2) b.append("#EXTINF:").append(Math.min(2, left)).append(".0,\nsegment.ts\n");
                return b + "#EXT-X-ENDLIST\n";
            }
        }
        // Any other .m3u8 path, including that of a deleted or unknown recording, gets this
        // open-ended one-segment playlist; none is refused.
        return b + "#EXTINF:2.0,\nsegment.ts\n";
    }

    private synchronized String answer(Map<String, String> q, byte[] body) {
        String cmd = q.getOrDefault("cmd", "").toLowerCase(Locale.ROOT);
        boolean force = "1".equals(q.get("force"));
        sid = q.getOrDefault("sessionid", "");
        if (cmd.equals("connect")) {
            String client = q.getOrDefault("clientid", "");
            if (client.isEmpty()) return reply(100, "");
            sid = null;
            for (Map.Entry<String, String[]> e : sessions.entrySet()) if (client.equals(e.getValue()[0])) sid = e.getKey();
            if (sid == null) sid = "S" + nextId++;
            sessions.put(sid, new String[] {client, q.getOrDefault("clientuserid", ""), q.getOrDefault("clientuserprofile", "")});
            return reply(0, el("SessionID", sid));
        }
        if (!sessions.containsKey(sid)) return reply(102, NO_SESSION_BODY.getOrDefault(cmd, ""));
        String[] ch;
        Rec rec;
        List<Rec> list;
        switch (cmd) {
            case "ping":
            case "packetcapture":
                return reply(0, "");
            case "disconnect":
                if (sid.equals(tunerOwner)) tuned = null;
                if (!sid.equals("watchair")) sessions.remove(sid);
                return reply(0, "");
            case "getdeviceinfo":
                // UniqueId and the hardware and firmware versions are fixed; only SwVersion
                // changes, after a prepared firmware is installed by reboot.
                return reply(0, "<DeviceInfo>" + el("UniqueId", "WA5A7E") + el("Name", name) + el("Vendor", "WatchAir")
                        + el("SwVersion", swVersion) + el("HwVersion", "1.0") + el("FwVersion", "1.0")
                        + el("MacAddress", mac) + el("DeviceModel", "WA-100") + "</DeviceInfo>");
            case "gethomenetworks": // the Wi-Fi networks the box sees; it is joined to those added
                StringBuilder b = new StringBuilder("<HomeNetworks>");
                for (String[] n : SEEN) b.append("<Network>").append(el("NetworkId", n[0])).append(el("SignalLevel", n[1]))
                        .append(el("Priority", networks.getOrDefault(n[0], "0"))).append(el("Connected", networks.containsKey(n[0]) ? "1" : "0"))
                        .append(el("Encryption", n[2])).append("</Network>");
                return reply(0, b + "</HomeNetworks>");
            case "addnetwork":
                if (q.getOrDefault("networkid", "").isEmpty()) return reply(113, "");
                for (String[] n : SEEN) { // it joins one it sees, given that network's password
                    if (n[0].equals(q.get("networkid")) && n[3].equals(q.getOrDefault("password", ""))) {
                        networks.put(q.get("networkid"), q.getOrDefault("priority", "0"));
                    }
                }
                return reply(0, "");
            case "removeallnetworks":
                networks.clear();
                return reply(0, "");
            case "writepreference":
                if (q.getOrDefault("prefkey", "").isEmpty()) return reply(113, "");
                prefs.put(q.get("prefkey"), q.getOrDefault("prefvalue", ""));
                return reply(0, "");
            case "readpreference":
                String key = q.getOrDefault("prefkey", "");
                return reply(0, "<PREF>" + (prefs.containsKey(key) ? el(key, prefs.get(key)) : "") + "</PREF>");
            case "settvoip":
                tvoip = "1".equals(q.get("onoff"));
                return reply(0, "");
            case "startscan":
                if (busy(force)) return reply(109, "");
                tuned = null;
                scan = new ArrayList<>();
                String[] f = q.getOrDefault("freqbwlist", "").split(",");
                for (int i = 0; i < f.length; i += 2) scan.add(f[i].trim());
                scanned = 0;
                return reply(0, "");
            case "getscanstatus": // each poll scans a fifth of the frequencies
                if (scan == null) return reply(501, "<ScanStatus/>");
                scanned = Math.min(scan.size(), scanned + (scan.size() + 4) / 5);
                return reply(0, "<ScanStatus>" + el("Progress", scan.isEmpty() ? "100" : "" + 100 * scanned / scan.size())
                        + el("CurrentFrequency", scanned == 0 ? "0" : scan.get(scanned - 1))
                        + el("NumberOfServicesFound", "" + found().size()) + "</ScanStatus>");
            case "stopscan":
                if ("1".equals(q.get("eraseservicelist"))) services.clear();
                if (scan != null && !"1".equals(q.get("discardservicesfound"))) {
                    for (String[] c : found()) if (!services.contains(c)) services.add(c);
                }
                scan = null;
                return reply(0, "");
            case "getserviceinformationlist":
                b = new StringBuilder("<ServiceInformationList>");
                for (String[] c : serviceList()) b.append(serviceInformation(c));
                return reply(0, b + "</ServiceInformationList>");
            case "getservicelist":
                b = new StringBuilder("<ServiceList>");
                for (String[] c : serviceList()) b.append("<Service>").append(el("UniqueId", c[4])).append(el("MajorChannelNumber", c[0]))
                        .append(el("MinorChannelNumber", c[1])).append(el("ShortName", c[2])).append(el("ExtendedName", c[2]))
                        .append(el("SignalStrengthLastScan", "80")).append(el("SignalQualityLastScan", "90")).append("</Service>");
                return reply(0, b + "</ServiceList>");
            case "getserviceinformation":
                ch = service(q.get("uniqueid"));
                return ch == null ? reply(118, "") : reply(0, serviceInformation(ch));
            case "startstreamingdata":
                ch = service(q.get("uniqueid"));
                if (ch == null) return reply(118, "");
                if (busy(force)) return reply(109, "");
                if (recording != null && recording.ch != ch) {
                    if (!force) return reply(500, "");
                    finishRecording();
                }
                tuned = ch;
                tunerOwner = sid;
                tunedBitrate = q.get("tvbps");
                return reply(0, "<Media><MediaType>hls</MediaType><MimeType>application/x-mpegURL</MimeType>"
                        + el("Url", "http://" + ip + "/live/" + ch[4] + ".m3u8") + "</Media>");
            case "stopstreamingdata":
                if (tuned == null) return reply(107, "");
                tuned = null;
                return reply(0, "");
            case "getstatusall":
                String[] owner = sessions.getOrDefault(tunerOwner, new String[] {"", "", ""});
                b = new StringBuilder("<StreamingStatus>").append(el("Status", tuned == null ? "0" : "1"))
                        .append(el("NumberOfAccessed", tuned == null ? "0" : "1"));
                if (tuned != null) b.append(el("UserID", owner[1])).append(el("UserProfile", owner[2])).append("<ServiceInformation>")
                        .append(el("UniqueId", tuned[4])).append(el("ShortName", tuned[2])).append(el("MajorChannelNumber", tuned[0]))
                        .append(el("MinorChannelNumber", tuned[1])).append(el("Frequency", tuned[3])).append("</ServiceInformation>");
                b.append("<Clients/></StreamingStatus><RecordingStatus>").append(el("Status", recording == null ? "0" : "1"));
                if (recording != null) b.append("<Info>").append(el("RecID", "" + recording.id))
                        .append(el("MajorChannelNo", recording.ch[0])).append(el("MinorChannelNo", recording.ch[1]))
                        .append(el("ChannelName", recording.ch[2])).append(el("Title", recording.prefix))
                        .append(el("StartTime", time(recording.start))).append(el("UserID", recording.user))
                        .append(el("UserProfile", recording.profile)).append(el("UserParams", recording.params)).append("</Info>");
                ch = tuned != null ? tuned : recording != null ? recording.ch : null;
                // Only LNA and whether a channel is tuned or recorded change these statistics;
                // power, SNR, error rates and the rest are fixed values.
                b.append("</RecordingStatus><SignalStatistics>").append(el("LNA", "" + lna)).append(el("Frequency", ch == null ? "0" : ch[3]))
                        .append(el("Locked", ch == null ? "0" : "1")).append(el("Strength", ch == null ? "0" : "80"))
                        .append(el("Quality", ch == null ? "0" : "90")).append(el("PWR", "-40")).append(el("SNR", "30.5"))
                        .append(el("BER", "0")).append(el("PER", "0")).append(el("MSE", "10")).append(el("ConstPWR", "0"))
                        .append(el("FreqOffset", "0")).append("</SignalStatistics>");
                return reply(0, b + el("ScheduleListSeqNumber", "" + scheduleSeq) + el("PVRListSeqNumber", "" + pvrSeq)
                        + "<TVoIPStatus>" + el("OnAir", tvoip ? "1" : "0") + "</TVoIPStatus>");
            case "getsignalstatus":
                ch = tuned;
                return reply(0, "<SignalStatus>" + el("Frequency", ch == null ? "0" : ch[3]) + el("Locked", ch == null ? "0" : "1")
                        + el("Strength", ch == null ? "0" : "80") + el("Quality", ch == null ? "0" : "90") + "</SignalStatus>");
            case "getmediapaths":
                b = new StringBuilder("<Devices>");
                for (String[] d : DEVICES) b.append("<MediaDevice>").append(el("Path", d[0])).append(el("Description", d[1]))
                        .append(el("Capacity", "" + Long.parseLong(d[2]) / 1048576)).append(el("Available", "" + free(d[0]) / 1048576))
                        .append(el("Used", "" + used(d[0]) / 1048576)).append("</MediaDevice>");
                return reply(0, b + "</Devices>");
            case "mediaformat":
                if (free(q.get("mediapath")) < 0) return reply(201, "");
                files.removeIf(r -> r.path.equals(q.get("mediapath")));
                pvrSeq++;
                return reply(0, "");
            case "startrecording": // records the service the tuner streams
                if (free(q.get("mediapath")) < 0) return reply(201, "");
                if (tuned == null) return reply(107, "");
                if (recording != null) return reply(121, "");
                // A recording never ends by itself when its duration runs out. It stays in
                // progress until stoprecording, a forced stream of another channel or a reboot.
                // Its stored length is then the time actually elapsed, at least 1 s. File sizes
                // count that length at BYTES_PER_SECOND, e.g. 60 s gives 37,500,000 bytes, though
                // nothing is written.
                long seconds = number(q.get("duration")); // the app sends seconds
                if (seconds <= 0) return reply(113, "");
                if (seconds * BYTES_PER_SECOND > free(q.get("mediapath"))) return reply(400, "");
                rec = new Rec();
                rec.id = nextId++;
                rec.ch = tuned;
                rec.start = System.currentTimeMillis() / 1000;
                rec.stop = rec.start + seconds;
                rec.path = q.get("mediapath");
                rec.prefix = q.getOrDefault("fileprefix", "");
                rec.params = q.getOrDefault("userparams", "");
                rec.owner = sid;
                rec.user = sessions.get(sid)[1];
                rec.profile = sessions.get(sid)[2];
                recording = rec;
                pvrSeq++;
                return reply(0, "");
            case "stoprecording": // uniqueid names the service recorded
                if (recording == null || !recording.ch[4].equals(q.get("uniqueid"))) return reply(120, "");
                if (!sid.equals(recording.owner) && !force) return reply(109, "");
                finishRecording();
                return reply(0, "");
            case "getpvrfilelist": // the file being recorded is listed too
                b = new StringBuilder("<PVRFiles>");
                list = new ArrayList<>(files);
                if (recording != null) list.add(recording);
                for (Rec r : list) {
                    String base = "http://" + ip + "/pvr/" + r.id;
                    b.append("<PVRFile>").append(el("Name", fileName(r))).append(el("MediaPath", r.path))
                            .append(el("AbsolutePath", "/" + r.path + "/" + fileName(r))).append(el("FileSize", "" + size(r)))
                            .append(el("LastModDate", time(r.stop))).append(el("StreamingURI", base + ".m3u8"))
                            .append(el("ThumbnailURI", base + ".png")).append("<MetaInfo>").append(el("RecId", "" + r.id))
                            .append(el("ChannelName", r.ch[2])).append(el("MajorChannelNo", r.ch[0])).append(el("MinorChannelNo", r.ch[1]))
                            .append(el("Title", r.prefix)).append(el("StartTime", time(r.start)))
                            .append(el("DurationInSec", "" + (r.stop - r.start))).append(el("Description", ""))
                            .append(el("UserParams", r.params)).append("</MetaInfo></PVRFile>");
                }
                return reply(0, b + "</PVRFiles>");
            case "deletepvrfile":
                for (Rec r : files) {
                    if (r.path.equals(q.get("mediapath")) && fileName(r).equals(q.get("pvrfilename"))) {
                        files.remove(r);
                        pvrSeq++;
                        return reply(0, "");
                    }
                }
                return reply(201, "");
            case "addschedule":
            case "addrecording":
                if (free(q.get("mediapath")) < 0) return reply(201, "");
                rec = new Rec();
                rec.ch = service(q.get("uniqueid"));
                if (rec.ch == null) return reply(118, "");
                rec.type = cmd.equals("addschedule") ? (int) number(q.get("type")) : 1;
                rec.start = number(q.get("startutctime"));
                rec.stop = number(q.get("stoputctime"));
                if (rec.start < 0 || rec.stop < rec.start) return reply(113, "");
                rec.path = q.get("mediapath");
                rec.params = q.getOrDefault("userparams", "");
                rec.user = sessions.get(sid)[1];
                rec.profile = sessions.get(sid)[2];
                list = overlapping(rec.start, rec.stop);
                if (!list.isEmpty() && !force) {
                    return reply(123, cmd.equals("addschedule") ? scheduleItems("ScheduleList", "ScheduleItem", list)
                            : scheduleItems("PVRList", "PVRItem", list));
                }
                rec.id = nextId++;
                // A schedule is only kept and listed; nothing starts a recording when its start
                // time comes.
                schedules.add(rec);
                scheduleSeq++;
                return reply(0, el("UniqueID", "" + rec.id));
            case "removeschedule":
            case "removerecording":
                String id = q.getOrDefault(cmd.equals("removeschedule") ? "uniqueid" : "pvruniqueid", "");
                for (Rec r : schedules) {
                    if (id.equals("" + r.id)) {
                        schedules.remove(r);
                        scheduleSeq++;
                        return reply(0, "");
                    }
                }
                return reply(122, "");
            case "getschedulelist":
            case "getconflictedschedulelist":
                list = cmd.equals("getschedulelist") ? schedules
                        : overlapping(number(q.get("startutctime")), number(q.get("stoputctime")));
                return reply(0, el("Count", "" + list.size()) + scheduleItems("ScheduleList", "ScheduleItem", list));
            case "setlnamode":
                long mode = number(q.get("mode"));
                if (mode < 0 || mode > 2) return reply(113, el("LNAMode", "" + lna));
                lna = (int) mode;
                // fall through
            case "getlnamode":
                return reply(0, el("LNAMode", "" + lna));
            case "antennapower":
                antennaPower = "1".equals(q.get("onoff")) ? 1 : 0;
                return reply(0, "");
            case "getantennapower":
                return reply(0, el("AntennaPower", "" + antennaPower));
            case "scaneit": // the guide data on air holds no events
                eitStatus = 4;
                return reply(0, "");
            case "getscaneitstatus":
                return reply(0, el("ScanStatus", "" + eitStatus));
            case "geteventlist":
                b = new StringBuilder("<EventList>");
                // Each service is listed with version 1 and no events, whether or not scaneit was
                // asked for.
                for (String[] c : services) b.append("<Service>").append(el("SourceId", c[4])).append(el("Frequency", c[3]))
                        .append(el("ChannelTSID", tsid(c))).append(el("Version", "1")).append("</Service>");
                return reply(0, b + "</EventList>");
            case "pushfile":
                firmware = body;
                prepared = false;
                return reply(0, "");
            case "upgradefirmwareprepare":
                if (firmware == null || firmware.length == 0) return reply(201, "");
                prepared = true;
                return reply(0, "");
            case "reboot": // drops every session and stops tuner and recorder; a prepared firmware is installed
                reboots++;
                if (recording != null) finishRecording();
                if (prepared) {
                    // The pushed file is checked only for a version line; any zip without one
                    // leaves swVersion unchanged.
                    swVersion = version(firmware);
                    firmware = null;
                }
                prepared = false;
                tuned = null;
                scan = null;
                sessions.clear();
                sessions.put("watchair", new String[] {"", "", ""});
                return reply(0, "");
            case "factoryreset":
                factoryReset();
                return reply(0, "");
            default:
                return reply(301, "");
        }
    }

    private void factoryReset() {
        sessions.clear();
        sessions.put("watchair", new String[] {"", "", ""});
        services.clear();
        scan = null;
        tuned = null;
        recording = null;
        files.clear();
        schedules.clear();
        networks.clear();
        prefs.clear();
        nextId = 1;
        scheduleSeq = pvrSeq = eitStatus = 0;
        lna = antennaPower = 1;
        tvoip = prepared = false;
        firmware = null;
        swVersion = "1.2.3"; // the stand-in's factory reset also goes back to its first firmware
    }

    /** The version the pushed firmware carries: the line version=... of firmware.bin in the zip; else the one installed. */
    private String version(byte[] zip) {
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (!e.getName().equals("firmware.bin")) continue;
                for (String line : new String(z.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    if (line.startsWith("version=")) return line.substring(8).trim();
                }
            }
        } catch (IOException ignored) {
        }
        return swVersion;
    }

    /** Another session holds the tuner and the request does not force it. */
    private boolean busy(boolean force) {
        return tuned != null && !sid.equals(tunerOwner) && !force;
    }

    /** The channels on the frequencies scanned so far. */
    private List<String[]> found() {
        List<String[]> out = new ArrayList<>();
        for (String[] c : channels) if (scan.subList(0, scanned).contains(c[3])) out.add(c);
        return out;
    }

    private List<String[]> serviceList() {
        return scan != null ? found() : services;
    }

    private String[] service(String uniqueId) {
        for (String[] c : serviceList()) if (c[4].equals(uniqueId)) return c;
        return null;
    }

    private void finishRecording() {
        recording.stop = Math.max(recording.start + 1, System.currentTimeMillis() / 1000);
        files.add(recording);
        recording = null;
        pvrSeq++;
    }

    private long used(String path) {
        long sum = 0;
        for (Rec r : files) if (r.path.equals(path)) sum += size(r);
        return sum;
    }

    /** The free bytes of the device at path, -1 for no such device. */
    private long free(String path) {
        for (String[] d : DEVICES) if (d[0].equals(path)) return Long.parseLong(d[2]) - used(path);
        return -1;
    }

    private static long size(Rec r) {
        return (r.stop - r.start) * BYTES_PER_SECOND;
    }

    private static String fileName(Rec r) {
        return r.prefix + r.id + ".ts";
    }

    private List<Rec> overlapping(long start, long stop) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : schedules) if (r.start <= stop && start <= r.stop) out.add(r);
        return out;
    }

    private static String scheduleItems(String list, String item, List<Rec> items) {
        StringBuilder b = new StringBuilder("<" + list + ">");
        for (Rec r : items) b.append("<").append(item).append(">").append(el("UniqueID", "" + r.id)).append(el("ServiceUID", r.ch[4]))
                .append(el("Frequency", r.ch[3])).append(el("ChannelTSID", tsid(r.ch))).append(el("Type", "" + r.type))
                .append(el("StartUTCTime", "" + r.start)).append(el("StopUTCTime", "" + r.stop)).append(el("StartTime", time(r.start)))
                .append(el("StopTime", time(r.stop))).append(el("MediaPath", r.path)).append(el("UserParams", r.params))
                .append(el("UserID", r.user)).append(el("UserProfile", r.profile)).append("</").append(item).append(">");
        return b + "</" + list + ">";
    }

    private static String serviceInformation(String[] c) {
        return "<ServiceInformation>" + el("UniqueId", c[4]) + el("SourceId", c[4]) + el("ChannelTSID", tsid(c))
                + el("Frequency", c[3]) + el("ModulationMode", "4") + el("ProgramNumber", c[1])
                + el("MajorChannelNumber", c[0]) + el("MinorChannelNumber", c[1]) + el("ServiceType", "2")
                + el("AccessControlled", "0") + el("Hidden", "0") + el("HideGuide", "0") + el("ShortName", c[2])
                + "<ExtendedName><channel_name text=\"" + esc(c[2]) + "\"/></ExtendedName>"
                + el("SignalStrengthLastScan", "80") + el("SignalQualityLastScan", "90")
                + "<ServiceLocationDescriptor><PCRPid>49</PCRPid><Stream><Type>2</Type><Pid>49</Pid></Stream>"
                + "<Stream><Type>129</Type><Pid>52</Pid><Language>eng</Language></Stream></ServiceLocationDescriptor>"
                + "</ServiceInformation>";
    }

    private static String tsid(String[] c) {
        return "" + (2000 + Integer.parseInt(c[0]));
    }

    private String reply(int code, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MML><Hdr><Version>1.0</Version>" + el("SessionID", sid == null ? "" : sid)
                + "<Result><RequestCmdId>0</RequestCmdId>" + el("Code", "" + code) + el("Description", code == 0 ? "OK" : "Error")
                + "</Result></Hdr><Body>" + body + "</Body></MML>";
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String time(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Times go out in UTC whatever the box's settings, since no time-zone setting is kept.
        return f.format(new Date(seconds * 1000));
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }
}
