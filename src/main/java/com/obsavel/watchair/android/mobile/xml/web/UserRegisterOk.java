/*
 * Empty reply that marks a successful registration.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userRegisterOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserRegisterOk {

}
