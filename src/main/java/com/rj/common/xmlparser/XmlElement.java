package com.rj.common.xmlparser;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of a Document. The Document arguments name the document the element was read
 * from; the element carries its own content.
 */
public class XmlElement {

    Element element;

    XmlElement(Element element) {
        this.element = element;
    }

    /** Text of the element and its descendants. */
    public String getText() {
        return element.getTextContent();
    }

    /** Text of a child element, looked up as Document.getValue does, or the default. */
    public String getText(Document document, String tag, String defaultValue) {
        return toDocument(document).getValue(tag, defaultValue);
    }

    /** The element as a Document of its own subtree. */
    public Document toDocument(Document document) {
        return new Document(element);
    }

    /** Inner content: the text when there are no child elements, else the child markup. */
    public String getContent(Document document) {
        boolean hasChildElements = false;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            hasChildElements |= n instanceof Element;
        }
        if (!hasChildElements) {
            return element.getTextContent();
        }
        StringWriter out = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                transformer.transform(new DOMSource(n), new StreamResult(out));
            }
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /** Direct children named tag, in document order. */
    public ArrayList<XmlElement> getChildren(String tag) {
        ArrayList<XmlElement> result = new ArrayList<XmlElement>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                result.add(new XmlElement((Element) n));
            }
        }
        return result;
    }

    /** Value of an XML attribute of this element, or the default when it is absent. */
    public String getAttributeValue(String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }
}
