/*
 * Request for antennametaGetParam: the shared ApiParamType attributes plus a required antennaSSID,
 * which must be set before serializing.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "antennametaGetParam", strict = false)
public class AntennaMetaGetParam extends ApiParamType
{

    @Attribute(name = "antennaSSID", required = true)
    public String antennaSSID;


}
