/*
 * Checks the XMLStreamReader returned by wrap. Text and attribute values read through it already
 * carry their rules' results, whether read by getText, getElementText, the char-array accessors or
 * attribute lookup by index or by name. The wrapped reader also feeds a StAXSource to a
 * transformer.
 */
package syrenia.xml.saxfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stax.StAXSource;

import org.junit.Test;

public class StaxWrapTest
{
   private static XMLStreamReader wrap(String xml, String... pathsAndRules) throws Exception
   {
      return new TestFilter(pathsAndRules).wrap(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
   }

   @Test
   public void readsHandledTextAndAttributes() throws Exception
   {
      String xml = "<r><a>1</a><b>2</b><c id='x' n='y'>3</c></r>";
      String[] rules = {"r/a", "A[$]", "r/b", "B[$]", "r/c/@id", "I[$]"};
      XMLStreamReader r = wrap(xml, rules);
      // From the document start, three calls step to r, to a, and then to the text 1.
      r.next();
      r.next();
      r.next();
      assertEquals("A[1]", r.getText());
      // The next three calls step to the end of a, the start of b, and then the text 2.
      r.next();
      r.next();
      r.next();
      assertEquals("B[2]", r.getText());

      r = wrap(xml, rules);
      r.nextTag();
      r.nextTag();
      assertEquals("A[1]", r.getElementText());
      r.nextTag();
      assertEquals("B[2]", r.getElementText());
      r.nextTag();
      // id is at index 0, and looking it up by null namespace and local name gives the same
      // rewritten value. n has no rule, so it reads y.
      assertEquals("I[x]", r.getAttributeValue(0));
      assertEquals("I[x]", r.getAttributeValue(null, "id"));
      assertEquals("y", r.getAttributeValue(1));

      r = wrap("<r><c/></r>", rules);
      r.nextTag();
      r.nextTag();
      // When the attribute is absent, the lookup gives null and no rule is applied.
      assertNull(r.getAttributeValue(null, "id"));
   }

   @Test
   public void transformsThroughCharArrayAccessors() throws Exception
   {
      // The rule "" empties c's text 3, so c is serialized as an empty element.
      assertEquals("<r><a>A[1]</a><b>B[2]</b><c id=\"I[x]\"/></r>",
                   TestFilter.transform(new StAXSource(wrap("<r><a>1</a><b>2</b><c id='x'>3</c></r>",
                                                            "r/a", "A[$]", "r/b", "B[$]", "r/c", "",
                                                            "r/c/@id", "I[$]"))));
      XMLStreamReader r = wrap("<r><a>1</a></r>", "r/a", "A[$]");
      r.nextTag();
      r.nextTag();
      r.next();
      // Start and length are read together with the array, and they describe the rewritten text
      // A[1].
      assertEquals("A[1]", new String(r.getTextCharacters(), r.getTextStart(), r.getTextLength()));
   }

   @Test(expected = XMLStreamException.class)
   public void nextTagOnTextThrows() throws Exception
   {
      // With no rules, the second nextTag meets the non-whitespace text "text". StAX requires
      // nextTag to throw in that case.
      XMLStreamReader r = wrap("<r>text<a/></r>");
      r.nextTag();
      r.nextTag();
   }
}
