/*
 * Pull-parses a UTF-8 XML stream and builds one XmlData for each "node" element, taking its gone
 * and name attributes and its text as the URL. A flag is set at the opening tag so text outside
 * nodes is ignored, and the entry is added to the list at the closing tag.
 */
package com.letv.component.feedback.datautils;

import android.util.Xml;

import com.letv.component.feedback.bean.XmlData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetXmlData {

	public List<XmlData> getDatas(InputStream in) throws IOException {
		List<XmlData> xmlDatas = new ArrayList<XmlData>();

		XmlData xmlData = null;
		XmlPullParser parser = Xml.newPullParser();
		boolean flag = false;

		try {
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					// 等到为node的时候，新建一个实体类，用于获取对应的值然后存起来
					if (nodeName.equals("node")) {
						xmlData = new XmlData();
						xmlData.setGone(parser.getAttributeValue(null, "gone"));
						xmlData.setName(parser.getAttributeValue(null, "name"));
						flag = true;
					}
					break;
				case XmlPullParser.TEXT:
					// 判断获取node的标签中的text的值
					if (flag) {
						// Each text event inside a node overwrites the URL, so if the text arrives
						// in several chunks only the last one is kept.
						String url = parser.getText();
						xmlData.setUrl(url);
					}
					break;
				case XmlPullParser.END_TAG:
					// 当等于node的终止标签时，就将创建的实体添加到list中
					if ("node".equals(parser.getName())) {
						xmlDatas.add(xmlData);
						flag = false;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return xmlDatas;
	}
}
