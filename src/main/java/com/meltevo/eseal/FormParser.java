/*
 * Parses an XML form, either from a file path or from a string, into a dom4j document kept in the
 * instance, then reads element text by XPath. Both parsing constructors build their reader with
 * createReader. The no-argument constructor leaves the document null, so the XPath lookups work
 * only after a parsing constructor has run.
 */
package com.meltevo.eseal;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FormParser {	

	private  Document m_formDoc;
	
	// Reader that does not resolve external entities or DTDs
	static SAXReader createReader() throws DocumentException {
		SAXReader saxReader = new SAXReader();
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// The SAXException is wrapped so that callers handle only DocumentException.
			throw new DocumentException(e);
		}
		return saxReader;
	}

	static Document parseText(String text) throws DocumentException {
		return createReader().read(new StringReader(text));
	}

	public Document FormPathParser(String xmlFormPath) throws DocumentException {
		SAXReader saxReader = createReader();  		 
		 return saxReader.read(new File(xmlFormPath));

	}

	public FormParser(String xmlFormPath) throws DocumentException  {
		
			m_formDoc = FormPathParser(xmlFormPath);
		
	}

	// The second argument only selects parsing from text instead of a file path
	public FormParser(String xmlForm,String unused) throws DocumentException {	
		
				m_formDoc=parseText(xmlForm);
			
			
		}
	
	/**
	 * m_formDoc stays null here, so any getTextByXpath call throws NullPointerException.
	 */
	public FormParser() {
	
	}
	public String getTextByXpath(String xPath){
		// selectSingleNode returns null when nothing matches, and getText then throws
		// NullPointerException.
		Node node=m_formDoc.selectSingleNode(xPath);
		return node.getText();

	}
	public String getTextByXpath(String xPath,int index){
		List docList=m_formDoc.selectNodes(xPath);
		// The index is zero-based, and an index outside the matches throws
		// IndexOutOfBoundsException.
		Node node=(Node)docList.get(index);
		return node.getText();	
	}
	
}
