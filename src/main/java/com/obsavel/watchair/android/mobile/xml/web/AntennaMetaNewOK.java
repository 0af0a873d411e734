/*
 * Maps the antennametaNewOk reply, which has the same attributes as Antennameta: a required
 * numeric antennaid and eleven optional string attributes covering addresses, ports, SSID,
 * registration date and status. Ports are strings, so no numeric check is made on them.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "antennametaNewOk", strict = false)
public class AntennaMetaNewOK
{


    /**
     * This is the only required attribute and it is parsed as a Long, so a missing or non-numeric
     * value fails the whole read. The optional attributes below stay null when absent.
     */
    @Attribute(name = "antennaid", required = true)
    public Long antennaid;

    @Attribute(name = "macaddress", required = false)
    public String macaddress;

    @Attribute(name = "publicip", required = false)
    public String publicip;

    @Attribute(name = "privateip", required = false)
    public String privateip;

    @Attribute(name = "sysport", required = false)
    public String sysport;

    @Attribute(name = "portstatus", required = false)
    public String portstatus;

    @Attribute(name = "tvoverip", required = false)
    public String tvoverip;

    @Attribute(name = "strmport", required = false)
    public String strmport;

    @Attribute(name = "ctrlport", required = false)
    public String ctrlport;

    @Attribute(name = "ssid", required = false)
    public String ssid;

    @Attribute(name = "registerdate", required = false)
    public String registerdate;

    @Attribute(name = "status", required = false)
    public String status;
}
