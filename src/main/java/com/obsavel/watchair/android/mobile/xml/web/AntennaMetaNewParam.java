/*
 * Request for antennametaNewParam: the shared ApiParamType attributes with a required antennaSSID
 * and seven optional address and port attributes.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "antennametaNewParam", strict = false)
public class AntennaMetaNewParam extends ApiParamType
{

    @Attribute(name = "antennaSSID", required = true)
    public String antennaSSID;

    /**
     * Optional attributes left null are omitted from the serialized element. Addresses and ports
     * are sent as plain strings, with no format check here.
     */
    @Attribute(name = "privateip", required = false)
    public String privateip;
    @Attribute(name = "publicip", required = false)
    public String publicip;
    @Attribute(name = "tvoverip", required = false)
    public String tvoverip;
    @Attribute(name = "portstatus", required = false)
    public String portstatus;
    @Attribute(name = "strmport", required = false)
    public String strmport;
    @Attribute(name = "ctrlport", required = false)
    public String ctrlport;
    @Attribute(name = "sysport", required = false)
    public String sysport;

}
