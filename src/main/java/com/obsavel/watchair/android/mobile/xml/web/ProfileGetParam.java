/*
 * Request for the profile list; it declares no attributes beyond any its base type adds.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "profileGetParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ProfileGetParam extends ApiParamType {

}
