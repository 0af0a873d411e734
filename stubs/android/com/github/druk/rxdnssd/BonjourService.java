// Stand-in for rxdnssd's BonjourService: one DNS-SD service record as browse and resolve give it.
// Equal by (serviceName, regType, domain, ifIndex).
package com.github.druk.rxdnssd;

import java.net.Inet4Address;
import java.util.Objects;

public class BonjourService {
    public static final int LOST = 1 << 8;

    private final int flags;
    private final int ifIndex;
    private final String serviceName;
    private final String regType;
    private final String domain;
    private final String hostname;
    private final int port;
    /**
     * Only an IPv4 address is kept, whereas rxdnssd's BonjourService also carries an IPv6 address
     * and the TXT records.
     */
    private final Inet4Address inet4Address;

    protected BonjourService(Builder builder) {
        flags = builder.flags;
        ifIndex = builder.ifIndex;
        serviceName = builder.serviceName;
        regType = builder.regType;
        domain = builder.domain;
        hostname = builder.hostname;
        port = builder.port;
        inet4Address = builder.inet4Address;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getRegType() {
        return regType;
    }

    public String getDomain() {
        return domain;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public Inet4Address getInet4Address() {
        return inet4Address;
    }

    public boolean isLost() {
        return (flags & LOST) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BonjourService)) {
            return false;
        }
        BonjourService that = (BonjourService) o;
        return ifIndex == that.ifIndex && Objects.equals(serviceName, that.serviceName)
                && Objects.equals(regType, that.regType) && Objects.equals(domain, that.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceName, regType, domain, ifIndex);
    }

    public static class Builder {
        private final int flags;
        private final int ifIndex;
        private final String serviceName;
        private final String regType;
        private final String domain;
        private String hostname;
        private int port;
        private Inet4Address inet4Address;

        public Builder(int flags, int ifIndex, String serviceName, String regType, String domain) {
            this.flags = flags;
            this.ifIndex = ifIndex;
            this.serviceName = serviceName;
            this.regType = regType;
            this.domain = domain;
        }

        public Builder(BonjourService service) {
            this(service.flags, service.ifIndex, service.serviceName, service.regType, service.domain);
            hostname = service.hostname;
            port = service.port;
            inet4Address = service.inet4Address;
        }

        public Builder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder inet4Address(Inet4Address address) {
            inet4Address = address;
            return this;
        }

        public BonjourService build() {
            return new BonjourService(this);
        }
    }
}
