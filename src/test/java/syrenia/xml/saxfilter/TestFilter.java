/*
 * Test-side ConfigurableSAXFilter that takes its rules as path and rule string pairs. It turns
 * each rule into a TextHandler that puts the matched text in place of $. It serializes a document
 * passed through the filter, either by a SAX pipeline or from any Source, into a string that the
 * tests compare.
 */
package syrenia.xml.saxfilter;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * The caller's part in the tests: a rule such as "X[$]" turns the text t into "X[t]".
 */
class TestFilter extends ConfigurableSAXFilter
{
   TestFilter(String... pathsAndRules)
   {
      // The arguments are read in order as path, rule pairs.
      for (int i=0; i<pathsAndRules.length; i+=2)
      {
         addConfig(pathsAndRules[i], pathsAndRules[i+1]);
      }
   }

   public TextHandler parseRule(final String entry)
   {
      return new TextHandler()
      {
         public String handle(String originalString)
         {
            // Every $ is replaced. "X[$]" on ab gives X[ab], and an entry with no $, such as "",
            // discards the text.
            return entry.replace("$", originalString);
         }
      };
   }

   /**
    * Runs xml through this filter in a SAX pipeline, on a namespace-aware parser.
    */
   String filter(String xml) throws Exception
   {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      // The parent is set on every call, so the same filter can run several documents. It must be
      // set before transform, since the SAXSource parses through this filter.
      setParent(factory.newSAXParser().getXMLReader());
      return transform(new SAXSource(this, new InputSource(new StringReader(xml))));
   }

   static String transform(Source source) throws Exception
   {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // With the XML declaration omitted, the output can equal the expected strings exactly.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter rtn = new StringWriter();
      transformer.transform(source, new StreamResult(rtn));
      return rtn.toString();
   }
}
