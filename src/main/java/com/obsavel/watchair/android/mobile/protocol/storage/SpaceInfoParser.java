/*
 * Turns an XML string into a list of SpaceInfo records in one forward pass of an XmlPullParser. A
 * SpaceInfo element opens a new record, the text of its Capacity, Available, Free and Used
 * children is copied into it, and the record joins the list when the SpaceInfo element closes. Tag
 * names are matched without regard to case, and other elements are passed over.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SpaceInfoParser
{
    /**
     * Returns null for null or empty input. If parsing fails, the exception is printed and
     * whatever list was built so far is returned: a partly filled list, or null if the failure
     * came before the document start event.
     */
    public ArrayList<SpaceInfo> parse(String xml_document) 
    {
    	SpaceInfo space_info = null;
    	// Stays null until the START_DOCUMENT event, which is also what the method returns when
    	// the parser fails before that event.
    	ArrayList<SpaceInfo> space_info_list = null;
    	
    	if(TextUtils.isEmpty(xml_document) == true)
    	{
			return null;
    	}
    	
          // we create a XmlPullParserFactory
          try 
          {
	          XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	          XmlPullParser parser = factory.newPullParser();  // create a parser from the factory
	          parser.setInput(new StringReader(xml_document)); // set input into the parser (String input wrapped in a StringReader)
	          int event = parser.getEventType(); // get initial eventType
	          
	          // Holds the text of the most recent TEXT event, so an END_TAG stores whatever text
	          // came just before it; for <Capacity>100</Capacity> the TEXT event sets "100" and
	          // the Capacity end tag copies it into capacity.
	          String tempVal = null;
	          
	          // Loop through pull events until we reach END_DOCUMENT
	          while (event != XmlPullParser.END_DOCUMENT) 
	          {
	              // Get the current tag
	              String tagname = parser.getName();
	
	              // React to different event types appropriately
	              switch (event) 
	              {
	                 case XmlPullParser.START_DOCUMENT:    
	                      space_info_list = new ArrayList<SpaceInfo>();
	                      break;
	                      
	                 case XmlPullParser.START_TAG:
	                      // tagname is only read under START_TAG and END_TAG, the events for which
	                      // the parser reports an element name.
	                      if (tagname.equalsIgnoreCase("SpaceInfo")) 
	                      {
	                    	  space_info = new SpaceInfo();
	                      }
	                      else if (tagname.equalsIgnoreCase("Capacity")) 
	                      {
	                          tempVal = parser.getText();
	                      }
	                      else if (tagname.equalsIgnoreCase("Available")) 
	                      {
	                          tempVal = parser.getText();
	                      }
	                      else if (tagname.equalsIgnoreCase("Free")) 
	                      {
	                          tempVal = parser.getText();
	                      }
	                      else if (tagname.equalsIgnoreCase("Used")) 
	                      {
	                          tempVal = parser.getText();
	                      }
	                      break;
	                      
	                 case XmlPullParser.END_TAG:
	                	 
	                      // A record is added only at its own end tag, so a SpaceInfo element the
	                      // input never closes is left out of the result.
	                      if (tagname.equalsIgnoreCase("SpaceInfo")) 
	                      {
	                    	  if(space_info != null)
	                    	  {
	                    		  space_info_list.add(space_info);
	                    	  }
	                      }
	                      else if (tagname.equalsIgnoreCase("Capacity")) 
	                      {
	                    	  // The null checks skip child values that appear before any SpaceInfo
	                    	  // element has opened.
	                    	  if(space_info != null)
	                    	  {
	                    		  space_info.capacity = tempVal;
	                    	  }
	                      }
	                      else if (tagname.equalsIgnoreCase("Available")) 
	                      {
	                    	  if(space_info != null)
	                    	  {
	                    		  space_info.available = tempVal;
	                    	  }
	                      }
	                      else if (tagname.equalsIgnoreCase("Free")) 
	                      {
	                    	  if(space_info != null)
	                    	  {
	                    		  space_info.free = tempVal;
	                    	  }
	                      }
	                      else if (tagname.equalsIgnoreCase("Used")) 
	                      {
	                    	  if(space_info != null)
	                    	  {
	                    		  space_info.used = tempVal;
	                    	  }
	                      }
	                      break;
	                      
	                 case XmlPullParser.TEXT: 
	                      tempVal = parser.getText();
	                	 
	                      break;
	                      
	                 default:
	                      break;
	              }
	
	              // next() skips no events, so comments and whitespace also come through the switch.
	              event = parser.next();
	          }
          } 
          catch (XmlPullParserException e) 
          {
			e.printStackTrace();
		} 
          catch (IOException e) 
          {
			e.printStackTrace();
		}
          
          return space_info_list;
      }
}
