/*
 * Fetches the streamingQuality setting through the extra/getmultiple web call and turns it into a
 * video bitrate stored in ApplicationHelper. It then notifies the listener. The caller builds it
 * with an Activity and an optional listener, then calls request_add_schedule once per fetch. The
 * reply is parsed inside the WebApi callback.
 */
package com.obsavel.watchair.android.mobile.net.request;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.net.reqlistener.IResponseListener;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ReqAddSchedule {

	private static final String TAG = "";

	private Activity mActivity = null;
	private IResponseListener listener = null;

	public ReqAddSchedule(Activity activity, IResponseListener listener) {
		mActivity = activity;
		this.listener = listener;
	}

	public void request_add_schedule() {
		/*
		 *  streamingQuality 값을 가져와서 비디오 비트레이트를 설정한다.
		 */
		ExtraGetMultipleParam req_param = new ExtraGetMultipleParam();
		// This is the only key requested, and the reply is scanned for the same key.
		ArrayList<String> list = new ArrayList<String>();
		list.add("streamingQuality");		
		req_param.key = list;
		WebApi.getInstance().callApi(mActivity, "extra/getmultiple",
				req_param, new WebApi.ApiCallBack() {

					@Override
					public void onResponse(String response) {
						Serializer serializer = new Persister();
						try {
							
							// A parse failure, or a null extra list, lands in the catch, so the
							// listener gets onReqResponseError instead of success.
							ExtraGetMultipleOk getMultipleOk = serializer.read(ExtraGetMultipleOk.class, response);
							Collection<Extra> list = getMultipleOk.extra;
							for(Extra e : list)
							{
								if(e.key.equals("streamingQuality"))
								{
									// Value "1" gives 1000000 and "3" gives 3000000; "5" and any
									// other value give 5000000.
									if(e.value.equals("1")){
										ApplicationHelper.getInstance().setSetupVideoBitrate("1000000");
									}else if(e.value.equals("3")){
										ApplicationHelper.getInstance().setSetupVideoBitrate("3000000");
									}else if(e.value.equals("5")){
										ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
									}else{
										ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
									}
								}	
							}
							
							// Success is reported even when no streamingQuality entry came back,
							// and in that case the stored bitrate stays unchanged.
							if (listener != null) {
								listener.onReqResponseSucc(getMultipleOk);
							}

						} catch (Exception e) {
							if (listener != null) {
								listener.onReqResponseError();
							}
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String url, VolleyError error,
							final Map<String, String> params, final WebApi.ApiCallBack cb) {

						// A network failure only reports the error to the listener; the bitrate
						// setting is left as it was.
						if (listener != null) {
							listener.onReqResponseError();
						}
					}
				});

	}
}
