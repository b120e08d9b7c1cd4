/*
 * Checks the configuration entry points and how text and attributes are rewritten when the filter
 * runs in a SAX pipeline.
 */
package syrenia.xml.saxfilter;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class SaxFilterTest
{
   @Test
   public void configuredRulesTakeEffect() throws Exception
   {
      TestFilter filter = new TestFilter();
      // The later assertion shows that configure(null) does not stop rules from being added
      // afterwards.
      filter.configure(null);
      Properties p = new Properties();
      p.setProperty("r/a", "A[$]");
      filter.configure(p);
      // Rules from configure and addConfig both apply, and c has no rule, so it is left unchanged.
      filter.addConfig("r/b", "B[$]");
      assertEquals("<r><a>A[1]</a><b>B[2]</b><c>3</c></r>",
                   filter.filter("<r><a>1</a><b>2</b><c>3</c></r>"));
   }

   @Test
   public void textAroundChildIsMatchedAgainstParent() throws Exception
   {
      // z comes after child b and is matched again against r/a. The whitespace-only text in the
      // second a is left unchanged.
      assertEquals("<r><a>A[x]<b>B[y]</b>A[z]</a>\n <a> </a></r>",
                   new TestFilter("r/a", "A[$]", "r/a/b", "B[$]").filter("<r><a>x<b>y</b>z</a>\n <a> </a></r>"));
   }

   @Test
   public void attributeStepRewritesOnlyThatAttribute() throws Exception
   {
      // Only the id on c is rewritten. The id on r and n on c stay as they are.
      assertEquals("<r id=\"1\"><c id=\"I[2]\" n=\"3\"/></r>",
                   new TestFilter("r/c/@id", "I[$]").filter("<r id='1'><c id='2' n='3'/></r>"));
   }
}
