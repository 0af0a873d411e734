/*
 * Empty reply that confirms a lost-password request.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLostPasswordOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserLostPasswordOk {

}
