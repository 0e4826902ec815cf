/*
 * Receives lexer events: progress, document start and end, text and ignorable whitespace as char
 * buffer ranges, element starts, attributes and ends with prefix lengths, and a stop request
 * check.
 */
package ice.pilots.html4;

// ----------------------------------------------------------------------------
interface LexCallback
{
  void progress(int newProgress, ProgressDetail detail);

  void startDocument();

  void endDocument();

  void ignorableWhitespace(final char buffer[], int pos, int count);

  void characters(final char buffer[], int pos, int count);

  boolean isStopRequested();

  void startElement(Lex2 lex, final char buffer[], int pos, int count, int prefixLen, boolean isEmpty);

  void elementAttribute(final char buffer[], int pos, int count, int prefixLen, int valueOffset, int valueLen);

  void endElement(Lex2 lex, final char buffer[], int pos, int count, int prefixLen);

}
