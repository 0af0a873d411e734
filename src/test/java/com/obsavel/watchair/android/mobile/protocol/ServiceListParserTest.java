/*
 * Tests of two box-reply parsers, each fed an XML string that reply() wraps in the MML envelope.
 * getServiceInformationListParser turns a ServiceInformationList into ServiceInformation objects,
 * and its parse() returns a result code. getStatusAllParser reads streaming and recording status.
 * Each test builds a parser from a complete reply and calls parse() before reading any results.
 */
package com.obsavel.watchair.android.mobile.protocol;

import static org.junit.Assert.assertEquals;

import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getServiceInformationListParser;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getStatusAllParser;
import com.obsavel.watchair.android.mobile.protocol.storage.RecInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The box's reply to a channel-list request, read into services, and its status reply while recording. */
@RunWith(RobolectricTestRunner.class)
public class ServiceListParserTest {

    /**
     * Wraps a body in the envelope with the given result code; the rest of the header is fixed.
     */
    private static String reply(int code, String body) {
        return "<MML><Hdr><Version>1.0</Version><SessionID>S1</SessionID><Result><RequestCmdId>0</RequestCmdId>"
                + "<Code>" + code + "</Code><Description>d</Description></Result></Hdr><Body>" + body + "</Body></MML>";
    }

    @Test
    public void servicesWithoutUniqueIdAreDroppedAndTheChannelNameAttributeWins() {
        // Three services: the first has a channel_name attribute inside ExtendedName, the second
        // has an empty UniqueId, and the third has plain ExtendedName text.
        getServiceInformationListParser parser = new getServiceInformationListParser(reply(0,
                "<ServiceInformationList>"
                        + "<ServiceInformation><UniqueId>11</UniqueId><MajorChannelNumber>7</MajorChannelNumber>"
                        + "<MinorChannelNumber>1</MinorChannelNumber><ShortName>KABC-HD</ShortName>"
                        + "<ExtendedName><channel_name text=\"KABC\"/></ExtendedName></ServiceInformation>"
                        + "<ServiceInformation><UniqueId></UniqueId><ShortName>ghost</ShortName></ServiceInformation>"
                        + "<ServiceInformation><UniqueId>12</UniqueId><MajorChannelNumber>2</MajorChannelNumber>"
                        + "<MinorChannelNumber>1</MinorChannelNumber><ExtendedName>KCBS</ExtendedName></ServiceInformation>"
                        + "</ServiceInformationList>"));
        // parse returns 0 and keeps two services. The one with the empty id is dropped, and the
        // others keep their order.
        assertEquals(0, parser.parse());
        assertEquals(2, parser.get_service_info_list().size());
        ServiceInformation first = parser.get_service_info_list().get(0);
        assertEquals("7", first.get_major_channel_number());
        // The attribute's value becomes the extended name rather than the ShortName; plain text is
        // used where there is no attribute.
        assertEquals("KABC", first.get_extended_name());
        assertEquals("KCBS", parser.get_service_info_list().get(1).get_extended_name());
    }

    @Test
    public void aMissingListIsEmptyOnlyWhenTheBoxSaysNoValue() {
        // A 102 code with no list parses as success with an empty list. A 0 code with no list, or
        // a reply with no Result or Body at all, returns 2003.
        assertEquals(0, new getServiceInformationListParser(reply(102, "")).parse());
        assertEquals(2003, new getServiceInformationListParser(reply(0, "")).parse());
        assertEquals(2003, new getServiceInformationListParser("<MML><Hdr/></MML>").parse());
    }

    @Test
    public void aRecordingInTheStatusKeepsItsIdApartFromItsChannel() {
        // The recording status holds one Info entry with RecID 3 on channel 7.1.
        getStatusAllParser parser = new getStatusAllParser(reply(0, "<StreamingStatus><Status>0</Status></StreamingStatus>"
                + "<RecordingStatus><Status>1</Status><Info><RecID>3</RecID><MajorChannelNo>7</MajorChannelNo>"
                + "<MinorChannelNo>1</MinorChannelNo><Title>News</Title></Info></RecordingStatus><SignalStatistics/>"));
        assertEquals(0, parser.parse());
        RecInfo recording = parser.getRecordingStatus().getRecInfoList().get(0);
        // The recording id 3 and the major channel 7 are each read from their own element and are
        // not mixed up.
        assertEquals(3, recording.getSRecId());
        assertEquals("7", recording.getMajorChannelNo());
    }
}
