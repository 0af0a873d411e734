/*
 * Maps one antennameta entry of an antennametaGetOk list. It has no namespace annotation of its
 * own, and its attributes match AntennaMetaNewOK one for one.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "antennameta", strict = false)
public class Antennameta
{


    /**
     * Required and read as a Long, so one entry without a numeric antennaid aborts parsing of the
     * whole list, not just that entry.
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
