/*
 * Token update request; it declares no attributes beyond any its base type adds.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userUpdateTokenParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserUpdateTokenParam extends ApiParamType {

}
