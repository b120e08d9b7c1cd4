/*
 * Filters an XML document through a ConfigurableSAXFilter whose rules are read from a properties
 * file, where each rule is a String.format pattern given the matched text as its one argument.
 * main loads and applies the rules, then reads the document either through a StAX reader wrapped
 * by the filter or through the filter chained over a namespace-aware SAX parser, and an identity
 * transformer writes the result to standard output.
 */
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

import syrenia.xml.saxfilter.ConfigurableSAXFilter;
import syrenia.xml.saxfilter.TextHandler;

/**
 * A caller's part: each rule is a String.format pattern applied to the matched text.
 * Arguments: RULES.properties DOC.xml [stax]
 */
public class FormatRuleFilter extends ConfigurableSAXFilter
{
   public TextHandler parseRule(final String entry)
   {
      return new TextHandler()
      {
         public String handle(String originalString)
         {
            // For example, the entry "[%s]" turns the text abc into [abc].
            return String.format(entry, originalString);
         }
      };
   }

   public static void main(String[] args) throws Exception
   {
      FormatRuleFilter filter = new FormatRuleFilter();
      Properties rules = new Properties();
      try (Reader in = new FileReader(args[0]))
      {
         rules.load(in);
      }
      filter.configure(rules);
      Source source;
      // Any third argument chooses StAX, whatever its text.
      if (args.length > 2)
      {
         source = new StAXSource(filter.wrap(XMLInputFactory.newInstance().createXMLStreamReader(
            new FileReader(args[1]))));
      }
      else
      {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         factory.setNamespaceAware(true);
         // The parent must be set before transform runs, since the SAXSource parses through this
         // filter.
         filter.setParent(factory.newSAXParser().getXMLReader());
         source = new SAXSource(filter, new InputSource(args[1]));
      }
      TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(System.out));
      System.out.println();
   }
}
