package com.brirevex;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
 * This class extends XmlParserBase and replaces some of the functions defined in it.
 */
public class XmlFormParser extends XmlParserBase {

    protected ValueStore	store;				// Holds the results.
    private String		currentName;
    private boolean		finished	= false;
    
    /** Creates a new instance of XmlFormParser */
    public XmlFormParser(String path) {
        super(path);
        
        // store is created only after super(path) returns, so it is still null while the base
        // constructor runs.
        store = new ValueStore();
    }
    
    /**
     * The same ValueStore instance is returned, so a later reset also clears what callers hold.
     */
    @Override
    public ResultNode getStore() {
        return store;
    }
    
    @Override
	public boolean isFinished()
	{
	    return finished;
	}

	/*
	 * Declare the parser as ready to use for another string.
	 */
    @Override
    public void reset()
    {
        super.reset();
        
        // store can still be null if reset runs from the base constructor, before store is
        // assigned.
        if (store != null) {
            store.clear();
        }
    }
    
    
// ----------
// DEFAULT HANDLERS
//
    
    /*
     * When an XML element starts.
     */
    @Override
    public void startElement( String uri, String element, String name, Attributes attrs) throws SAXException {
        
        // The path grows on every start tag, even after the parse is finished.
        currentPath += "/" + element;
        
        if (!isFinished()) {
            
            // Child handlers receive every start tag, whether or not it lies under basePath.
            for (XmlChildHandler child : childHandlers.values()) {
                child.startElement(uri, element, name, attrs);
            }
            
            // Once matching is set, every later element is pushed, even one outside basePath.
            if (currentPath.startsWith(basePath) || matching) {
                elementStack.push(element);

                // If this is a direct child of the matching XML path, and an attribute name defines an ID, store them.
                if (getDepth() == baseDepth)
                {
                    // At base depth both a name and an id attribute are added as keys; currentName
                    // ends as whichever comes last.
                    for (int index=0; index<attrs.getLength(); index++)
                    {
                        String localName = attrs.getLocalName(index);
                        String value     = attrs.getValue(index);
                                                    
                        // The attribute is a named field.
                        if (localName.equals("name") || localName.equals("id"))
                        {
                            store.addKey(value);
                            currentName = value;
                        }
                    }
                }

                // The node is not a leaf, so start collecting XML in case it will be xml data rather than plain text.
                if (getDepth() > baseDepth+1 && findChildHandler(currentPath) == null) {
                    // Nested elements without a handler of their own are written back as markup
                    // into xmlBuffer.
                    collectingXml = true;

                    if (xmlBuffer == null) {
                        xmlBuffer = new StringBuilder();
                    }
                    
                    xmlBuffer.append("<" + element);
                    int index;
                    for (index = 0; index < attrs.getLength(); index++) {
                        String localName = attrs.getLocalName(index);
                        String value     = attrs.getValue(index);
                                                    
                        xmlBuffer.append(" " + localName + "=\"" + value + "\"");
                    }
                    xmlBuffer.append(">");
                }
                
                matching = true;
            }
        }
    }

    /*
     * When character data of an XML element is read.
     */
    @Override
    public void characters( char[] ch, int start, int length) throws SAXException {

            if (!isFinished()) {

                // Pass the event to all matching child handlers.
                for (XmlChildHandler child : childHandlers.values()) {
                    child.characters(ch, start, length);                    
                }

                // Text of every element below base depth goes into the same buffer as the
                // collected markup.
                if (getDepth() > baseDepth) {
                    
                    if (xmlBuffer == null)
                        xmlBuffer = new StringBuilder();
                    
                    for (int index = start; index < start+length; index++) {
                        xmlBuffer.append(ch[index]);
                    }
                }
            }
    }
    
    /*
     * When an XML tag ends.
     */
    @Override
    public void endElement( String uri, String element, String name ) throws SAXException {
        
        if (!isFinished()) {
            // Pass the event to all matching child handlers.
            for (XmlChildHandler child : childHandlers.values()) {
                try {
                    // An IndexOutOfBoundsException from a child, such as the "DONE" signal this
                    // class throws, is dropped so it cannot end this parse.
                    child.endElement(uri, element, name);
                }
                catch(IndexOutOfBoundsException e) {
                }
            }
            
            if (currentPath.equals(basePath)) {
                finished = true;
                
                // The exception leaves endElement and stops the SAX parse; with finished set, any
                // later events are ignored.
                throw new IndexOutOfBoundsException("DONE");
            }
            
            if (matching) {
                // Keep adding the text to the buffer if we are in the process a container node (not leaf).
                if (getDepth() > baseDepth + 1) {
                    xmlBuffer.append("</" + element + ">");
                    collectingXml = false;
                }
                

                // Popped before the depth test, so getDepth below gives the parent's depth.
                elementStack.pop();
                if (getDepth() == baseDepth) {

                    String buffer = null;
                    if (xmlBuffer != null) {
                        buffer = xmlBuffer.toString();
                    }

                    // Collect the results of the finished child handlers under the current path.
                    ArrayList<Object>	child_list = new ArrayList<Object>();
                    for (XmlChildHandler child_handler : childHandlers.values())
                    {
                        if (child_handler.getPath().startsWith(currentPath) && child_handler.isFinished()) {
                            child_list.add(child_handler.getResult());
                        }
                    }
                    
                    // With no finished child the raw buffer is stored, which is null if nothing
                    // was collected.
                    if (child_list.size() == 0) {
                        store.put(currentName, buffer);
                        xmlBuffer = null;
                    }
                    else {
                        if (child_list.size() == 1) {
                            store.put(currentName, child_list.get(0));
                        }
                        else {
                            // With several children, all results go in as one ResultNode array
                            // value.
                            store.put(currentName, (Object) child_list.toArray(new ResultNode[child_list.size()]));
                        }
                        
                        xmlBuffer = null;
                    }
                
                    if (getDepth() == (baseDepth-1)) {
                        currentName = null;
                    }
                }
            }
            leaveElement(element);
        }
    }
}
