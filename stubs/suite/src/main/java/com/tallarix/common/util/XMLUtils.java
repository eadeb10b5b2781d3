// Stand-in for the suite's XML helper.
package com.tallarix.common.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class XMLUtils {
	public static void writeXML(Element element, OutputStream out) throws IOException {
		try {
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(element), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
}
