/*
 * Groups the three status sections of a status reply; each is required, so a reply missing any of
 * them fails to deserialize.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="Body")
public class XMLStatusAllBody {

	@Element(name="SignalStatistics")
	public XMLSignalStatistics SignalStatistics;
	
	@Element(name="StreamingStatus")
	public XMLStreamingStatus StreamingStatus;
	
	@Element(name="RecordingStatus")
	public XMLRecordingStatus RecordingStatus;
}
