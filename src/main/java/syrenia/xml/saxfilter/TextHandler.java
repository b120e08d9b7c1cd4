package syrenia.xml.saxfilter;

import org.xml.sax.SAXException;

/**
 * This interface is to be implemented by classes that wish to handle
 * elements of text within a ConfigurableSAXFilter.
 *
 */

public interface TextHandler
{
   /**
    * When a ConfigurableSAXFilter class matches on a path, this method
    * will be called with the value of the text from the document.  The
    * returned text for this method will replace the text from the document.
    *
    */

   String handle(String originalString) throws SAXException;

}
