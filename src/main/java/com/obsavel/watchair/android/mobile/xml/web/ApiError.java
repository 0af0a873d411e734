/*
 * Maps the apiError reply that ErrorChecker parses: apiName and errorReason are required, while
 * the optional errorExtra refines the reason.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "apiError", strict = false)
public class ApiError
{


	@Attribute(name = "apiName", required = true)
    public String apiName;
	@Attribute(name = "errorReason", required = true)
    public String errorReason;
	@Attribute(name = "errorExtra", required = false)
    public String errorExtra;

}
