/*
 * Maps one key/value entry used as a list item in the multiple get and set messages; key is
 * required and value may be null.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "extra", strict = false)
public class Extra
{


	@Attribute(name = "key", required = true)
    public String key;
	@Attribute(name = "value", required = false)
    public String value;
}
