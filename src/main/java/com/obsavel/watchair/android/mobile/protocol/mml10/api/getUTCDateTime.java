/*
 * Asks the device for its UTC date and time over MML and keeps the string the parser extracts. run
 * composes the URI, sends the GET, and copies the parser's date-time into _utc_datetime only when
 * the header result is zero. That value is then read through the package-private getter.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getUTCDateTimeParser;

public class getUTCDateTime extends BaseCommand {
	private String _op = "getutcdatetime";
	/**
	 * Starts empty and is replaced only by a successful run, so an empty value means no call has
	 * succeeded yet.
	 */
	private String _utc_datetime = "";
	private getUTCDateTimeParser _parser = null;

	public getUTCDateTime(String session_id) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
	}

	private String make(String host) {
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id();
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_GET_UTC_DATE_TIME);
		return uri;
	}

	public int run(String host) {
		String body = null;
		// Returned on a failed request, a null body, a parse failure or a nonzero header; a
		// "Canceled" body yields E_API_CANCELED instead.
		int errcode = Protocol.E_API_GET_UTC_TIME;

		this.make(host);
		if (this.request_get() != null) {
			body = this.get_body();

			if (body != null) {
				if (body.equals("Canceled")) {
					errcode = Protocol.E_API_CANCELED;
				}
				else {
					_parser = new getUTCDateTimeParser(body);
					if (_parser.parse() == 0) {
						int error_code = _parser.get_hdr_result_code();
						// Stored before the success check, so a nonzero server code stays readable
						// on the command.
						this.set_error_code(error_code);
						if (error_code == 0) {
							this.set_utc_datetime(_parser.get_date_time());
							return 0;
						}
					}
				}
			}
		}

		return errcode;
	}

	String get_utc_datetime() {
		return _utc_datetime;
	}

	void set_utc_datetime(String utc_datetime) {
		_utc_datetime = utc_datetime;
	}
}
