/*
 * Parses a city list XML file into City objects with a pull parser. A city start tag creates a
 * City from its integer id attribute, the name, iconUrl, centerLat and centerLng child elements
 * fill it in, and the city end tag adds it to the list. If the file cannot be opened the result is
 * null; a parse or read error after that returns the cities added so far.
 */
package com.velnemex.taste.util;

import com.velnemex.taste.entity.City;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserUtil {
	
	private static XmlParserUtil util;
	
	public static XmlParserUtil getInstance(){
		return util == null ? new XmlParserUtil() : util;
	}
	
	public List<City> getCityList(String filePath) {
		List<City> list = null;
		InputStream inputStream = null;
		try {
			File file = new File(filePath);
			inputStream = new FileInputStream(file);
			list = new ArrayList<City>();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inputStream, "utf-8");
			City city = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name != null && name.trim().equals("city")) {
						city = new City();
						// A missing or non-numeric id attribute makes parseInt throw
						// NumberFormatException, which neither catch block handles.
						city.setCityId(Integer.parseInt(parser.getAttributeValue(null, "id")));
					}
					
					// The child tags must sit inside a city element, because city is only assigned
					// when a city tag starts.
					if (name != null && name.trim().equals("name")) {
						city.setName(parser.nextText());
					}
					
					if (name != null && name.trim().equals("iconUrl")) {
						city.setIconUrl(parser.nextText());
					}
					
					if (name != null && name.trim().equals("centerLat")) {
						// nextText leaves the parser on the element's end tag, so the next() at
						// the bottom of the loop continues after that element.
						city.setCenterLat(Double.parseDouble(parser.nextText()));
					}
					
					if (name != null && name.trim().equals("centerLng")) {
						city.setCenterLng(Double.parseDouble(parser.nextText()));
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name != null && name.equals("city")) {
						list.add(city);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
}
