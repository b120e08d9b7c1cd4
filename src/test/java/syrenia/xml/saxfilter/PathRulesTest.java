/*
 * Checks which nodes path rules rewrite: namespace-qualified steps, wildcard steps, elements
 * nested inside elements of the same name, and which rule wins when several match. Each case runs
 * a small document through TestFilter and compares the serialized output.
 */
package syrenia.xml.saxfilter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathRulesTest
{
   private static String filter(String xml, String... pathsAndRules) throws Exception
   {
      return new TestFilter(pathsAndRules).filter(xml);
   }

   @Test
   public void namespaces() throws Exception
   {
      String xml = "<r xmlns=\"urn:x\"><a>1</a><y:a xmlns:y=\"ns\">2</y:a></r>";
      // An unqualified path matches elements in any namespace, so both a elements are rewritten.
      assertEquals("<r xmlns=\"urn:x\"><a>X[1]</a><y:a xmlns:y=\"ns\">X[2]</y:a></r>",
                   filter(xml, "r/a", "X[$]"));
      // Quoted steps name a namespace URI. ns:a matches the element written with the prefix y,
      // because its URI is ns.
      assertEquals("<r xmlns=\"urn:x\"><a>X[1]</a><y:a xmlns:y=\"ns\">Y[2]</y:a></r>",
                   filter(xml, "\"urn:x\":r/\"urn:x\":a", "X[$]", "*:r/ns:a", "Y[$]"));
      // The namespace on each wildcard step still applies, so the a element in namespace ns is
      // left as it is.
      assertEquals("<r xmlns=\"urn:x\"><a>X[1]</a><y:a xmlns:y=\"ns\">2</y:a></r>",
                   filter(xml, "\"urn:x\":*/\"urn:x\":*", "X[$]"));
      assertEquals(xml, filter(xml, "\"urn:y\":r/a", "X[$]"));
   }

   @Test
   public void wildcards() throws Exception
   {
      String xml = "<r><a id='i'>1</a><x><a>2</a></x></r>";
      assertEquals("<r><a id=\"I[i]\">X[1]</a><x><a>X[2]</a></x></r>",
                   filter(xml, "*/a", "X[$]", "*/@id", "I[$]"));
      // The a directly under r is not rewritten here, so a wildcard between two named steps stands
      // for at least one element.
      assertEquals("<r><a id=\"i\">1</a><x><a>X[2]</a></x></r>", filter(xml, "r/*/a", "X[$]"));
      assertEquals("<r><a id=\"i\">X[1]</a><x><a>X[2]</a></x></r>", filter(xml, "r/*", "X[$]"));
      // A path must start at the root element, so a bare "a" matches nothing.
      assertEquals("<r><a id=\"i\">1</a><x><a>2</a></x></r>", filter(xml, "a", "X[$]"));
   }

   @Test
   public void lastRunIsSearchedAgainFurtherAlong() throws Exception
   {
      assertEquals("<a><x><b><y><b>X[T]</b></y></b></x></a>",
                   filter("<a><x><b><y><b>T</b></y></b></x></a>", "*/a/*/b", "X[$]"));
      // S sits at path b/b and T at b/b/b, and both are rewritten.
      assertEquals("<b><b>X[S]<b>X[T]</b></b></b>", filter("<b><b>S<b>T</b></b></b>", "*/b/b", "X[$]"));
      assertEquals("<b><b>S<b>T</b></b></b>", filter("<b><b>S<b>T</b></b></b>", "b/*/b/b", "X[$]"));
   }

   @Test
   public void bestMatch() throws Exception
   {
      String xml = "<r><a>1</a></r>";
      assertEquals("<r><a>B[1]</a></r>", filter(xml, "*/a", "A[$]", "r/a", "B[$]"));
      assertEquals("<r><a>A[1]</a></r>", filter(xml, "*/a", "A[$]", "r/*", "B[$]"));

      TestFilter filter = new TestFilter();
      filter.addDefaultConfig("*/a", "D[$]");
      filter.addConfig("r/*", "C[$]");
      // A rule from addConfig wins over a default rule, even where the default's path would win
      // between two ordinary rules.
      assertEquals("<r><a>C[1]</a></r>", filter.filter(xml));

      filter = new TestFilter();
      filter.addConfig("r/a", "C[$]");
      filter.addDefaultConfig("r/a", "D[$]");
      // With the same path, the ordinary rule wins over the default even though it is added first.
      assertEquals("<r><a>C[1]</a></r>", filter.filter(xml));
   }
}
