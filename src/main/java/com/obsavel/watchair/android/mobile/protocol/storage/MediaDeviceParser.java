/*
 * Reads an XML string with XmlPullParser and walks its events until END_DOCUMENT. The result list
 * is created at the start of the document, and an entry is added when a MediaDevice end tag closes
 * while a device object is present.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MediaDeviceParser {
	public ArrayList<MediaDevice> parse(String info) {
		// Null or empty input returns null rather than an empty list.
		if (TextUtils.isEmpty(info)) {
			return null;
		}

		ArrayList<MediaDevice> dev_list = null;

		XmlPullParserFactory parserFactory;
		try {
			parserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserFactory.newPullParser();
			parser.setInput(new StringReader(info));
			int eventType = parser.getEventType();
			// never assigned, so no device entries are collected
			MediaDevice dev = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					dev_list = new ArrayList<MediaDevice>();
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("Path")) {
						parser.getText();
					} else if (name.equalsIgnoreCase("Description")) {
						parser.getText();
					}
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("MediaDevice") && dev != null){
						dev_list.add(dev);
					}
					break;

				case XmlPullParser.TEXT:
					parser.getText();
					break;

				default:
					break;
				}
				
				// Advancing here is what moves the loop toward END_DOCUMENT.
				eventType = parser.next();
				
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dev_list;

	}//parse
}//class
