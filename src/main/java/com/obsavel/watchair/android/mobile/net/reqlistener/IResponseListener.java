/*
 * Callbacks a request reports to: the parsed reply on success, nothing on error.
 */
package com.obsavel.watchair.android.mobile.net.reqlistener;

import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;

public interface IResponseListener {
    public void onReqResponseSucc(ExtraGetMultipleOk ok);
    public void onReqResponseError();
}
