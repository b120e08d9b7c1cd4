/*
 * Rewrites text and attribute values in an XML stream by matching the current element path against
 * configured path patterns, each bound to a TextHandler built by the subclass's parseRule. A
 * pattern is a slash-separated list of segments, each optionally namespace-qualified or marked "@"
 * for an attribute, with "*" segments as gaps. The same state serves SAX events (startDocument,
 * startElement, characters, endElement) and the XMLStreamReader proxy returned by wrap. Both push
 * a segment on _parseStack per element start and move patterns that can no longer match from
 * _activePaths onto _inactivePathsStack, restoring them at the element's end. Among several
 * matching patterns the one with fewest wildcards wins, with ties going to the one configured
 * first; configuration must be complete before startDocument or wrap copy the keys into the active
 * set.
 */
package syrenia.xml.saxfilter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This is a base class for SAX filters that can be configured instead of just coded.
 *
 */

public abstract class ConfigurableSAXFilter extends XMLFilterImpl
{
   private static final Log LOG = LogFactory.getLog(ConfigurableSAXFilter.class);
   /**
    * Keys compare equal by pattern string alone, so each pattern string holds one handler; the
    * key's order field sets its rank in _activePaths.
    */
   private Map<Path, TextHandler> _config = new HashMap<Path,TextHandler>();
   /**
    * Patterns that can still match at the current depth, iterated in configuration rank; rebuilt
    * from _config by initialize.
    */
   private SortedSet<Path> _activePaths;
   /**
    * Element segments from the root (index 0) to the current element; attribute segments are never
    * pushed.
    */
   private Stack<PathSegment> _parseStack;
   /**
    * One list per open element, holding the patterns pruned when that element started; popped and
    * re-added when it ends.
    */
   private Stack<List<Path>> _inactivePathsStack;
   /**
    * Text seen since the last element start or end; SAX chunks are joined here so each handler
    * call gets a whole run of text.
    */
   private StringBuilder _currentChars;

   /**
    * Configures this filter with a Properties object.  Implementers should
    * call addConfig(String path, String value) for each property entry in
    * their implementation of this method.
    *
    */

   public void configure(Properties p)
   {
      // A null Properties adds nothing.
      if (p != null)
      {
         // Keys and values are cast to String, so a non-String entry throws ClassCastException;
         // priority among these entries follows the entry set's iteration order, which Properties
         // does not keep in load order.
         for (Map.Entry<Object,Object> entry: p.entrySet())
         {
            addConfig((String)entry.getKey(), (String)entry.getValue());
         }
      }
   }

   /**
    * Adds a single path/value to the configuration for this filter.  The ordering
    * of calls to addConfig determines the priority of the configuration.
    *
    */

   public void addConfig(String path, String entry)
   {
      // The order is the current map size, so each new pattern ranks after all earlier ones.
      // Re-adding an existing pattern replaces the handler but HashMap keeps the first key, so the
      // pattern keeps its first rank; e.g. adding A, B, then A again leaves A at order 0 with the
      // new rule, and a pattern first added as a default keeps its default rank.
      _config.put(new Path(path, _config.size()), parseRule(entry));   
   }

   /**
    * Adds a default configuration for this filter.  These configurations WILL be overwritten by
    * configurations added with the addConfig method, despite the order in which addConfig
    * and addDefaultConfig methods are called.  If you wish to overwrite an entry added using the
    * addDefaultConfig method, use the same path in an addConfig entry.
    *
    */

   final protected void addDefaultConfig(String path, String entry)
   {
      // The offset sorts defaults after every addConfig entry in the active set, so on equal
      // wildcard counts an addConfig path wins. A rule already set for the same path is kept.
      Path key = new Path(path, _config.size()+1000000);
      if (!_config.containsKey(key))
      {
         // parseRule runs only for a new pattern, so a skipped default entry is never parsed.
         _config.put(key, parseRule(entry));
      }
   }

   /**
    * This method is used to parse the rule that should be executed when the
    * filter's path is matched.  This give implementers a great deal of flexibility,
    * but also keeps the classes in this package from having to implement their own parsing.
    *
    */

   public abstract TextHandler parseRule(String entry);

   public void startDocument() throws SAXException
   {
      // Runs before downstream handlers see the document, so every document starts with the full
      // active set and empty stacks.
      initialize();
      super.startDocument();
   }

   private void initialize()
   {
      // TreeSet orders by compareTo, which uses the order field, so candidate lists built from
      // this set arrive in configuration priority.
      _activePaths = new TreeSet<Path>(_config.keySet());
      _parseStack = new Stack<PathSegment>();
      _inactivePathsStack = new Stack<List<Path>>();
   }

   public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException
   {
      // Text pending before this tag belongs to the parent, so it is flushed while the stack and
      // active set still describe the parent.
      handleCurrentChars();
      // An AttributesImpl passed in is modified in place; any other Attributes is copied into one
      // so setValue can be used.
      AttributesImpl attsImpl = atts instanceof AttributesImpl ?
         (AttributesImpl)atts : new AttributesImpl(atts);

      // Without namespace processing the local name is empty, so the qualified name is used
      // instead; the segment is pushed before attributes are handled so attribute patterns see
      // this element as the top of the stack.
      _parseStack.push(new PathSegment(uri, "".equals(localName) ? qName : localName, false));
      // Attributes are rewritten before pruneActivePaths runs for this element, so they are tested
      // against the set left after pruning for the parent.
      for (int i=0; i < attsImpl.getLength(); i++)
      {
         String attName = attsImpl.getLocalName(i);
         if ("".equals(attName))
         {
            attName = attsImpl.getQName(i);
         }
         attsImpl.setValue(i, handleAttribute(attsImpl.getURI(i), attName, attsImpl.getValue(i)));
      }
      // Pushes exactly one list, matched by the single pop in endElement, keeping both stacks in
      // step with element depth.
      pruneActivePaths();
      // A fresh buffer, so this element's text starts empty.
      _currentChars = new StringBuilder();
      super.startElement(uri, localName, qName, attsImpl);
   }

   /**
    * Removes patterns whose isActive is false for the current stack and records them for
    * endElement to restore. A pattern removed at an outer element stays out for that element's
    * whole subtree, since only the remaining set is checked at deeper levels.
    */
   private void pruneActivePaths()
   {
      Iterator<Path> iter = _activePaths.iterator();
      List<Path> removedPaths = new LinkedList<Path>();
      while (iter.hasNext())
      {
         Path path = iter.next();
         if (!path.isActive())
         {
            iter.remove();
            removedPaths.add(path);
         }
      }
      _inactivePathsStack.push(removedPaths);
   }


   /**
    * A pattern is a candidate when its last segment equals this attribute and its other segments
    * match the element stack; only the best candidate's handler runs, and with no candidate the
    * value comes back unchanged.
    */
   private String handleAttribute(String namespace, String name, String value) throws SAXException
   {
      PathSegment attSeg = new PathSegment(namespace, name, true);
      // Debug strings are built only when debug logging is on, avoiding a concatenation per
      // attribute and per pattern.
      if (LOG.isDebugEnabled())
      {
         LOG.debug("Checking for match for attribute "+value);
      }
      List<Path> candidatePaths = new LinkedList<Path>();
      for (Path activePath: _activePaths)
      {
         if (LOG.isDebugEnabled())
         {
            LOG.debug("Considering path "+activePath);
         }
         if (activePath.isMatch(attSeg))
         {
            candidatePaths.add(activePath);
            if (LOG.isDebugEnabled())
            {
               LOG.debug("Path "+activePath+" is a match");
            }
         }
      }
      if (!candidatePaths.isEmpty())
      {
         Path path = selectBestMatch(candidatePaths);
         value = _config.get(path).handle(value);
         if (LOG.isDebugEnabled())
         {
            LOG.debug("Best match is "+path+".  New value is "+value);
         }
      }
      return value;
   }

   private Path selectBestMatch(List<Path> candidates)
   {
      Iterator<Path> iter = candidates.iterator();
      Path rtn = iter.next();
      while (iter.hasNext())
      {
         Path path = iter.next();
         if (path.countWildcards() < rtn.countWildcards())
         {
            rtn = path;
         }
      }
      return rtn;
   }

   /**
    * Sends the handled text downstream as one characters call; a null buffer (before any element
    * start) or an empty one sends nothing.
    */
   private void handleCurrentChars() throws SAXException
   {
      if (_currentChars != null && _currentChars.length() > 0)
      {
         String s = handleText(_currentChars.toString());
         super.characters(s.toCharArray(), 0, s.length());
      }
   }

   /**
    * Whitespace-only text is passed through without matching, so handlers never see it; the trim
    * is used only for the test and log, and the handler gets the text with its whitespace.
    */
   private String handleText(String s) throws SAXException
   {
      if (s.trim().length() > 0)
      {
         if (LOG.isDebugEnabled())
         {
            LOG.debug("Checking for match for text "+s.trim());
         }
         List<Path> candidatePaths = new LinkedList<Path>();
         for (Path activePath: _activePaths)
         {
            if (LOG.isDebugEnabled())
            {
               LOG.debug("Considering path "+activePath);
            }
            // The whole pattern is tested, so a pattern ending in an attribute segment never
            // matches text, because an attribute segment never equals an element segment from the
            // stack.
            if (activePath.isMatch())
            {
               candidatePaths.add(activePath);
               if (LOG.isDebugEnabled())
               {
                  LOG.debug("Path "+activePath+" is a match");
               }
            }
         }
         if (!candidatePaths.isEmpty())
         {
            Path path = selectBestMatch(candidatePaths);
            s = _config.get(path).handle(s);
            if (LOG.isDebugEnabled())
            {
               LOG.debug("Best match is "+path+".  New value is "+s);
            }
         }
      }
      return s;
   }

   public void characters(char[] ch, int start, int length) throws SAXException
   {
      // Only buffers; nothing goes downstream until the next start or end tag, so chunks "ab" and
      // "c" reach the handler as "abc".
      _currentChars.append(ch, start, length);
   }

   public void endElement(String uri, String localName, String qName)
      throws SAXException
   {
      // Flushed while this element is still on the stack, so its trailing text matches this
      // element's path.
      handleCurrentChars();
      // Text after this end tag belongs to the parent and starts in an empty buffer.
      _currentChars = new StringBuilder();
      _parseStack.pop();
      // Restores the patterns pruned when this element started, returning the active set to the
      // parent's state.
      for (Path path: _inactivePathsStack.pop())
      {
         _activePaths.add(path);
      }
      super.endElement(uri, localName, qName);
   }

   /**
    * Replaces toReplace only between double quotes; a quote is copied, then toggles the state.
    * With '/' to '`', "\"a/b\"/c" becomes "\"a`b\"/c", leaving only the unquoted slash as a
    * separator. An unbalanced quote leaves the rest of the string quoted.
    */
   private String replaceQuoted(String s, char toReplace, char replaceWith)
   {
      StringBuilder rtn = new StringBuilder();
      boolean quoted = false;
      for (int i=0; i<s.length(); i++)
      {
         char c = s.charAt(i);
         if (quoted && c == toReplace)
         {
            rtn.append(replaceWith);
         }
         else
         {
            rtn.append(c);
         }
         if (c == '"')
         {
            quoted = !quoted;
         }
      }
      return rtn.toString();
   }

   public XMLStreamReader wrap(XMLStreamReader delegate)
   {
      // The reader shares this filter's stacks and active set, and each wrap resets them, so one
      // instance tracks one reader or SAX parse at a time.
      initialize();
      return (XMLStreamReader)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                                                     new Class[] {XMLStreamReader.class},
                                                     new InvocationHandler() {
                                                        public Object invoke(Object obj, Method method, Object[] args) throws Throwable
                                                        {
                                                           try
                                                           {
                                                              String methodName = method.getName();
                                                              // Only events returned through doNext update the
                                                              // stack, so next and nextTag are routed through it
                                                              // rather than delegated.
                                                              if (methodName.equals("next"))
                                                              {
                                                                 return doNext(method, args);
                                                              }
                                                              else if (methodName.equals("nextTag"))
                                                              {
                                                                 // Follows the StAX nextTag contract, skipping
                                                                 // whitespace text, comments and processing
                                                                 // instructions, so every skipped event still passes
                                                                 // through doNext.
                                                                 Method nextMethod = XMLStreamReader.class.getMethod("next");
                                                                 int eventType = (Integer)doNext(nextMethod, args);
                                                                 while ((eventType == XMLStreamConstants.CHARACTERS &&
                                                                         delegate.isWhiteSpace()) ||
                                                                        (eventType == XMLStreamConstants.CDATA &&
                                                                         delegate.isWhiteSpace()) ||
                                                                        eventType == XMLStreamConstants.SPACE ||
                                                                        eventType == XMLStreamConstants.PROCESSING_INSTRUCTION ||
                                                                        eventType == XMLStreamConstants.COMMENT)
                                                                 {
                                                                    eventType = (Integer)doNext(nextMethod, args);
                                                                 }
                                                                 if (eventType != XMLStreamConstants.START_ELEMENT &&
                                                                     eventType != XMLStreamConstants.END_ELEMENT)
                                                                 {
                                                                    throw new XMLStreamException("found: " + eventType + ", expected START_ELEMENT or END_ELEMENT");
                                                                 }
                                                                 else
                                                                 {
                                                                    return eventType;
                                                                 }
                                                              }
                                                              else if (methodName.equals("getAttributeValue"))
                                                              {
                                                                 // The index form takes namespace and local name from
                                                                 // the delegate's attribute at that index.
                                                                 if (args.length == 1)
                                                                 {
                                                                    int idx = (Integer)args[0];
                                                                    return handleAttribute(delegate.getAttributeNamespace(idx),
                                                                                           delegate.getAttributeLocalName(idx),
                                                                                           (String)method.invoke(delegate, args));
                                                                 }
                                                                 else
                                                                 {
                                                                    // An attribute the element lacks has no text to handle.
                                                                    String value = (String)method.invoke(delegate, args);
                                                                    // The caller's namespace argument, which may be
                                                                    // null, becomes the segment's namespace; a null or
                                                                    // blank one gives a segment with no namespace.
                                                                    return value == null ? null : handleAttribute((String)args[0], (String)args[1], value);
                                                                 }
                                                              }
                                                              else if (methodName.equals("getText"))
                                                              {
                                                                 // Applies to any event's text, with the path as
                                                                 // tracked at that event.
                                                                 return handleText((String)method.invoke(delegate, args));
                                                              }
                                                              else if (methodName.equals("getElementText"))
                                                              {
                                                                 String rtn = handleText((String)method.invoke(delegate, args));
                                                                 // The reader now stands on the element's END_ELEMENT,
                                                                 // so the path steps out of it as next() does there.
                                                                 doNext(XMLStreamReader.class.getMethod("getEventType"), null);
                                                                 return rtn;
                                                              }
                                                              else if (methodName.equals("getTextCharacters"))
                                                              {
                                                                 // Every text accessor hands out the whole handled text
                                                                 // of the event, in an array of its own, so the text
                                                                 // starts at 0.
                                                                 char[] text = handleText(delegate.getText()).toCharArray();
                                                                 if (args == null || args.length == 0)
                                                                 {
                                                                    return text;
                                                                 }
                                                                 else
                                                                 {
                                                                    // Offsets refer to the handled text. Example:
                                                                    // handled text "hello" with sourceStart 2 and length
                                                                    // 10 copies "llo" and returns 3; sourceStart 9
                                                                    // clamps to 5 and copies nothing.
                                                                    int sourceStart = Math.min((Integer)args[0], text.length);
                                                                    int rtn = Math.min((Integer)args[3], text.length - sourceStart);
                                                                    System.arraycopy(text, sourceStart, (char[])args[1], (Integer)args[2], rtn);
                                                                    return rtn;
                                                                 }
                                                              }
                                                              else if (methodName.equals("getTextStart"))
                                                              {
                                                                 // Always 0, because getTextCharacters returns the
                                                                 // handled text in an array of its own.
                                                                 return 0;
                                                              }
                                                              else if (methodName.equals("getTextLength"))
                                                              {
                                                                 // The handled length, which can differ from the
                                                                 // delegate's own text length.
                                                                 return handleText(delegate.getText()).length();
                                                              }
                                                              else
                                                              {
                                                                 // All other methods reach the delegate unchanged.
                                                                 return method.invoke(delegate, args);
                                                              }
                                                           }
                                                           catch (InvocationTargetException e)
                                                           {
                                                              // Unwraps reflection's wrapper so callers see the
                                                              // delegate's own exception, such as
                                                              // XMLStreamException.
                                                              throw e.getTargetException();
                                                           }
                                                        }

                                                        // Invokes the given method on the delegate and
                                                        // treats its int result as the current event,
                                                        // updating the stack as startElement and endElement
                                                        // do; other events leave the state alone. It also
                                                        // serves getElementText, with getEventType reporting
                                                        // the END_ELEMENT already reached.
                                                        private Object doNext(Method method, Object[] args) throws IllegalAccessException, InvocationTargetException
                                                        {
                                                           int rtn = (Integer)method.invoke(delegate, args);
                                                           switch (rtn)
                                                           {
                                                              case XMLStreamConstants.START_ELEMENT:
                                                              {
                                                                 String localName = delegate.getLocalName();
                                                                 _parseStack.push(new PathSegment(delegate.getNamespaceURI(),
                                                                                                  "".equals(localName) ? delegate.getName().getLocalPart() : localName,
                                                                                                  false));
                                                                 // Pruning runs before the caller can read
                                                                 // attributes, so in reader mode attributes are
                                                                 // tested against the set pruned for their own
                                                                 // element.
                                                                 pruneActivePaths();
                                                                 break;
                                                              }
                                                              case XMLStreamConstants.END_ELEMENT:
                                                              {
                                                                 _parseStack.pop();
                                                                 for (Path path: _inactivePathsStack.pop())
                                                                 {
                                                                    _activePaths.add(path);
                                                                 }
                                                                 break;
                                                              }
                                                           }
                                                           return rtn;
                                                        }
                                                     });
   }

   /**
    * A pattern split on unquoted slashes into segments, plus its configuration rank.
    */
   private class Path implements Comparable<Path>
   {
      private LinkedList<PathSegment> _segments = new LinkedList<PathSegment>();
      private String _segmentString;
      private int _order;

      public Path(String s, int order)
      {
         _segmentString = s;
         _order = order;
         s = replaceQuoted(s, '/', '`');
         String[] tokens = s.split("/");
         for (String token: tokens)
         {
            token = token.replace("`", "/");
            _segments.add(new PathSegment(token));
         }
      }

      /**
       * Walks pattern segments alongside the stack from the root, keeping a pattern while it could
       * match the current element or a descendant. Reaching a "*" ends the walk with true, and a
       * pattern longer than the stack stays active. A pattern ending exactly at the current
       * element stays active; one ending above it or differing at a level does not. For "a/b": [a]
       * and [a,b] are active, [a,b,c] and [x] are not.
       */
      public boolean isActive()
      {
         Iterator<PathSegment> pathIter = _segments.iterator();
         // A pattern with no segments never stays active.
         if (!pathIter.hasNext())
         {
            return false;
         }
         PathSegment pathSegment = pathIter.next();
         for (int i=0; i<_parseStack.size(); i++)
         {
            if (pathSegment.matchesAny())
            {
               return true;
            }
            PathSegment stackSegment = _parseStack.get(i);
            if (!pathSegment.equals(stackSegment))
            {
               return false;
            }
            else
            {
               if (!pathIter.hasNext())
               {
                  return i == _parseStack.size() - 1;
               }
               pathSegment = pathIter.next();
            }
         }
         return true;
      }

      public boolean isMatch()
      {
         return isMatch(false);
      }

      /**
       * Segments are grouped into runs split by "*" segments, and indexOf finds the runs in order.
       * Without a leading "*" the first run must start at the root; with one it may start
       * anywhere. An inner "*" covers one or more elements, as each later run is searched from one
       * past the previous run's end, and a trailing "*" accepts any remaining depth, including
       * none. Consecutive "*" segments act as one.
       */
      private boolean isMatch(boolean skipLastSegment)
      {
         LinkedList<PathSegment> segments = _segments;
         if (skipLastSegment)
         {
            segments = new LinkedList<PathSegment>(_segments);
            segments.removeLast();
         }
         List<List<PathSegment>> subpaths = new LinkedList<List<PathSegment>>();
         List<PathSegment> subpath = new LinkedList<PathSegment>();
         // Taken before wildcards are dropped from the runs, since only it records whether the
         // pattern starts with "*".
         boolean firstSubpathMatchesAny = !segments.isEmpty() ? segments.getFirst().matchesAny() : false;
         for (PathSegment segment: segments)
         {
            if (!segment.matchesAny())
            {
               subpath.add(segment);
            }
            else
            {
               if (!subpath.isEmpty())
               {
                  subpaths.add(subpath);
                  subpath = new LinkedList<PathSegment>();
               }
            }
         }
         if (!subpath.isEmpty())
         {
            subpaths.add(subpath);
         }
         // A pattern made only of "*" segments, or left empty after dropping its last segment, has
         // no runs and matches at any depth.
         if (!subpaths.isEmpty())
         {
            int parseStackIdx = -1;
            boolean firstInList = true;
            List<List<PathSegment>> runs = subpaths;
            // If every run was found but the last one stopped short of the current element, the
            // last run is searched again from one past where it started.
            while (parseStackIdx < _parseStack.size())
            {
               for (List<PathSegment> nextSubpath: runs)
               {
                  parseStackIdx = indexOf(nextSubpath, parseStackIdx+1);
                  if (parseStackIdx != -1)
                  {
                     // A non-negative index of at most 0 means the run starts at the root, which
                     // an anchored first run requires.
                     if (!firstInList || firstSubpathMatchesAny || parseStackIdx <= 0)
                     {
                        // Moves to one past the run's last element.
                        parseStackIdx += nextSubpath.size();
                        firstInList = false;
                        continue;
                     }
                  }
                  return false;
               }
               // Without a trailing "*", the last run must end at the top of the stack.
               if (segments.getLast().matchesAny() ||
                   parseStackIdx == _parseStack.size())
               {
                  return true;
               }
               runs = subpaths.subList(subpaths.size()-1, subpaths.size());
               parseStackIdx -= runs.get(0).size();
               firstInList = subpaths.size() == 1;
            }
         }
         return true;
      }

      /**
       * The pattern's last segment is the receiver, so its wildcards apply to the attribute; the
       * remaining segments must match the element stack.
       */
      public boolean isMatch(PathSegment segment)
      {
         if (_segments.getLast().equals(segment))
         {
            return isMatch(true);
         }
         return false;
      }

      /**
       * Returns the first index at or after startIndex where every segment of the run equals
       * consecutive stack elements, or -1. A run that would reach past the top of the stack does
       * not match: [b,c] gives 1 on [a,b,c] and -1 on [a,b].
       */
      private int indexOf(List<PathSegment> path, int startIndex)
      {
         for (int i=startIndex; i<_parseStack.size(); i++)
         {
            PathSegment stackSegment = _parseStack.get(i);
            if (path.get(0).equals(stackSegment))
            {
               boolean match = true;
               Iterator<PathSegment> iter = path.iterator();
               iter.next();
               for (int j = i+1; iter.hasNext() && j< _parseStack.size(); j++)
               {
                  if (!iter.next().equals(_parseStack.get(j)))
                  {
                     match = false;
                     break;
                  }
               }
               if (match && !iter.hasNext())
               {
                  return i;
               }
            }
         }
         return -1;
      }

      /**
       * Counts only segments for which matchesAny is true, so "ns:*" and "@*" rank as specific as
       * named segments in selectBestMatch.
       */
      public int countWildcards()
      {
         int rtn = 0;
         for (PathSegment segment: _segments)
         {
            if (segment.matchesAny())
            {
               rtn++;
            }
         }
         return rtn;
      }

      public String toString()
      {
         return _segmentString;
      }

      /**
       * Ignores the order, so a key taken from _activePaths finds its handler in _config by
       * pattern string.
       */
      public boolean equals(Object obj)
      {
         return _segmentString.equals(((Path)obj)._segmentString);
      }

      public int hashCode()
      {
         return _segmentString.hashCode();
      }

      /**
       * Sorts by rank alone; lower orders, added earlier, come first, and defaults follow every
       * addConfig entry added before them.
       */
      public int compareTo(Path o)
      {
         int diff = _order - o._order;
         if (diff == 0)
         {
            return 0;
         }
         else if (diff > 0)
         {
            return 1;
         }
         else
         {
            return -1;
         }
      }
   }

   /**
    * Either a parsed pattern segment or a concrete element or attribute taken from the document.
    */
   private class PathSegment
   {
      private String _namespace;
      private String _nodeName;
      private boolean _isAttribute = false;

      public PathSegment(String s)
      {
         // Hides colons inside quotes, so the first unquoted colon separates namespace from name.
         s = replaceQuoted(s, ':', '`');
         int i = s.indexOf(":");
         if (i > -1)
         {
            _namespace = s.substring(0, i).replace("`", ":");
            if (_namespace.startsWith("\"") && _namespace.endsWith("\""))
            {
               _namespace = _namespace.substring(1, _namespace.length()-1);
            }
            // A namespace of "*" becomes null, which accepts any namespace.
            if (_namespace.equals("*"))
            {
               _namespace = null;
            }
            _nodeName = s.substring(i+1).replace("`", ":");
         }
         else
         {
            _nodeName = s.replace("`", ":");
         }
         if (_nodeName.startsWith("@"))
         {
            _nodeName = _nodeName.substring(1).replace("`", ":");
            _isAttribute = true;
         }
      }

      /**
       * A blank namespace becomes null, so a pattern with an explicit namespace never equals an
       * element that has none.
       */
      public PathSegment(String namespace, String nodeName, boolean isAttribute)
      {
         if (namespace != null && namespace.trim().length() == 0)
         {
            namespace = null;
         }
         _namespace = namespace;
         _nodeName = nodeName;
         _isAttribute = isAttribute;
      }

      /**
       * Asymmetric: the receiver's null namespace and "*" name accept anything, the argument's do
       * not, so callers pass the pattern segment as the receiver. The attribute flags must agree.
       */
      public boolean equals(Object obj)
      {
         PathSegment other = (PathSegment)obj;
         if (_isAttribute ^ other._isAttribute)
         {
            return false;
         }
         if (_namespace != null && !_namespace.equals(other._namespace))
         {
            return false;
         }
         if ("*".equals(_nodeName))
         {
            return true;
         }
         return _nodeName.equals(other._nodeName);
      }

      /**
       * Only an unqualified "*" element segment is a gap; "ns:*" matches any name in ns but counts
       * as one ordinary element.
       */
      public boolean matchesAny()
      {
         return _namespace == null && !_isAttribute && "*".equals(_nodeName);
      }

      public String toString()
      {
         return _namespace+"\t"+_nodeName+"\t"+_isAttribute;
      }
   }
}
