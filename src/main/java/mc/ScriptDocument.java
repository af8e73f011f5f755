/*
 * Holds a small XML-like element tree and a tiny script language, both built on slot arrays
 * obtained from Main0. Element nodes keep child and trailing-text pairs, attribute pairs, a tag
 * and leading text. toXmlString and toUtf8 serialize them, and parse builds them from the static
 * source bytes, either from a compact binary form that uses the tokens table or from UTF-8 XML.
 * parseSpec lexes and parses script text into a table of function objects, and callFunction walks
 * their syntax trees with evalNode in a fresh scope. The readers, lexer and parser keep their
 * positions in static fields, so calls must not overlap, and parseXml needs initUtf8Table to have
 * run first.
 */
package mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

final class ScriptDocument {

	/* Factory / Accessors */
static Object[] createNode(String tag) {
	// New elements start with empty text and no child or attribute list; those lists are created
	// lazily by the mutators below.
	if (tag == null) {
		throw new NullPointerException();
	}
	Object[] node = Main0.allocWidget(0, 4);
	setTagName(node, tag);
	setText(node, "");
	return node;
}

/**
 * deepCopy uses this so a copy keeps the original's leading text; both arguments must be non-null.
 */
private static Object[] createNodeWithText(String tag, String text) {
	if (tag == null) {
		throw new NullPointerException();
	}
	if (text == null) {
		throw new NullPointerException();
	}
	Object[] node = Main0.allocWidget(0, 4);
	setTagName(node, tag);
	setText(node, text);
	return node;
}

/**
 * Only the even indexes, which hold names, are compared, so a value that happens to equal the name
 * never matches; a node without a list answers false.
 */
static boolean hasAttribute(Object[] node, String name) {
	Vector attrList = getAttributeList(node);
	if (attrList != null) {
		int count = attrList.size() / 2;
		for (int i = 0; i < count; i++) {
			if (attrList.elementAt(i * 2).equals(name)) {
				return true;
			}
		}
	}
	return false;
}

/**
 * An existing name keeps its position and has its value replaced in place; a null value deletes
 * the pair instead, and deleting the last pair sets the list back to null. A null value for a name
 * that is absent changes nothing, although an empty list may have been attached by then.
 */
static void setAttribute(Object[] node, String name, String value) {
	Vector attrList = getAttributeList(node);
	if (attrList == null) {
		attrList = new Vector();
		setAttributeList(node, attrList);
	}
	int count = attrList.size() / 2;
	for (int i = 0; i < count; i++) {
		if (attrList.elementAt(i * 2).equals(name)) {
			if (value != null) {
				attrList.setElementAt(value, i * 2 + 1);
			} else {
				// Both removals use the same index: once the name is gone, its value shifts down
				// into that slot.
				attrList.removeElementAt(i * 2);
				attrList.removeElementAt(i * 2);
				if (attrList.size() == 0) {
					setAttributeList(node, null);
				}
			}
			return;
		}
	}
	if (value != null) {
		attrList.addElement(name);
		attrList.addElement(value);
	}
}

static String getAttribute(Object[] node, String name) {
	Vector attrList = getAttributeList(node);
	if (attrList == null) {
		return null;
	}
	int count = attrList.size() / 2;
	for (int i = 0; i < count; i++) {
		if (attrList.elementAt(i * 2).equals(name)) {
			return (String) attrList.elementAt(i * 2 + 1);
		}
	}
	return null;
}

static String getAttributeOr(Object[] node, String name, String defaultValue) {
	String value = getAttribute(node, name);
	return value == null ? defaultValue : value;
}

static int getIntAttribute(Object[] node, String name, int defaultValue) {
	return getIntAttributeRadix(node, name, defaultValue, 10);
}

/**
 * A missing or unparsable value falls back to the default; for example "1F" gives 31 with radix 16
 * but the default with radix 10.
 */
static int getIntAttributeRadix(Object[] node, String name, int defaultValue, int radix) {
	String value = getAttribute(node, name);
	if (value == null) {
		return defaultValue;
	}
	try {
		return Integer.parseInt(value, radix);
	} catch (NumberFormatException e) {
		return defaultValue;
	}
}

/**
 * Only the exact strings "t" and "f" are recognised; anything else, such as "true", returns the
 * default.
 */
static boolean getBoolAttribute(Object[] node, String name, boolean defaultValue) {
	String value = getAttribute(node, name);
	if (value == null) {
		return defaultValue;
	}
	if ("f".equals(value)) {
		return false;
	}
	if ("t".equals(value)) {
		return true;
	}
	return defaultValue;
}

/**
 * ensureChildList receives a non-null dummy here only so that an empty list is attached when none
 * exists; an index past the end then fails in Vector.elementAt. Child i sits at index 2i and its
 * trailing text at 2i+1.
 */
static Object[] getChild(Object[] node, int index) {
	ensureChildList(node, "");
	Vector childList = getChildList(node);
	return (Object[]) childList.elementAt(index * 2);
}

static String getChildText(Object[] node, int index) {
	ensureChildList(node, "");
	Vector childList = getChildList(node);
	return (String) childList.elementAt(index * 2 + 1);
}

/**
 * ensureChildList null-checks the text before it is stored as the trailing text of the child at
 * index.
 */
static void setChildText(Object[] node, int index, String text) {
	ensureChildList(node, text);
	Vector childList = getChildList(node);
	childList.setElementAt(text, index * 2 + 1);
}

/**
 * The node and then its text go in at 2*index and 2*index+1, shifting later pairs up by two; an
 * index equal to getChildCount appends.
 */
private static void insertChild(Object[] node, int index, Object[] child, String text) {
	ensureChildList(node, child);
	Vector childList = getChildList(node);
	if (text == null) {
		throw new NullPointerException("stringValue null");
	}
	childList.insertElementAt(child, index * 2);
	childList.insertElementAt(text, index * 2 + 1);
}

static void insertChild(Object[] node, int index, Object[] child) {
	insertChild(node, index, child, "");
}

/**
 * A new child gets an empty trailing text, which appendText later extends when text follows the
 * child.
 */
static void addChild(Object[] node, Object[] child) {
	ensureChildList(node, child);
	Vector childList = getChildList(node);
	childList.addElement(child);
	childList.addElement("");
}

/**
 * While the node has no children, text goes into its own text; otherwise it goes onto the trailing
 * text of the last child. Parsing <a>x<b/>y</a> therefore leaves a with text "x" and child b with
 * trailing text "y".
 */
private static void appendText(Object[] node, String text) {
	Vector childList = getChildList(node);
	if (text == null) {
		throw new NullPointerException("value null");
	}
	if (childList == null) {
		if (getText(node) == "") {
			setText(node, text);
		} else {
			setText(node, new StringBuffer().append(getText(node)).append(text).toString());
		}
	} else {
		int last = getChildCount(node) - 1;
		String appended = new StringBuffer().append(getChildText(node, last)).append(text).toString();
		setChildText(node, last, appended);
	}
}

/**
 * When the list holds exactly one pair, the whole list is dropped whatever index is passed, so
 * getChildCount returns 0 again; otherwise the pair at index is removed together with its trailing
 * text. A node with no list throws ArrayIndexOutOfBoundsException.
 */
static void removeChild(Object[] node, int index) {
	Vector childList = getChildList(node);
	if (childList == null) {
		throw new ArrayIndexOutOfBoundsException();
	}
	if (childList.size() == 2) {
		setChildList(node, null);
	} else {
		childList.removeElementAt(index * 2);
		childList.removeElementAt(index * 2);
	}
}

	/* DOM API aliases */
static int getChildCount(Object[] node) {
	// Counts pairs, so a list that getChild attached empty still reports 0.
	Vector childList = getChildList(node);
	if (childList == null) {
		return 0;
	}
	return childList.size() / 2;
}

static String getTag(Object[] node) {
	return getTagName(node);
}

static String getTextContent(Object[] node) {
	return getText(node);
}

/**
 * Unlike setText, this refuses null; writeElement would otherwise fail in appendEscaped on a null
 * text.
 */
static void setTextChecked(Object[] node, String value) {
	if (value == null) {
		throw new NullPointerException("value null");
	}
	setText(node, value);
}

	/* Serialization */
private static void trimChildren(Object[] node) {
	Vector childList = getChildList(node);
	if (childList != null) {
		childList.trimToSize();
	}
	Vector attrList = getAttributeList(node);
	if (attrList != null) {
		attrList.trimToSize();
	}
}

static String toXmlString(Object[] node) {
	StringBuffer buf = new StringBuffer();
	writeElement(node, buf);
	return buf.toString();
}

/**
 * An element with empty text and no children is written as a self-closing tag. Otherwise its own
 * text follows the start tag, then come the children, then the end tag. Every element ends with a
 * newline, for example <a k='v'/> followed by "\n".
 */
private static StringBuffer writeElement(Object[] node, StringBuffer buf) {
	buf.append('<');
	buf.append(getTagName(node));
	writeAttributes(node, buf);
	
	String text = getText(node);
	if ("".equals(text) && getChildCount(node) == 0) {
		buf.append("/>\n");
	} else {
		buf.append('>');
		if (!"".equals(text)) {
			appendEscaped(buf, text);
		}
		writeChildren(node, buf);
		buf.append('<');
		buf.append('/');
		buf.append(getTagName(node));
		buf.append(">\n");
	}
	return buf;
}

	/**
	 * Each child is followed by its trailing text, mirroring the way appendText stored the text
	 * that came after that child.
	 */
	private static void writeChildren(Object[] node, StringBuffer buf) {
	int childCount = getChildCount(node);
	for (int i = 0; i < childCount; i++) {
		Object[] child = getChild(node, i);
		writeElement(child, buf);
		
		String childText = getChildText(node, i);
		if (!"".equals(childText)) {
			appendEscaped(buf, childText);
		}
	}
}

/**
 * Values are single-quoted, which is why appendEscaped escapes the apostrophe; names are written
 * without escaping.
 */
private static void writeAttributes(Object[] node, StringBuffer buf) {
	Vector attrList = getAttributeList(node);
	if (attrList == null) {
		return;
	}
	int count = attrList.size() / 2;
	for (int i = 0; i < count; i++) {
		String key = (String) attrList.elementAt(i * 2);
		String value = (String) attrList.elementAt(i * 2 + 1);
		buf.append(' ');
		buf.append(key);
		buf.append("='");
		appendEscaped(buf, value);
		buf.append('\'');
	}
}

/**
 * Only &, < and ' are replaced: "a<b's" becomes "a&lt;b&apos;s". The chars > and " pass unchanged,
 * which both the single-quoted attribute form and readText accept.
 */
private static void appendEscaped(StringBuffer buf, String text) {
	for (int i = 0; i < text.length(); i++) {
		switch (text.charAt(i)) {
		case '&':
			buf.append("&amp;");
			break;
		case '<':
			buf.append("&lt;");
			break;
		case '\'':
			buf.append("&apos;");
			break;
		default:
			buf.append(text.charAt(i));
			break;
		}
	}
}

	/* DOM extensions */
private static void ensureChildList(Object[] node, Object value) {
	if (value == null) {
		throw new NullPointerException("value null");
	}
	Vector childList = getChildList(node);
	if (childList == null) {
		setChildList(node, new Vector());
	}
}

/**
 * Copies every child element recursively and builds new child and attribute Vectors, so editing
 * the copy leaves the original intact. The trailing-text Strings and the attribute names and
 * values are shared, which does not matter because Strings are immutable.
 */
static Object[] deepCopy(Object[] node) {
	Object[] copy = createNodeWithText(getTagName(node), getText(node));
	Vector childList = getChildList(node);
	if (childList != null) {
		Vector newChildList = new Vector(childList.size());
		int count = childList.size() / 2;
		for (int i = 0; i < count; i++) {
			newChildList.addElement(deepCopy((Object[]) childList.elementAt(i * 2)));
			newChildList.addElement(childList.elementAt(i * 2 + 1));
		}
		setChildList(copy, newChildList);
	}
	Vector attrList = getAttributeList(node);
	if (attrList != null) {
		setAttributeList(copy, copyVector(attrList));
	}
	return copy;
}

	/**
	 * Shallow copy: the new Vector holds the same element references.
	 */
	static Vector copyVector(Vector original) {
	Vector copy = new Vector(original.size());
	for (int i = 0, size = original.size(); i < size; i++) {
		copy.addElement(original.elementAt(i));
	}
	return copy;
}

// Element slots: 0 children (node, trailing text pairs), 1 attributes (name, value pairs), 2 tag, 3 text

private static Vector getChildList(Object[] node) {
	// A null in slot 0 means the element has no children.
	return (Vector) Main0.refData(node)[0];
}

private static void setChildList(Object[] node, Vector childList) {
	Main0.refData(node)[0] = childList;
}

static Vector getAttributeList(Object[] node) {
	return (Vector) Main0.refData(node)[1];
}

private static void setAttributeList(Object[] node, Vector attrList) {
	Main0.refData(node)[1] = attrList;
}

private static String getTagName(Object[] node) {
	return (String) Main0.refData(node)[2];
}

private static void setTagName(Object[] node, String tagName) {
	Main0.refData(node)[2] = tagName;
}

private static String getText(Object[] node) {
	return (String) Main0.refData(node)[3];
}

private static void setText(Object[] node, String text) {
	Main0.refData(node)[3] = text;
}

static byte[] toUtf8(Object[] node) {
	String xml = toXmlString(node);
	return encodeUtf8(xml);
}

/**
 * Encodes a String as UTF-8 by hand. A high surrogate must be followed by a low one, and the pair
 * is joined into one code point before encoding; otherwise ScriptError code 0 is thrown with the
 * string and the char codes.
 */
static byte[] encodeUtf8(String s) {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	for (int i = 0, end = s.length(); i < end; i++) {
		int c = s.charAt(i);
		if (c >= 0xD800 && c <= 0xDBFF) {
			int firstSurrogate = c;
			i++;
			if (i == s.length()) {
				throw new ScriptError(0,
					new StringBuffer().append("Invalid surrogate in ").append(s)
						.append(" ").append(firstSurrogate).toString());
			}
			c = s.charAt(i);
			if (c < 0xDC00 || c > 0xDFFF) {
				throw new ScriptError(0,
					new StringBuffer().append("Invalid surrogate in ").append(s)
						.append(" ").append(firstSurrogate).append(" ").append(c).toString());
			}
			// For example, U+D83D followed by U+DE00 gives 0x10000 + 0x3D*0x400 + 0x200 = 0x1F600.
			int cp = 0x10000 + (firstSurrogate - 0xD800) * 0x400 + (c - 0xDC00);
			c = cp;
		}
		// The size of the code point picks one to four bytes: U+00E9 is below 0x800 and becomes C3
		// A9, while 0x1F600 becomes F0 9F 98 80.
		if (c < 0x80) {
			buf.write(c);
		} else if (c < 0x800) {
			buf.write(0xC0 | (c >> 6));
			buf.write(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			buf.write(0xE0 | (c >> 12));
			buf.write(0x80 | ((c >> 6) & 0x3F));
			buf.write(0x80 | (c & 0x3F));
		} else {
			buf.write(0xF0 | (c >> 18));
			buf.write(0x80 | ((c >> 12) & 0x3F));
			buf.write(0x80 | ((c >> 6) & 0x3F));
			buf.write(0x80 | (c & 0x3F));
		}
	}
	return buf.toByteArray();
}

	/* Parsing */
static Object[] parse() {
	if (source.length < 2) {
		throw new ScriptError(1, "Empty file");
	}
	try {
		if ((source[0] & 0xFF) == 0xCA && (source[1] & 0xFF) == 0xFE) {
			return parseBinary();
		} else {
			return parseXml();
		}
	} catch (ScriptError e) {
		// A ScriptError gets the whole input appended as detail, decoded with the platform default
		// charset, and source is released before the error is rethrown. Other exceptions, such as
		// an index running past the end of a truncated binary file, are wrapped as ScriptError
		// code 1.
		e.appendDetail(new String(source));
		source = null;
		throw e;
	} catch (Exception e) {
		throw new ScriptError(1, e);
	}
}

		/**
		 * Input bytes for parse. Both readers set this back to null when they finish, so it must
		 * be assigned again before each parse.
		 */
		static byte[] source;

		/**
		 * String table for the binary form: index bytes below its size name an entry, and entry 0
		 * also marks elements that have no text or children.
		 */
		static Vector tokens;
	
		/**
		 * The two bytes consumed by readShort are the 0xCA 0xFE marker that parse has already
		 * checked; the rest is a single root element.
		 */
		private static Object[] parseBinary() {
	pos = 0;
	readShort();
	
	Object[] doc = readBinaryNode();
	source = null;
	return doc;
}

/**
 * Binary element layout: the tag through readString, then an attribute count byte with name and
 * value pairs. Unless the tag is token 0, an inline text string follows, then a child count byte
 * and each child followed by its trailing text.
 */
private static Object[] readBinaryNode() {
	Object[] node = createNode(readString());
	readBinaryAttributes(node);
	// elements named by the first token carry neither text nor children
	if (getTag(node) == tokens.elementAt(0)) {
		return node;
	}
	setTextChecked(node, readInlineString());
	return readBinaryChildren(node);
}

private static Object[] readBinaryAttributes(Object[] node) {
	// One unsigned byte, so an element holds at most 255 attributes; names may be tokens, but
	// values are always inline strings.
	int attrCount = readByte();

	for (int i = 0; i < attrCount; i++) {
		setAttribute(node, readString(), readInlineString());
	}
	return node;
}

private static Object[] readBinaryChildren(Object[] node) {
	// The child count is one byte, from 0 to 255. appendText runs after addChild, so each inline
	// string becomes the trailing text of the child just added.
	int childCount = readByte();
	for (int i = 0; i < childCount; i++) {
		addChild(node, readBinaryNode());
		appendText(node, readInlineString());
	}
	return node;
}

	/**
	 * Read offset into source, shared by the binary and XML readers and reset to 0 when each one
	 * starts.
	 */
	static int pos;

	/**
	 * Masks to 0..255; reading past the end throws ArrayIndexOutOfBoundsException, which parse
	 * wraps.
	 */
	private static int readByte() {
	return source[pos++] & 0xFF;
}

/**
 * Big-endian: the bytes 0x12 0x34 give 0x1234, since Java evaluates the left readByte first.
 */
private static int readShort() {
	return (readByte() << 8) | readByte();
}

// Small indices name an entry of the token table, larger ones are followed by an inline string
private static String readString() {
	// The index byte is always consumed; when it is not a token index, the string follows inline.
	int index = readByte();
	if (index < tokens.size()) {
		return (String) tokens.elementAt(index);
	} else {
		return readInlineString();
	}
}

/**
 * ScriptError.readUtf reads from a stream skipped to pos, and pos then advances by whatever
 * Main0.bytesReceived holds after the read. The counter is zeroed first and its earlier value is
 * restored in finally, even when reading fails. An IOException becomes ScriptError code 2.
 */
private static String readInlineString() {
	int currentLength = Main0.bytesReceived;
	Main0.bytesReceived = 0;
	try {
		ByteArrayInputStream is = new ByteArrayInputStream(source);
		is.skip(pos);
		return ScriptError.readUtf(is, Integer.MAX_VALUE);
	} catch (IOException e) {
		throw new ScriptError(2, e);
	} finally {
		pos += Main0.bytesReceived;
		Main0.bytesReceived = currentLength;
	}
}

/**
 * Holds the pending low surrogate of a four-byte UTF-8 sequence, or -1; readChar and readCharOrEof
 * return it before reading more bytes.
 */
private static int pushback;

/**
 * A synthetic root element sits at the bottom of elementStack so that top-level start tags have a
 * parent; at the end it must have exactly one child, which is returned. Each pass looks at the
 * current char: '<' begins markup, and anything else is text inside the open element, or must be
 * whitespace when only the root is open.
 */
private static Object[] parseXml() {
	pos = 0;
	pushback = -1;
	
	Stack elementStack = new Stack();
	Object[] root = createNode("root");
	elementStack.push(root);
	// At least four bytes are required before skipBom looks at the first three.
	ensureAvailable(4);
	skipBom();
	int ch = readChar();
	for (;;) {
		if (ch == '<') {
			switch (ch = readChar()) {
			// After '<?' or '<!' the next char decides: '[' starts CDATA, '-' starts a comment,
			// and anything else, such as an XML declaration or a DOCTYPE, is skipped up to the
			// next '>'.
			case '?':
			case '!':
				// directive or CDATA
				if ((ch = readChar()) == '[') {
					ch = readCData(ch, (Object[]) elementStack.peek());
				} else if (ch == '-') {
					// skip comment
					takeOutComment:
					for (;;) {
						// Scans for a "-->" run; the inner do-while keeps consuming dashes, so
						// "--->" also ends the comment, and any other char restarts the search.
						// The comment text is discarded.
						ch = readChar();
						do {
							if (ch != '-') {
								continue takeOutComment;
							}
						} while ((ch = readChar()) != '-'
								|| (ch = readChar()) != '>');
						break takeOutComment;
					}
				} else {
					// skip to next '>'
					while (ch != '>') {
						ch = readChar();
					}
				}
				break;
			case '/':
				// readEndTag gets the first char after "</".
				ch = readEndTag(readChar(), elementStack);
				break;
			default:
				ch = readStartTag(ch, elementStack);
				break;
			}
			// Each markup construct leaves ch on its closing '>', so the next char is read here.
			// End of input is accepted only here or during top-level whitespace; inside text, a
			// tag or a comment, readChar throws "Unexpected EOF" instead.
			if ((ch = readCharOrEof()) == -1) {
				break;
			}
		} else if (elementStack.size() == 1) {
			// Outside every element only whitespace may appear between constructs.
			if (isWhitespace(ch)) {
				if ((ch = skipWhitespace(ch)) == -1) {
					break;
				}
			} else {
				throw new ScriptError(1, 
						"Non-whitespace char at top level '" + (char) ch + "'");
			}
		} else {
			// readText returns the '<' that ends the text, and the next pass handles it as markup.
			ch = readText(ch, (Object[]) elementStack.peek());
		}

	}
	int rootChildCount;
	// Both an empty document and sibling top-level elements are rejected; "<a/><b/>" gives a count
	// of 2.
	if ((rootChildCount = getChildCount(root)) != 1) {
		throw new ScriptError(1, 
			new StringBuffer().append("Wrong number of root elements in XML: ")
			.append(rootChildCount).toString());
	}
	source = null;
	return getChild(root, 0);
}

private static void skipBom() {
	// skip UTF-8 byte order mark
	if (source[0] == (byte) 0xef && source[1] == (byte) 0xbb
			&& source[2] == (byte) 0xbf) {
		pos = 3;
	}
}


	/**
	 * Checks the current char and returns the one after it, so on success the caller continues
	 * with a fresh char.
	 */
	private static int expectChar(int expected, int ch) {
	if (ch != expected) {
		throw new ScriptError(1, 
			new StringBuffer().append("Read char '").append((char) ch)
			.append("', expected '").append((char) expected).append("'.").toString());
	}
	return readChar();
}

/**
 * Spaces may follow the name before '>'. The innermost open element is popped before the names are
 * compared, so </b> while <a> is open fails with both names in the message.
 */
private static int readEndTag(int ch, Stack parents) {
	StringBuffer nameBuilder = new StringBuffer();
	ch = readName(ch, nameBuilder);
	String strName = nameBuilder.toString();
	if (ch != '>') {
		throw new ScriptError(1, "Tag does not end with >");
	}

	Object[] parent = (Object[]) parents.pop();
	if (!strName.equals(getTag(parent))) {
		throw new ScriptError(1, 
			new StringBuffer().append("End tag ").append(strName)
			.append(" does not match ").append("start tag ")
			.append(getTag(parent)).toString());
	}
	trimChildren(parent);
	return ch;
}

/**
 * The new element is added to the current parent at once. Only a tag without '/' is pushed, so
 * text and tags after an empty element such as <br/> belong to the parent.
 */
private static int readStartTag(int ch, Stack parents) {
	StringBuffer nameBuilder = new StringBuffer();
	ch = readName(ch, nameBuilder);
	String name = nameBuilder.toString();
	// Tag names pass through the entities table, so a name listed there is replaced by its mapped
	// string.
	name = resolveEntity(name);
	Object[] child = createNode(name);
	ch = readXmlAttributes(ch, child);

	addChild((Object[]) parents.peek(), child);
	if (ch == '/') {
		ch = readChar();
	} else {
		parents.push(child);
	}
	if (ch != '>') {
		throw new ScriptError(1, "Tag does not end with >");
	}
	return ch;
}

/**
 * A name starts with a letter, '_' or ':' and continues with letters, digits, '.', '-', '_' or
 * ':'. Trailing whitespace is skipped, so the returned char is the first non-space after the name.
 */
private static int readName(int ch, StringBuffer nameBuilder) {
	if (!isNameStart(ch)) {
		throw new ScriptError(1, 
			new StringBuffer().append("Invalid char ").append(ch).append(" as start of Name").toString());
	}
	do {
		nameBuilder.append((char) ch);
	} while (isLetterOrDigit(ch = readChar()) || ch == '.' || ch == '-'
			|| ch == '_' || ch == ':');
	
	ch = skipSpaces(ch);
	return ch;
}

/**
 * Loops while the current char can start a name, stopping at '/' or '>'. Spaces are allowed on
 * both sides of '=' (readName skips those before it); attribute names pass through the entities
 * table, values do not.
 */
private static int readXmlAttributes(int ch, Object[] node) {
	while (isNameStart(ch)) {
		StringBuffer attrNameBuilder = new StringBuffer(50);
		StringBuffer attrValBuilder = new StringBuffer(50);

		ch = readName(ch, attrNameBuilder);
		ch = expectChar('=', ch);

		ch = skipSpaces(ch);
		ch = readAttrValue(ch, attrValBuilder);
		setAttribute(node, resolveEntity(attrNameBuilder.toString()), attrValBuilder.toString());
	}
	return ch;
}

/**
 * Either quote may open the value, and only the same quote closes it, so 'say "hi"' keeps the
 * double quotes. References are decoded and a literal '<' is an error. The char after the closing
 * quote is returned with spaces skipped.
 */
private static int readAttrValue(int start, StringBuffer valueBuilder) {
	if (start != '"' && start != '\'') {
		throw new ScriptError(1, 
			"Attribute value not started with '\"' or '''");
	}
	int terminator = start;
	int ch = readChar();
	while (ch != terminator) {
		if (ch == '<') {
			throw new ScriptError(1, "No '<' allowed in attribute value");
		} else if (ch == '&') {
			// readReference returns the char after the reference body, normally ';', which the
			// readChar below then skips.
			ch = readReference(ch, valueBuilder);
		} else {
			valueBuilder.append((char) ch);
		}
		ch = readChar();
	}
	ch = readChar();
	ch = skipSpaces(ch);
	return ch;
}

/**
 * Called with ch at '[' after "<!"; skipCdataStart must then find "CDATA[". Chars are collected
 * until a '>' arrives while the buffer ends in "]]". Those two brackets are cut off, and non-empty
 * content is added as text with no whitespace collapsing and no reference decoding.
 */
private static int readCData(int ch, Object[] parent) {
	StringBuffer charBuffer = new StringBuffer();
	skipCdataStart();
	for (;;) {
		if (((ch = readChar()) == '>') && endsWithCdataClose(charBuffer)) {
			charBuffer.setLength(charBuffer.length() - "]]".length());
			if (charBuffer.length() > 0) {
				appendText(parent, new String(charBuffer));
			}
			return ch;
		}
		charBuffer.append((char) ch);
	}
}

/**
 * Reads exactly six chars, so any other spelling, such as a lowercase cdata, is an error.
 */
private static int skipCdataStart() {
	int ch = readChar();
	int ch1 = readChar();
	int ch2 = readChar();
	int ch3 = readChar();
	int ch4 = readChar();
	int ch5 = readChar();
	if (ch == 'C' && ch1 == 'D' && ch2 == 'A' && ch3 == 'T' && ch4 == 'A' && ch5 == '[') {
		return ch5;
	} else {
		throw new ScriptError(1, "Invalid CDATA section");
	}
}

/**
 * Needs at least two chars in the buffer; "]]" at its end means the '>' just read closes the
 * section, so "a]]>" yields "a".
 */
private static boolean endsWithCdataClose(StringBuffer charBuffer) {
	int pos = charBuffer.length() - 1;
	if (pos <= 0 || charBuffer.charAt(pos) != ']' || charBuffer.charAt(pos - 1) != ']') {
		return false;
	}
	return true;
}

// Collapses each run of whitespace to one space; returns the '<' that ends the text
private static int readText(int ch, Object[] parent) {
	// Leading whitespace is dropped by skipSpaces, while a run just before '<' leaves one space: "
	// a \n b  <" becomes "a b ". Whitespace-only text adds nothing. The text goes through
	// appendText, so after a child element it becomes that child's trailing text.
	StringBuffer valueBuilder = new StringBuffer();
	while (true) {
		int start = skipSpaces(ch);
		while (true) {
			ch = start;
			if (start != '<') {
				if (ch == '&') {
					// The return value is ignored, and the readChar after it skips the reference's
					// terminating ';'.
					readReference(ch, valueBuilder);
					start = readChar();
					continue;
				}
				if (isWhitespace(ch)) {
					valueBuilder.append(' ');
					break;
				}
				valueBuilder.append((char) ch);
				start = readChar();
				continue;
			}
			String strValue = valueBuilder.toString();
			if (strValue.length() > 0) {
				appendText(parent, strValue);
			}
			return ch;
		}
	}
}

	/**
	 * Uses readChar, so running out of input here throws, unlike skipWhitespace, which may end at
	 * -1.
	 */
	private static int skipSpaces(int ch) {
	for (; isWhitespace(ch); ch = readChar())
		;
	return ch;
}

/**
 * Returns -1 at end of input, which lets parseXml finish after trailing whitespace.
 */
private static int skipWhitespace(int ch) {
	while (isWhitespace(ch)) {
		if ((ch = readCharOrEof()) == -1) {
			break;
		}
	}
	return ch;
}

/**
 * Only space, tab, CR and LF count; other Unicode spaces are treated as ordinary chars.
 */
private static boolean isWhitespace(int ch) {
	if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
		return true;
	}
	return false;
}

/**
 * Called with ch at '&'. "&#" leads to a numeric reference; otherwise only the five predefined XML
 * entity names are decoded, and any other name throws.
 */
private static int readReference(int ch, StringBuffer b) {
	if ((ch = readChar()) == '#') {
		ch = readCharReference(ch, b);
	} else {
		StringBuffer nameBuilder = new StringBuffer();
		ch = readName(ch, nameBuilder);
		String entity = nameBuilder.toString();
		if ("amp".equals(entity)) {
			b.append('&');
		} else if ("lt".equals(entity)) {
			b.append('<');
		} else if ("gt".equals(entity)) {
			b.append('>');
		} else if ("quot".equals(entity)) {
			b.append('"');
		} else if ("apos".equals(entity)) {
			b.append('\'');
		} else {
			throw new ScriptError(1, 
				new StringBuffer().append("Character reference ").append(entity)
				.append(" not recognized").toString());
		}
	}
	return ch;
}

/**
 * A leading 'x' switches to hex, so "&#65;" and "&#x41;" both give 'A'. The chars up to ';' are
 * parsed and cast to a single char; a bad number becomes ScriptError code 1.
 */
private static int readCharReference(int ch, StringBuffer b) {
	int radix = 10;
	if ((ch = readChar()) == 'x') {
		radix = 16;
		ch = readChar();
	}
	StringBuffer refBuffer = new StringBuffer();
	do {
		refBuffer.append((char) ch);
	} while ((ch = readChar()) != ';');
	try {
		b.append((char) Integer.parseInt(refBuffer.toString(), radix));
	} catch (NumberFormatException e) {
		throw new ScriptError(1, e);
	}
	return ch;
}

/**
 * Lookup table that resolveEntity applies to element and attribute names; it must be non-null
 * before parseXml reads a tag.
 */
static Hashtable entities;

private static String resolveEntity(String name) {
	return entities.containsKey(name) ? (String) entities.get(name) : name;
}

// UTF-8 Parsing

	private static boolean lacksBytes(int howmany) {
	if (source.length - pos < howmany) {
		return true;
	}
	return false;
}

/**
 * Sequence length for each lead byte value, filled by initUtf8Table; a zero entry marks a byte
 * that cannot start a sequence.
 */
static byte[] utf8Lengths;

/**
 * Lead bytes 0x00-0x7F take one byte, 0xC0-0xDF two, 0xE0-0xEF three and 0xF0-0xF7 four. The
 * continuation bytes 0x80-0xBF and the bytes 0xF8-0xFF stay 0, so the readers reject them as
 * "Invalid byte".
 */
static void initUtf8Table() {
	utf8Lengths = new byte[256];
	for (int i = 0; i < 128; i++) {
		utf8Lengths[i] = 1;
	}
	for (int i = 192; i < 224; i++) {
		utf8Lengths[i] = 2;
	}
	for (int i = 224; i < 240; i++) {
		utf8Lengths[i] = 3;
	}
	for (int i = 240; i < 248; i++) {
		utf8Lengths[i] = 4;
	}
}

/**
 * A pending low surrogate is returned first. Otherwise the length of the lead byte picks the
 * branch, and ensureAvailable throws "Unexpected EOF" when a sequence is cut short.
 */
private static int readChar() {
	if (pushback != -1) {
		int ch = pushback;
		pushback = -1;
		return ch;
	}
	
	ensureAvailable(1);
	int byte1 = source[pos++] & 0xFF;
	switch (utf8Lengths[byte1]) {
	case 1:
		return byte1;
	case 2:
		ensureAvailable(1);
		// Five payload bits from the lead byte and six from the second: C3 A9 gives (0x03 << 6) |
		// 0x29 = 0xE9.
		return (byte1 & ((1 << 5) - 1)) << 6 | (source[pos++] & (1 << 6) - 1);
	case 3: {
		ensureAvailable(2);
		byte byte2 = source[pos++];
		byte byte3 = source[pos++];
		if ((byte2 & 0xC0) != 0x80 || (byte3 & 0xC0) != 0x80) {
			throw new ScriptError(1, 
				new StringBuffer().append("Invalid bytes ").append(byte1).append(" ")
					.append(byte2).append(" ").append(byte3).toString());
		}
		// Four bits, then six, then six: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
		return (byte1 & 0x0F) << 12 | (byte2 & 0x3F) << 6 | (byte3 & 0x3F);
	}
	case 4: {
		ensureAvailable(3);
		byte byte2 = source[pos++];
		byte byte3 = source[pos++];
		byte byte4 = source[pos++];
		if ((byte2 & 0xC0) != 0x80 || (byte3 & 0xC0) != 0x80 || (byte4 & 0xC0) != 0x80) {
			throw new ScriptError(1, 
				new StringBuffer().append("Invalid bytes ").append(byte1).append(" ")
					.append(byte2).append(" ").append(byte3).append(" ").append(byte4).toString());
		}
		int codepoint = (byte1 & 0x07) << 18 | (byte2 & 0x3F) << 12
				| (byte3 & 0x3F) << 6 | (byte4 & 0x3F);
		// split into a surrogate pair, the low half is returned by the next read
		pushback = (codepoint - 0x10000) % 0x400 + 0xDC00;
		// For U+1F600, 0xF600 / 0x400 = 0x3D gives the high surrogate 0xD83D returned here, and
		// 0xF600 % 0x400 = 0x200 leaves the low surrogate 0xDE00 in pushback.
		return (codepoint - 0x10000) / 0x400 + 0xD800;
	}
	default:
		throw new ScriptError(1, 
			new StringBuffer().append("Invalid byte ").append(byte1).toString());
	}
}

private static void ensureAvailable(int howmany) {
	if (source.length - pos >= howmany) {
		return;
	}
	throw new ScriptError(1, "Unexpected EOF");
}

/**
 * Decodes like readChar, except that an empty remainder at the start of a char returns -1 instead
 * of throwing; a sequence cut off midway still throws.
 */
private static int readCharOrEof() {
	int ch;
	if ((ch = pushback) != -1) {
		pushback = -1;
		return ch;
	}
	
	if (lacksBytes(1)) {
		return -1;
	}
	
	int byte1 = source[pos++] & 0xFF;
	switch (utf8Lengths[byte1]) {
	case 1:
		return byte1;
	case 2:
		ensureAvailable(1);
		return (byte1 & ((1 << 5) - 1)) << 6 | (source[pos++] & (1 << 6) - 1);
	case 3: {
		ensureAvailable(2);
		byte byte2 = source[pos++];
		byte byte3 = source[pos++];
		if ((byte2 & 0xC0) != 0x80 || (byte3 & 0xC0) != 0x80) {
			throw new ScriptError(1, 
				new StringBuffer().append("Invalid bytes ").append(byte1).append(" ")
					.append(byte2).append(" ").append(byte3).toString());
		}
		return (byte1 & 0x0F) << 12 | (byte2 & 0x3F) << 6 | (byte3 & 0x3F);
	}
	case 4: {
		ensureAvailable(3);
		byte byte2 = source[pos++];
		byte byte3 = source[pos++];
		byte byte4 = source[pos++];
		if ((byte2 & 0xC0) != 0x80 || (byte3 & 0xC0) != 0x80 || (byte4 & 0xC0) != 0x80) {
			throw new ScriptError(1, 
				new StringBuffer().append("Invalid bytes ").append(byte1).append(" ")
					.append(byte2).append(" ").append(byte3).append(" ").append(byte4).toString());
		}
		int codepoint = (byte1 & 0x07) << 18 | (byte2 & 0x3F) << 12
				| (byte3 & 0x3F) << 6 | (byte4 & 0x3F);
		// split into a surrogate pair, the low half is returned by the next read
		pushback = (codepoint - 0x10000) % 0x400 + 0xDC00;
		return (codepoint - 0x10000) / 0x400 + 0xD800;
	}
	default:
		throw new ScriptError(1, 
			new StringBuffer().append("Invalid byte ").append(byte1).toString());
	}
}

// Character Classes

	private static boolean isLetter(int c) {
	// ASCII letters plus the Latin-1 letters U+00C0-U+00FF, leaving out U+00D7 and U+00F7, the
	// multiplication and division signs.
	return (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')
			|| ('\u00C0' <= c && c <= '\u00D6') || ('\u00D8' <= c && c <= '\u00F6') || ('\u00F8' <= c && c <= '\u00FF'));
}

private static boolean isLetterOrDigit(int c) {
	return (isLetter(c) || ('0' <= c && c <= '9'));
}

private static boolean isNameStart(int c) {
	return (isLetter(c) || c == '_' || c == ':');
}

// Script Parser Functions

	private static final Hashtable keywords;

	static {
		// The list alternates keyword and id and is read here in pairs. The ids match the TT_
		// constants: while maps to TT_WHILE (5) and true to TT_TRUE (63). The words do, switch,
		// this and new get ids that have no TT_ constant in this class.
		Vector keywordList = Main.splitList("if,2,else,3,for,4,while,5,do,6,switch,7,return,8,break,9,continue,10,null,11,true,63,false,64,this,12,var,13,new,14");
		keywords = new Hashtable(keywordList.size() / 2);
		int count = keywordList.size() / 2;
		for (int i = 0; i < count; i++) {
			String word = (String) keywordList.elementAt(i * 2);
			int id = Integer.parseInt((String) keywordList.elementAt(i * 2 + 1));
			keywords.put(word, new Integer(id));
		}
	}

/**
 * Each definition in spec adds an entry from its name to a function object, and an empty spec
 * gives an empty table. Lexer state is reset here and cleared in finally, even when a ScriptError
 * stops the parse.
 */
static Hashtable parseSpec(String spec) {
	Hashtable rows = new Hashtable();
	if (spec.length() == 0) {
		return rows;
	}

	// The lexer always reads one char ahead through advanceChar, so the last token needs a char
	// after it. A trailing space provides that char, and textPos then reaching the length signals
	// EOF; without it, "f(){}" would read past the end while lexing the final brace.
	if (!isWhitespace(spec.charAt(spec.length() - 1))) {
		spec = new StringBuffer().append(spec).append(' ').toString();
	}
	text = spec;
	textPos = 0;
	tokenText = null;
	// curChar starts as a space so the first nextToken skips it and loads the first real char.
	curChar = ' ';
	nextToken();
	try {
		while (tokenType != TT_EOF) {
			parseSpecEntry(rows);
		}
	} finally {
		text = null;
		textPos = 0;
		tokenText = null;
		tokenType = TT_EOF;
	}
	return rows;
}

// name(var a, var b) { ... }
private static void parseSpecEntry(Hashtable table) {
	int i;
	// The current token is taken as the function name, using tokenText, which holds the most
	// recent identifier. Each parameter must be written as var name, and the body must be a brace
	// block; a later definition with the same name replaces the earlier one in the table.
	String key = tokenText;
	Vector argVec = new Vector();
	nextToken();
	expectToken(TT_LPAREN);
	if (tokenType != TT_RPAREN) {
		while (true) {
			expectToken(TT_VAR);
			argVec.addElement(tokenText);
			nextToken();
			if (tokenType != TT_COMMA) {
				break;
			}
			nextToken();
		}
	}
	expectToken(TT_RPAREN);
	String args[] = new String[argVec.size()];
	int length = args.length;
	for (i = 0; i < length; i++) {
		args[i] = (String) argVec.elementAt(i);
	}
	table.put(key, makeFunction(args, parseBlock()));
}

/**
 * Statements up to the matching '}' are collected and empty statements (N_NONE) dropped. The
 * closing brace is consumed, and makeBlock returns a lone statement unwrapped, so {x;} evaluates
 * as x.
 */
private static Object[] parseBlock() {
	expectToken(TT_LBRACE);
	Vector blockVec = new Vector();
	while (tokenType != TT_RBRACE) {
		Object[] node = parseValue();
		if (node != null && getNodeType(node) != N_NONE) {
			blockVec.addElement(node);
		}
	}
	nextToken();
	int i;
	Object block[] = new Object[blockVec.size()];
	int length = block.length;
	for (i = 0; i < length; i++) {
		block[i] = blockVec.elementAt(i);
	}
	return makeBlock(block);
}

/**
 * Picks the statement kind from the current token. A bare ';' gives an N_NONE node that parseBlock
 * discards. Any other token starts an expression statement whose ';' is optional, so "a=1 b=2"
 * parses as two statements.
 */
private static Object[] parseValue() {
	switch (tokenType) {
	case TT_EOF:
		throw new ScriptError(4, "EOF");
	case TT_WHILE:
		return parseWhile();
	case TT_BREAK:
		return parseBreak();
	case TT_CONTINUE:
		return parseContinue();
	case TT_RETURN:
		return parseReturn();
	case TT_VAR:
		return parseVar();
	case TT_FOR:
		return parseFor();
	case TT_IF:
		return parseIf();
	case TT_LBRACE:
		return parseBlock();
	case TT_SEMI:
		nextToken();
		return makeOpNode(N_NONE, OP_NONE, null, null);
	default:
		Object[] node = parseExpr();
		if (tokenType == TT_SEMI) {
			nextToken();
		}
		return node;
	}
}

/**
 * The condition goes in the extra slot, the then-branch in left and the optional else-branch in
 * right. An else binds to the nearest if, because a nested parseIf checks for it first.
 */
private static Object[] parseIf() {
	Object[] cmp;
	expectToken(TT_IF);
	expectToken(TT_LPAREN);
	cmp = parseExpr();
	expectToken(TT_RPAREN);
	Object[] left = parseValue();
	Object[] right = null;
	if (tokenType == TT_ELSE) {
		expectToken(TT_ELSE);
		right = parseValue();
	}
	Object[] node = makeOpNode(N_IF, OP_NONE, left, right);
	setExtra(node, cmp);
	return node;
}

/**
 * for (init; cond; incr) body becomes an N_WHILE with the body in left, the condition in right and
 * the increment in extra, wrapped with init in a two-statement block when there is one. A missing
 * condition becomes the literal true, so for(;;) loops until break or return.
 */
private static Object[] parseFor() {
	expectToken(TT_FOR);
	expectToken(TT_LPAREN);

	Object[] init = null, cmp = null, incr = null;
	if (tokenType != TT_SEMI) {
		// parseVar skips its first token, expected to be var, and consumes the ';' after the last
		// declarator, so no separate expectToken follows here.
		init = parseVar();
	} else {
		// Empty init: only its ';' is consumed.
		nextToken();
	}
	if (tokenType != TT_SEMI) {
		cmp = parseExpr();
	} else {
		cmp = makeOpNode(N_VALUE, OP_TRUE, null, null);
	}
	expectToken(TT_SEMI);
	if (tokenType != TT_RPAREN) {
		incr = parseExprList();
	}
	expectToken(TT_RPAREN);
	Object[] node = makeOpNode(N_WHILE, OP_NONE, parseValue(), cmp);
	setExtra(node, incr);

	if (init != null) {
		node = makeBlock(new Object[] { init, node });
	}
	return node;
}

/**
 * Comma-separated expressions, as in the increment i++, j--, become one block; a single expression
 * is returned as it is.
 */
private static Object[] parseExprList() {
	Object[] node = parseExpr();
	if (tokenType == TT_COMMA) {
		Vector tmp = new Vector();
		Object[] item = node;
		while (true) {
			tmp.addElement(item);
			if (tokenType != TT_COMMA) {
				break;
			}
			nextToken();
			item = parseExpr();
		}
		int i;
		Object node2[] = new Object[tmp.size()];
		int length = node2.length;
		for (i = 0; i < length; i++) {
			node2[i] = tmp.elementAt(i);
		}
		node = makeBlock(node2);
	}
	return node;
}

/**
 * Same node shape as a for loop, with nothing in extra.
 */
private static Object[] parseWhile() {
	expectToken(TT_WHILE);
	expectToken(TT_LPAREN);
	Object[] cmp = parseExpr();
	expectToken(TT_RPAREN);
	Object[] left = parseValue();
	return makeOpNode(N_WHILE, OP_NONE, left, cmp);
}

/**
 * Each pass first consumes var or the preceding comma, then takes the name and an optional
 * initializer, building one N_VAR node per name; "var a = 1, b" gives two nodes, and b has no
 * initializer. The final nextToken consumes the token after the last declarator, normally ';'.
 */
private static Object[] parseVar() {
	Vector assignVec = new Vector();
	do {
		nextToken();
		// The name is taken before expectToken moves past it.
		String var = tokenText;
		expectToken(TT_WORD);
		Object[] right = null;
		if (tokenType == TT_ASSIGN) {
			nextToken();
			right = parseExpr();
		}
		Object[] assignNode = makeOpNode(N_VAR, OP_NONE, right, null);
		setName(assignNode, var);
		assignVec.addElement(assignNode);
	} while (tokenType == TT_COMMA);
	nextToken();
	int i;
	Object result[] = new Object[assignVec.size()];
	int length = result.length;
	for (i = 0; i < length; i++) {
		result[i] = assignVec.elementAt(i);
	}
	return makeBlock(result);
}

/**
 * A single node is returned unwrapped; zero or several nodes become an N_BLOCK whose left slot
 * holds the array of statements.
 */
private static Object[] makeBlock(Object nodes[]) {
	if (nodes.length == 1) {
		return (Object[]) nodes[0];
	} else {
		return makeOpNode(N_BLOCK, OP_NONE, nodes, null);
	}
}

/**
 * The value is optional and the ';' is required; OP_RETURN is the operator that evalReturn stores
 * as the control flag.
 */
private static Object[] parseReturn() {
	expectToken(TT_RETURN);
	Object[] left = null;
	if (tokenType != TT_SEMI) {
		left = parseExpr();
	}
	Object[] node = makeOpNode(N_RETURN, OP_RETURN, left, null);
	expectToken(TT_SEMI);
	return node;
}

private static Object[] parseBreak() {
	expectToken(TT_BREAK);
	Object[] node = makeOpNode(N_BREAK, OP_BREAK, null, null);
	expectToken(TT_SEMI);
	return node;
}

/**
 * Shares node type N_BREAK with break; only the operator, OP_CONTINUE instead of OP_BREAK, tells
 * evalWhile whether to keep looping.
 */
private static Object[] parseContinue() {
	expectToken(TT_CONTINUE);
	Object[] node = makeOpNode(N_BREAK, OP_CONTINUE, null, null);
	expectToken(TT_SEMI);
	return node;
}

/**
 * Assignment is the lowest level: a ternary, one assignment token, then another ternary. Only +=
 * becomes N_APPENDTO, so it can join strings; plain = and the other compound forms become N_ASSIGN
 * with the token type as operator.
 */
private static Object[] parseExpr() {
	Object[] left = parseTernary();
	Object[] right;
	switch (tokenType) {
	case TT_ASSIGN:
	case TT_PLUS_EQ:
	case TT_SUB_EQ:
	case TT_MULT_EQ:
	case TT_DIV_EQ:
	case TT_BIT_AND_EQ:
	case TT_BIT_OR_EQ:
	case TT_BIT_XOR_EQ:
	case TT_MOD_EQ:
	case TT_BIT_LSHIFT_EQ:
	case TT_BIT_RSHIFT_EQ:
	case TT_BIT_URSHIFT_EQ:
		int op;
		op = tokenType;
		nextToken();
		right = parseTernary();
		left = makeOpNode(op == TT_PLUS_EQ ? N_APPENDTO : N_ASSIGN, op, left, right);
		break;
	}
	return left;
}

/**
 * In cond ? a : b the condition is stored in extra. The middle part is a full expression and the
 * last part another ternary, so a ? b : c ? d : e groups to the right.
 */
private static Object[] parseTernary() {
	Object[] node = parseLogicalOr();
	if (tokenType == TT_QUEST) {
		nextToken();
		Object[] left = parseExpr();
		expectToken(TT_COLON);
		Object[] right = parseTernary();
		Object[] node2 = makeOpNode(N_TERNARY, OP_NONE, left, right);
		setExtra(node2, node);
		node = node2;
	}
	return node;
}

/**
 * From here down each level is a left-associative loop: a || b || c builds (a || b) || c. Each
 * level calls the next tighter one, so && binds tighter than ||, and then come bitwise |, ^ and &,
 * equality, relational, shift, additive and multiplicative.
 */
private static Object[] parseLogicalOr() {
	Object[] node = parseLogicalAnd();
	while (tokenType == TT_LOG_OR) {
		nextToken();
		node = makeOpNode(N_LOGICAL, OP_LOG_OR, node, parseLogicalAnd());
	}
	return node;
}

private static Object[] parseLogicalAnd() {
	Object[] node = parseBitOr();
	while (tokenType == TT_LOG_AND) {
		nextToken();
		node = makeOpNode(N_LOGICAL, OP_LOG_AND, node, parseBitOr());
	}
	return node;
}

private static Object[] parseBitOr() {
	Object[] node = parseBitXor();
	while (tokenType == TT_BIT_OR) {
		nextToken();
		node = makeOpNode(N_BITWISE, OP_BIT_OR, node, parseBitXor());
	}
	return node;
}

private static Object[] parseBitXor() {
	Object[] node = parseBitAnd();
	while (tokenType == TT_BIT_XOR) {
		nextToken();
		node = makeOpNode(N_BITWISE, OP_BIT_XOR, node, parseBitAnd());
	}
	return node;
}

private static Object[] parseBitAnd() {
	Object[] node = parseEquality();
	while (tokenType == TT_BIT_AND) {
		nextToken();
		node = makeOpNode(N_BITWISE, OP_BIT_AND, node, parseEquality());
	}
	return node;
}

/**
 * == and != become N_STRCMP, which compares string forms, so 5 == "5" is true.
 */
private static Object[] parseEquality() {
	Object[] node = parseRelational();
	while (true) {
		if (tokenType == TT_EQ || tokenType == TT_NE) {
			int op = tokenType;
			nextToken();
			node = makeOpNode(N_STRCMP, op, node, parseRelational());
		} else {
			return node;
		}
	}
}

/**
 * The operator stored is the token type itself, and evalRelational switches on those TT_ values
 * directly.
 */
private static Object[] parseRelational() {
	Object[] node = parseShift();
	while (true) {
		switch (tokenType) {
		case TT_GT:
		case TT_GE:
		case TT_LT:
		case TT_LE:
			break;
		default:
			return node;
		}
		int op = tokenType;
		nextToken();
		node = makeOpNode(N_CMP, op, node, parseShift());
	}
}

private static Object[] parseShift() {
	Object[] node = parseAdditive();
	while (true) {
		if (tokenType == TT_BIT_RSHIFT
			|| tokenType == TT_BIT_URSHIFT
			|| tokenType == TT_BIT_LSHIFT) {
			int op = tokenType;
			nextToken();
			node = makeOpNode(N_BITWISE, op, node, parseAdditive());						
		} else {
			return node;
		}
	}
}

/**
 * + becomes N_APPENDTO, which handles both sums and string joins, while - joins the integer
 * operators under N_BITWISE.
 */
private static Object[] parseAdditive() {
	Object[] node = parseMultiplicative();
	while (true) {
		if (tokenType == TT_PLUS || tokenType == TT_MINUS) {
			int op = tokenType;
			nextToken();
			node = makeOpNode(op == TT_PLUS ? N_APPENDTO : N_BITWISE, op, node, parseMultiplicative());
		} else {
			return node;
		}
	}
}

/**
 * *, / and % are integer operations, evaluated by evalBitwise.
 */
private static Object[] parseMultiplicative() {
	Object[] node = parseUnary();
	while (true) {
		switch (tokenType) {
		case TT_STAR:
		case TT_SLASH:
		case TT_MOD:
			int op;
			op = tokenType;
			nextToken();
			node = makeOpNode(N_BITWISE, op, node, parseUnary());
			break;
		default:
			return node;
		}
	}
}

/**
 * Prefix ++ and -- give N_PREINCR; +, -, ! and ~ give N_NEGATE. Recursion lets prefixes nest, so -
 * -x negates twice.
 */
private static Object[] parseUnary() {
	Object[] node;
	Object[] operand;
	if (tokenType == TT_PLUS || tokenType == TT_MINUS || tokenType == TT_INC || tokenType == TT_DEC
			|| tokenType == TT_LNOT || tokenType == TT_BIT_NOT) {
		int op = tokenType;
		nextToken();
		operand = parseUnary();
		node = makeOpNode(op != TT_INC && op != TT_DEC ? N_NEGATE : N_PREINCR, op,
				operand, null);
	} else {
		node = parsePostfix();
	}
	return node;
}

/**
 * At most one postfix ++ or -- is read, giving N_INCR, which yields the old value.
 */
private static Object[] parsePostfix() {
	Object[] node = parsePrimary();
	if (tokenType == TT_INC || tokenType == TT_DEC) {
		int op = tokenType;
		nextToken();
		node = makeOpNode(N_INCR, op, node, null);
	}
	return node;
}

/**
 * The literals true, false and null keep their token type as operator, which the OP_ constants
 * mirror. Numbers arrive as identifier tokens, since lexIdentifier takes digits too; a leading
 * digit marks them, and Long.parseLong then reads them, so "12ab" throws NumberFormatException.
 */
private static Object[] parsePrimary() {
	Object[] node;
	if (tokenType == TT_NULL || tokenType == TT_FALSE || tokenType == TT_TRUE) {
		node = makeOpNode(N_VALUE, tokenType, null, null);
		nextToken();
	} else if (tokenType == TT_STRING1 || tokenType == TT_STRING2) {
		// The text is read straight from the char stream, because the lexer stopped just after the
		// opening quote.
		node = makeOpNode(N_VALUE, OP_MT, null, null);
		setName(node, parseStringLiteral());
	} else if (tokenType == TT_LPAREN) {
		nextToken();
		node = parseExpr();
		expectToken(TT_RPAREN);
	} else if (isDigit(tokenText.charAt(0))) {
		// The Long value array goes in the left slot, and evalLiteral hands it out directly.
		node = makeOpNode(N_VALUE, OP_NUMBER, makeLongValue(Long.parseLong(tokenText)), null);
		nextToken();
	} else {
		if (tokenType == TT_EOF) {
			throw new ScriptError(4, "EOF");
		}
	
		// Any other word is a name: with '(' after it, it becomes a call with the parsed
		// arguments, otherwise a variable reference.
		Object[][] args = null;
		String name = tokenText;
		nextToken();
		if (tokenType == TT_LPAREN) {
			args = parseArgs();
		}
		node = args != null ? makeCallNode(null, name, args) : makeNameNode(null, name);
	}
	return node;
}

/**
 * Comma-separated full expressions between parentheses; f() gives an empty array.
 */
private static Object[][] parseArgs() {
	Vector argVec = new Vector();
	
	expectToken(TT_LPAREN);
	if (tokenType != TT_RPAREN) {
		do {
			argVec.addElement(parseExpr());
			if (tokenType != TT_COMMA) {
				break;
			}
			nextToken();
		} while (true);
	}
	expectToken(TT_RPAREN);
	Object args[][] = new Object[argVec.size()][];
	int length = args.length;
	for (int i = 0; i < length; i++) {
		args[i] = (Object[]) argVec.elementAt(i);
	}
	return args;
}

// Escapes other than \b \f \n \r \t are read as four hex digits
private static String parseStringLiteral() {
	char eosChar = tokenType == TT_STRING1 ? '"' : '\'';
	StringBuffer valueBuilder = new StringBuffer();
	while (curChar != eosChar) {
		char c = curChar;
		if (c == '\\') {
			advanceChar();
			switch (curChar) {
			case 'b':
				c = 0x08;
				break;
			case 'f':
				c = 0x0c;
				break;
			case 'n':
				c = 0x0a;
				break;
			case 'r':
				c = 0x0d;
				break;
			case 't':
				c = 0x09;
				break;
			default:
				advanceChar();
				char ch1 = curChar;
				advanceChar();
				char ch2 = curChar;
				advanceChar();
				char ch3 = curChar;
				advanceChar();
				char ch4 = curChar;
				c = (char) Integer.parseInt(new StringBuffer().append("")
						.append(ch1).append(ch2).append(ch3).append(ch4)
						.toString(), 16);
			}
		}
		valueBuilder.append(c);
		advanceChar();
	}
	// curChar now sits on the closing quote: the first nextToken lexes it as a string token and
	// steps past it, and the second loads the token after the literal.
	nextToken();
	nextToken();
	return valueBuilder.toString();
}

private static boolean isDigit(char c) {
	return ('0' <= c && c <= '9');
}

/**
 * Type of the current token: a TT_ constant or a keyword id.
 */
private static int tokenType;

/**
 * On a mismatch the message shows up to ten chars of text before the lexer position; on a match
 * the lexer moves to the next token.
 */
private static void expectToken(int tokType) {
	if (tokenType != tokType) {
		int startPos;
		if ((startPos = textPos - 10) < 0) {
			startPos = 0;
		}
		throw new ScriptError(1, 
			new StringBuffer().append("Invalid token at '")
				.append(text.substring(startPos, textPos)).append("'").toString());
	}
	nextToken();
}

/**
 * Text of the most recent identifier or keyword; operator tokens leave it unchanged.
 */
private static String tokenText;

/**
 * Whitespace is skipped first, and EOF is reported once textPos has reached the end. A letter or
 * digit starts an identifier or number; anything else is an operator or punctuation.
 */
private static void nextToken() {
	skipWhitespaceTokens();

	if (text.length() == textPos) {
		tokenType = TT_EOF;
		return;
	}
	
	if (isLetterOrDigit(curChar)) {
		lexIdentifier();
	} else {
		lexOperator();
	}
}

// Lexing Functions

private static final int TT_EOF = 0;
private static final int TT_WORD = 1;

/**
 * Keyword ids must equal the numbers given to the same words in the keywords list.
 */
private static final int TT_IF = 2;
private static final int TT_ELSE = 3;
private static final int TT_FOR = 4;
private static final int TT_WHILE = 5;
private static final int TT_RETURN = 8;
private static final int TT_BREAK = 9;
private static final int TT_CONTINUE = 10;

private static final int TT_NULL = 11;
private static final int TT_VAR = 13;

/**
 * true and false share ids 63 and 64 with OP_TRUE and OP_FALSE, so parsePrimary can store the
 * token type as the literal's operator.
 */
private static final int TT_TRUE = 63;
private static final int TT_FALSE = 64;

private static final int TT_LBRACE = 17;
private static final int TT_RBRACE = 18;
private static final int TT_BIT_NOT = 19;
private static final int TT_DOT = 22;
private static final int TT_LBRACKET = 23;
private static final int TT_RBRACKET = 24;
private static final int TT_LPAREN = 20;
private static final int TT_RPAREN = 21;

/**
 * The evaluator reuses these ids as OP_ values, so renumbering a token means changing the matching
 * OP_ constant too.
 */
private static final int TT_ASSIGN = 25;
private static final int TT_PLUS_EQ = 26;
private static final int TT_SUB_EQ = 27;
private static final int TT_MULT_EQ = 28;
private static final int TT_DIV_EQ = 29;
private static final int TT_BIT_AND_EQ = 30;
private static final int TT_BIT_OR_EQ = 31;
private static final int TT_BIT_XOR_EQ = 32;
private static final int TT_MOD_EQ = 33;
private static final int TT_BIT_LSHIFT_EQ = 34;
private static final int TT_BIT_RSHIFT_EQ = 35;
private static final int TT_BIT_URSHIFT_EQ = 36;
private static final int TT_LOG_OR = 37;
private static final int TT_LOG_AND = 38;
private static final int TT_LNOT = 39;
private static final int TT_BIT_OR = 40;
private static final int TT_BIT_XOR = 41;
private static final int TT_BIT_AND = 42;
private static final int TT_EQ = 43;
private static final int TT_NE = 44;
private static final int TT_LT = 45;
private static final int TT_GT = 46;
private static final int TT_LE = 47;
private static final int TT_GE = 48;
private static final int TT_BIT_LSHIFT = 49;
private static final int TT_BIT_RSHIFT = 50;
private static final int TT_BIT_URSHIFT = 51;
private static final int TT_PLUS = 52;
private static final int TT_MINUS = 53;
private static final int TT_STAR = 54;
private static final int TT_SLASH = 55;
private static final int TT_MOD = 56;

private static final int TT_COMMA = 57;
private static final int TT_SEMI = 58;
private static final int TT_INC = 61;
private static final int TT_DEC = 62;
private static final int TT_QUEST = 59;
private static final int TT_COLON = 60;

/**
 * Double-quoted strings use 16 and single-quoted ones 65; parseStringLiteral picks the closing
 * quote from the type.
 */
private static final int TT_STRING1 = 16;
private static final int TT_STRING2 = 65;

/**
 * Single-char punctuation is handled first and consumed at once. Otherwise the type starts as
 * TT_WORD and operator chars are matched greedily by testing curChar after each advance, so ">>>="
 * becomes TT_BIT_URSHIFT_EQ and ">>=" becomes TT_BIT_RSHIFT_EQ.
 */
private static void lexOperator() {
	tokenType = TT_EOF;
	switch (curChar) {
	default:
		break;
	case '~':
		tokenType = TT_BIT_NOT;
		break;
	case '.':
		tokenType = TT_DOT;
		break;
	case '{':
		tokenType = TT_LBRACE;
		break;
	case '}':
		tokenType = TT_RBRACE;
		break;
	case '[':
		tokenType = TT_LBRACKET;
		break;
	case ']':
		tokenType = TT_RBRACKET;
		break;
	case '(':
		tokenType = TT_LPAREN;
		break;
	case ')':
		tokenType = TT_RPAREN;
		break;
	case ',':
		tokenType = TT_COMMA;
		break;
	case ';':
		tokenType = TT_SEMI;
		break;
	case '?':
		tokenType = TT_QUEST;
		break;
	case ':':
		tokenType = TT_COLON;
		break;
	case '\'':
		tokenType = TT_STRING2;
		break;
	case '"':
		tokenType = TT_STRING1;
		break;
	}
	if (tokenType != TT_EOF) {
		advanceChar();
		return;
	}
	tokenType = TT_WORD;
	switch (curChar) {
	case '=':
		advanceChar();
		if (curChar == '=') {
			advanceChar();
			tokenType = TT_EQ;
		} else {
			tokenType = TT_ASSIGN;
		}
		break;
	case '+':
		advanceChar();
		if (curChar == '+') {
			advanceChar();
			tokenType = TT_INC;
		} else if (curChar == '=') {
			advanceChar();
			tokenType = TT_PLUS_EQ;
		} else {
			tokenType = TT_PLUS;
		}
		break;
	case '-':
		advanceChar();
		if (curChar == '-') {
			advanceChar();
			tokenType = TT_DEC;
		} else if (curChar == '=') {
			advanceChar();
			tokenType = TT_SUB_EQ;
		} else {
			tokenType = TT_MINUS;
		}
		break;
	case '*':
		advanceChar();
		if (curChar == '=') {
			advanceChar();
			tokenType = TT_MULT_EQ;
		} else {
			tokenType = TT_STAR;
		}
		break;
	case '/':
		advanceChar();
		if (curChar == '=') {
			advanceChar();
			tokenType = TT_DIV_EQ;
		} else {
			tokenType = TT_SLASH;
		}
		break;
	case '%':
		advanceChar();
		if (curChar == '=') {
			advanceChar();
			tokenType = TT_MOD_EQ;
		} else {
			tokenType = TT_MOD;
		}
		break;
	case '!':
		advanceChar();
		if (curChar == '=') {
			advanceChar();
			tokenType = TT_NE;
		} else {
			tokenType = TT_LNOT;
		}
		break;
	case '&':
		advanceChar();
		if (curChar == '=') {
			advanceChar();
			tokenType = TT_BIT_AND_EQ;
		} else if (curChar == '&') {
			advanceChar();
			tokenType = TT_LOG_AND;
		} else {
			tokenType = TT_BIT_AND;
		}
		break;
	case '|':
		advanceChar();
		if (curChar == '=') {
			advanceChar();
			tokenType = TT_BIT_OR_EQ;
		} else if (curChar == '|') {
			advanceChar();
			tokenType = TT_LOG_OR;
		} else {
			tokenType = TT_BIT_OR;
		}
		break;
	case '^':
		advanceChar();
		if (curChar == '=') {
			advanceChar();
			tokenType = TT_BIT_XOR_EQ;
		} else {
			tokenType = TT_BIT_XOR;
		}
		break;
	case '<':
		advanceChar();
		if (curChar == '<') {
			advanceChar();
			if (curChar == '=') {
				advanceChar();
				tokenType = TT_BIT_LSHIFT_EQ;
			} else {
				tokenType = TT_BIT_LSHIFT;
			}
		} else if (curChar == '=') {
			advanceChar();
			tokenType = TT_LE;
		} else {
			tokenType = TT_LT;
		}
		break;
	case '>':
		advanceChar();
		if (curChar == '>') {
			advanceChar();
			if (curChar == '>') {
				advanceChar();
				if (curChar == '=') {
					advanceChar();
					tokenType = TT_BIT_URSHIFT_EQ;
				} else {
					tokenType = TT_BIT_URSHIFT;
				}
			} else if (curChar == '=') {
				advanceChar();
				tokenType = TT_BIT_RSHIFT_EQ;
			} else {
				tokenType = TT_BIT_RSHIFT;
			}
		} else if (curChar == '=') {
			advanceChar();
			tokenType = TT_GE;
		} else {
			tokenType = TT_GT;
		}
		break;
	}
}

/**
 * Takes the run of letters, digits and '_' starting at curChar. The keyword lookup happens after
 * the whole run is read, so "iffy" stays a word.
 */
private static void lexIdentifier() {
	StringBuffer tmp = new StringBuffer();
	do {
		tmp.append(curChar);
		advanceChar();
	} while (curChar == '_' || isLetterOrDigit(curChar));
	tokenText = tmp.toString();
	tokenType = !keywords.containsKey(tokenText) ? TT_WORD
			: ((Integer) keywords.get(tokenText)).intValue();
}

/**
 * Also stops at the end of text, leaving curChar on the padding space that parseSpec added.
 */
private static void skipWhitespaceTokens() {
	int len = text.length();
	while (isWhitespace(curChar) && textPos < len) {
		advanceChar();
	}
}

// State and Helpers

private static String text;
/**
 * Index of the char after curChar: advanceChar reads text at textPos and then increments it.
 */
private static int textPos;

private static char curChar;

private static void advanceChar() {
	curChar = text.charAt(textPos++);
}

// Nodes

// int slots: 0 type, 1 operator
// object slots: 0 left, 1 right or name, 2 extra or call arguments

private static Object[] makeNameNode(Object[] target, String name) {
	// The optional target goes in left and the name in slot 1; parsePrimary, the only caller here,
	// passes a null target.
	Object[] node = Main0.allocWidget(N_SIZE, 3);
	setNodeType(node, N_NAME);
	setLeft(node, target);
	setName(node, name);
	return node;
}

private static Object[] makeOpNode(int type, int op, Object[] left, Object[] right) {
	Object[] node = Main0.allocWidget(N_SIZE, 3);
	setNodeType(node, type);
	setOperator(node, op);
	setLeft(node, left);
	setRight(node, right);
	return node;
}

/**
 * The argument nodes go in slot 2, the slot other nodes use as extra.
 */
private static Object[] makeCallNode(Object[] target, String name, Object[][] args) {
	Object[] node = Main0.allocWidget(N_SIZE, 3);
	setNodeType(node, N_CALL);
	setLeft(node, target);
	setName(node, name);
	setArgs(node, args);
	return node;
}

/**
 * Returns the node's value array, or null for statements such as blocks, loops, declarations and
 * control flow; unknown types also give null.
 */
private static Object[] evalNode(Object[] node, Object[] scope) {
	switch (getNodeType(node)) {
	case N_ASSIGN:
		return evalAssign(node, scope);
	case N_BITWISE:
		return evalBitwise(node, scope);
	case N_BLOCK:
		return evalBlock(node, scope);
	case N_BREAK:
		return evalBreak(node, scope);
	case N_CALL:
		return evalCall(node, scope);
	case N_CMP:
		return evalRelational(node, scope);
	case N_IF:
		return evalIf(node, scope);
	case N_INCR:
	case N_PREINCR:
		return evalIncDec(node, scope);
	case N_LOGICAL:
		return evalLogical(node, scope);
	case N_NAME:
		return evalName(node, scope);
	case N_NEGATE:
		return evalNegate(node, scope);
	case N_NONE:
		return null;
	case N_RETURN:
		return evalReturn(node, scope);
	case N_STRCMP:
		return evalStringEquals(node, scope);
	case N_APPENDTO:
		return evalAdd(node, scope);
	case N_TERNARY:
		return evalTernary(node, scope);
	case N_VALUE:
		return evalLiteral(node);
	case N_VAR:
		return evalVarDecl(node, scope);
	case N_WHILE:
		return evalWhile(node, scope);
	default:
		return null;
	}
}

/**
 * Adds when both sides are numeric and joins string forms otherwise: 2 + 3 gives 5, but "5" + 1
 * gives "51", because a string literal is never numeric. For += the result is also written into
 * the left value, which updates a variable in place or sets the text of a widget or external name.
 */
private static Object[] evalAdd(Object[] node, Object[] scope) {
	int op = getOperator(node);
	Object[] left = evalNode(getLeft(node), scope);
	Object[] right = evalNode(getRight(node), scope);
	if (isNumeric(left) && isNumeric(right)) {

		long value = toLong(left) + toLong(right);
		if (op == OP_PLUS_EQ) {
			setLongValue(left, value);
		}
		return makeLongValue(value);
		
	} else {
	
		String left_ = toStringValue(left);
		String right_ = toStringValue(right);
		left_ = new StringBuffer().append(left_).append(
				right_).toString();
		if (op == OP_PLUS_EQ) {
			setStringValue(left, left_);
		}
		return makeStringValue(left_);
	}
}

/**
 * Plain = copies the right value into the left, as a Long when the right has a number in slot 3
 * and as text otherwise, and returns the right value. Compound forms compute on toLong of both
 * sides, so non-numeric text counts as 0, then store and return a copy of the left: with x = 7, x
 * %= 4 stores 3.
 */
private static Object[] evalAssign(Object[] node, Object[] scope) {
	int op = getOperator(node);
	Object[] left = evalNode(getLeft(node), scope);
	Object[] right = evalNode(getRight(node), scope);
	if (op == OP_ASSIGN) {
		// Slot 3 holds a number only for numeric values or for text that isNumeric has already
		// parsed.
		if (right[3] != null) {
			setLongValue(left, toLong(right));
		} else {
			setStringValue(left, toStringValue(right));
		}
		return right;
	}
	
	long rightInt = toLong(right);
	long leftInt = toLong(left);
	switch (op) {
	case OP_BIT_AND_EQ:
		rightInt = leftInt & rightInt;
		break;
	case OP_BIT_LSHIFT_EQ:
		rightInt = leftInt << (int) rightInt;
		break;
	case OP_BIT_OR_EQ:
		rightInt = leftInt | rightInt;
		break;
	case OP_BIT_RSHIFT_EQ:
		rightInt = leftInt >> (int) rightInt;
		break;
	case OP_BIT_URSHIFT_EQ:
		rightInt = leftInt >>> (int) rightInt;
		break;
	case OP_BIT_XOR_EQ:
		rightInt = leftInt ^ rightInt;
		break;
	case OP_DIV_EQ:
		// A zero divisor raises ArithmeticException from long division, and evalNode does not
		// catch it.
		rightInt = leftInt / rightInt;
		break;
	case OP_MOD_EQ:
		rightInt = leftInt % rightInt;
		break;
	case OP_MULT_EQ:	
		rightInt = leftInt * rightInt;
		break;
	case OP_SUB_EQ:
		rightInt = leftInt - rightInt;
		break;
	default:
		break;
	}
	setLongValue(left, rightInt);
	
	return copyValue(left);
}

/**
 * Integer operators on toLong of both operands, so a string operand counts as 0: 10 - 3 gives 7,
 * while "10" - 3 gives -3. Shift counts are cast to int, and Java masks them to 0-63 for a long.
 */
private static Object[] evalBitwise(Object[] node, Object[] scope) {
	int op = getOperator(node);
	long left = toLong(evalNode(getLeft(node), scope));
	long right = toLong(evalNode(getRight(node), scope));
	
	long value = 0L;
	switch (op) {
	case OP_MINUS:
		value = left - right;
		break;
	case OP_STAR:
		value = left * right;
		break;
	case OP_SLASH:
		value = left / right;
		break;
	case OP_MOD:
		value = left % right;
		break;
	case OP_BIT_LSHIFT:
		value = left << (int) right;
		break;
	case OP_BIT_RSHIFT:
		value = left >> (int) right;
		break;
	case OP_BIT_URSHIFT:
		value = left >>> (int) right;
		break;
	case OP_BIT_AND:
		value = left & right;
		break;
	case OP_BIT_OR:
		value = left | right;
		break;
	case OP_BIT_XOR:
		value = left ^ right;
		break;
	}
	return makeLongValue(value);
}

/**
 * Compares toLong of both sides and answers "t" or ""; non-numeric values compare as 0.
 */
private static Object[] evalRelational(Object[] node, Object[] scope) {
	int op = getOperator(node);
	Object[] left = evalNode(getLeft(node), scope);
	Object[] right = evalNode(getRight(node), scope);
	long leftInt = toLong(left);
	long rightInt = toLong(right);
	boolean result = false;
	switch (op) {
	case TT_LT:
		result = leftInt < rightInt;
		break;
	case TT_GT:
		result = leftInt > rightInt;
		break;
	case TT_LE:
		result = leftInt <= rightInt;
		break;
	case TT_GE:
		result = leftInt >= rightInt;
		break;
	default:
		break;
	}
	return makeStringValue(result ? "t" : "");
}

/**
 * Arguments are evaluated left to right, then ScriptError.dispatchOp receives the name and their
 * value arrays; its result becomes the call's value.
 */
private static Object[] evalCall(Object[] node, Object[] scope) {
	String name = getName(node);
	Object[][] params = getArgs(node);
	Object[][] args = new Object[params.length][];
	for (int i = 0, end = params.length; i < end; i++) {
		args[i] = evalNode(params[i], scope);
	}
	return ScriptError.dispatchOp(name, args);
}

/**
 * Stops after the first statement that leaves a control flag set, so break, continue and return
 * skip the rest of the block; the enclosing loop or callFunction deals with the flag.
 */
private static Object[] evalBlock(Object[] node, Object[] scope) {
	Object[] blocks = getLeft(node);
	for (int i = 0, end = blocks.length; i < end; i++) {
		evalNode((Object[]) blocks[i], scope);
		if (getControlFlag(scope) != 0) {
			break;
		}
	}
	return null;
}

/**
 * Records OP_BREAK or OP_CONTINUE in the scope flag, where evalBlock and evalWhile act on it.
 */
private static Object[] evalBreak(Object[] node, Object[] scope) {
	setControlFlag(scope, getOperator(node));
	return null;
}

/**
 * Returns the variable's own value array, not a copy, so assignments and increments through it
 * change the stored variable.
 */
private static Object[] evalName(Object[] node, Object[] scope) {
	return lookupVar(scope, getName(node));
}

/**
 * true gives "t", false the empty string, and null the string "null", which toStringValue turns
 * back into null. Numbers return the value array held in the node, and string literals their text
 * from the name slot.
 */
private static Object[] evalLiteral(Object[] node) {
	int op;
	String value;
	if ((op = getOperator(node)) == OP_FALSE) {
		value = "";
	} else if (op == OP_TRUE) {
		value = "t";
	} else if (op == OP_NULL) {
		value = "null";
	} else {
		if (op == OP_NUMBER) {
			return getLeft(node);
		}
		value = getName(node);
	}
	return makeStringValue(value);
}

/**
 * Unary minus and ~ work on toLong; ! answers "t" for a falsy operand and "" otherwise; unary +
 * returns the operand unchanged.
 */
private static Object[] evalNegate(Object[] node, Object[] scope) {
	int op = getOperator(node);
	Object[] arg = evalNode(getLeft(node), scope);
	if (op == OP_MINUS) {
		return makeLongValue(-toLong(arg));
	} else if (op == OP_BIT_NOT) {
		return makeLongValue(~toLong(arg));
	} else if (op == OP_NOT) {
		return makeStringValue(toTruthString(arg) == "t" ? "" : "t");
	} else {
		return arg;
	}
}

/**
 * Stores a copy of the initializer's value so the variable shares no array with it. copyValue
 * keeps slots 0 and 1, so a variable initialised from a widget or external name still writes
 * through to it. Without an initializer the variable starts as the empty string, and redeclaring a
 * name replaces the old entry.
 */
private static Object[] evalVarDecl(Object[] node, Object[] scope) {
	String name = getName(node);
	Object[] right;
	if ((right = getLeft(node)) != null) {
		right = copyValue(evalNode(right, scope));
	} else {
		right = makeStringValue("");
	}
	putVar(scope, name, right);
	return null;
}

/**
 * Writes the changed number back into the operand, then returns the new value for prefix and the
 * old one for postfix: with x = 5, x++ yields 5 and ++x yields 6, and both leave x one higher.
 */
private static Object[] evalIncDec(Object[] node, Object[] scope) {
	int type = getNodeType(node);
	int op = getOperator(node);
	Object[] arg = evalNode(getLeft(node), scope);
	long oldNum = toLong(arg);
	long newNum = oldNum + (op == OP_INC ? 1L : -1L);
	setLongValue(arg, newNum);
	return makeLongValue(type == N_PREINCR ? newNum : oldNum);
}

private static int getNodeType(Object[] node) {
	return Main0.intData(node)[0];
}

/**
 * Script booleans are strings: "t" for true and "" for false.
 */
static Object[] makeBoolValue(boolean value) {
	return makeStringValue(value ? "t" : "");
}

/**
 * A null argument is stored as the literal "null", which toStringValue reads back as null.
 */
static Object[] makeStringValue(String value) {
	Object[] tmp = new Object[4];
	tmp[2] = value != null ? value : "null";
	return tmp;
}

static Object[] makeNullValue() {
	return makeStringValue("null");
}

/**
 * A value bound to a widget: reads give its display text, and writes set its caption.
 */
static Object[] makeRefValue(Object[] src) {
	Object[] ret = new Object[4];
	ret[OV_OBJECT] = src;
	return ret;
}

	/**
	 * Sets the flag to OP_RETURN and, when a value is given, stores it as the scope result;
	 * evalWhile keeps this flag set so enclosing loops and blocks stop too.
	 */
	private static Object[] evalReturn(Object[] node, Object[] scope) {
	setControlFlag(scope, getOperator(node));
	Object[] left;
	if ((left = getLeft(node)) != null) {
		setResult(scope, evalNode(left, scope));
	}
	return null;
}

/**
 * Non-numeric values, including every string literal, count as 0; isNumeric may first cache a
 * parsed number in slot 3.
 */
static long toLong(Object[] node) {
	if (isNumeric(node)) {
		return ((Long) node[3]).longValue();
	} else {
		return 0L;
	}
}

/**
 * Each pass tests the condition in right, runs the body in left, acts on any control flag, then
 * runs the increment in extra. break clears the flag and leaves; continue clears it and goes on to
 * the increment; return leaves with the flag still set.
 */
private static Object[] evalWhile(Object[] node, Object[] scope) {
	Object[] left = getLeft(node);
	Object[] right = getRight(node);
	Object[] extra = getExtra(node);
	while (toTruthString(evalNode(right, scope)) == "t") {
		evalNode(left, scope);
		int flow;
		boolean leaveLoop, clearFlag;
		if ((flow = getControlFlag(scope)) != 0) {
			leaveLoop = flow != OP_CONTINUE;
			// a return keeps its flag so that enclosing blocks stop as well
			clearFlag = flow != OP_RETURN;
			if (clearFlag) {
				setControlFlag(scope, 0);
			}
			if (leaveLoop) {
				return null;
			}
		}
		if (extra != null) {
			evalNode(extra, scope);
		}
	}
	return null;
}

/**
 * Shallow copy of all four value slots.
 */
private static Object[] copyValue(Object[] src) {
	Object[] value = new Object[4];
	System.arraycopy(src, 0, value, 0, 4);
	return value;
}

private static Object[] evalTernary(Object[] node, Object[] scope) {
	Object[] left = getLeft(node);
	Object[] right = getRight(node);
	Object[] extra = getExtra(node);
	if (toTruthString(evalNode(extra, scope)) == "t") {
		return evalNode(left, scope);
	} else {
		return evalNode(right, scope);
	}
}

/**
 * Reads a value's text by priority: a bound widget, then an external variable, then a stored
 * string, then the Long. The "null" stored by makeStringValue is the same literal object and
 * becomes null, while text "null" built elsewhere, such as a script string literal, stays text.
 */
static String toStringValue(Object[] value) {
	if (value[OV_OBJECT] != null) {
		return Widget.getDisplayText((Object[]) value[OV_OBJECT]);
	}
	if (value[OV_NAME] != null) {
		return ScriptError.readVariable((String) value[OV_NAME]);
	}
	if (value[OV_STRING] != null) {
		String s = (String) value[OV_STRING];
		if (s == "null") {
			s = null;
		}
		return s;
	}
	return String.valueOf(value[OV_LONG]);
}

private static int getControlFlag(Object[] scope) {
	return Main0.intData(scope)[S_FLAG];
}

	/**
	 * Binds each parameter in a new scope to a fresh value: a Long for numeric arguments and text
	 * for all others, so writes inside the function never reach the caller's variables or widgets.
	 * args needs at least as many entries as there are parameters, and extra entries are ignored.
	 * The result is the value stored by a return, or null if no return gave one.
	 */
	static Object[] callFunction(Object[] func, Object[][] args) {
	String[] params = getParamNames(func);
	Object[] body = getBody(func);
	Object[] scope = newScope();
	Hashtable variables = getVariables(scope);
	for (int i = 0, end = params.length; i < end; i++) {
		Object[] arg = args[i];
		Object[] value = new Object[4];
		if (isNumeric(arg)) {
			if (arg[3] != null) {
				value[3] = arg[3];
			} else {
				value[3] = new Long(toLong(arg));
			}
		} else {
			value[2] = toStringValue(arg);
		}
		variables.put(params[i], value);
	}
	evalNode(body, scope);
	return getResult(scope);
}

/**
 * A stored string is never numeric, and a cached Long always is. Otherwise the text of a widget or
 * external variable must be an optional '-' followed only by digits; it is then parsed as a long
 * and cached in slot 3. "-42" passes, while "4.2", "-" and values beyond the long range fail.
 */
private static boolean isNumeric(Object[] arg) {
	if (arg[2] != null) {
		return false;
	}
	if (arg[3] != null) {
		return true;
	}
	
	String argStr = toStringValue(arg);
	if (argStr.length() == 0) {
		return false;
	}
	int pos = 0;
	if (argStr.charAt(0) == '-') {
		pos = 1;
	}
	for (int i = pos, end = argStr.length(); i < end; i++) {
		char ch = argStr.charAt(i);
		if (ch < '0' || ch > '9') {
			return false;
		}
	}

	try {
		arg[3] = new Long(Long.parseLong(argStr));
	} catch (NumberFormatException e) {
		return false;
	}
	return true;
}

/**
 * Compares string forms, so 5 == "5" and null == null are both true; the result is "t" when the
 * comparison agrees with the operator, which flips it for !=.
 */
private static Object[] evalStringEquals(Object[] node, Object[] scope) {
	Object[] left = evalNode(getLeft(node), scope);
	Object[] right = evalNode(getRight(node), scope);
	
	boolean equals = getOperator(node) == OP_EQ;
	String leftStr = toStringValue(left);
	String rightStr = toStringValue(right);
	boolean strEquals = leftStr == null ? rightStr == null : leftStr.equals(rightStr);

	return makeStringValue(strEquals == equals ? "t" : "");
}

/**
 * Returns the literals "t" or "", so callers may compare the result with ==. Numbers are truthy
 * even when 0, since "0" is non-empty, while null or empty text is false.
 */
private static String toTruthString(Object[] arg) {
	String str = toStringValue(arg);
	return str != null && str.length() > 0 ? "t" : "";
}

/**
 * Clears the string slot so toStringValue and isNumeric see the number; a bound widget or external
 * variable also receives the decimal text.
 */
private static void setLongValue(Object[] dst, long value) {
	dst[OV_LONG] = new Long(value);
	dst[OV_STRING] = null;
	if (dst[OV_OBJECT] != null) {
		Widget.setCaption((Object[]) dst[OV_OBJECT], String.valueOf(value));
	} else if (dst[OV_NAME] != null) {
		ScriptError.writeVariable((String) dst[OV_NAME], String.valueOf(value));
	}
}

private static Object[] getBody(Object[] func) {
	return (Object[]) Main0.refData(func)[1];
}

/**
 * Short-circuits: || returns "t" as soon as the left is true and otherwise the right operand's own
 * value; && returns "" when the left is false and otherwise the right's value. So 0 || x gives
 * "t", since 0 is truthy.
 */
private static Object[] evalLogical(Object[] node, Object[] scope) {	
	String left = toTruthString(evalNode(getLeft(node), scope));
	int op = getOperator(node);
	
	if (op == OP_LOG_OR) {
		if (left == "t") {
			return makeStringValue("t");
		} else {
			return evalNode(getRight(node), scope);
		}
	}
	if (left == "") {
		return makeStringValue("");
	} else {
		return evalNode(getRight(node), scope);
	}
}

private static Object[] getLeft(Object[] node) {
	return (Object[]) Main0.refData(node)[N_LEFT];
}

private static Hashtable getVariables(Object[] scope) {
	return (Hashtable) Main0.refData(scope)[S_VARIABLES];
}

private static void putVar(Object[] scope, String name, Object[] var) {
	getVariables(scope).put(name, var);
}

/**
 * The condition lives in extra; the else-branch in right may be null.
 */
private static Object[] evalIf(Object[] node, Object[] scope) {
	Object[] left = getLeft(node);
	Object[] right = getRight(node);
	if (toTruthString(evalNode(getExtra(node), scope)) == "t") {
		evalNode(left, scope);
	} else if (right != null) {
		evalNode(right, scope);
	}
	
	return null;
}

private static int getOperator(Object[] node) {
	return Main0.intData(node)[N_OPERATOR];
}

private static Object[][] getArgs(Object[] node) {
	return (Object[][]) Main0.refData(node)[N_EXTRA];
}

private static Object[] getResult(Object[] scope) {
	return (Object[]) Main0.refData(scope)[S_RESULT];
}

private static String[] getParamNames(Object[] func) {
	return (String[]) Main0.refData(func)[0];
}

/**
 * Declared variables come from the scope. Any other name gets a fresh value, bound to
 * ScriptError.getVariable's result when isLocalVar says so and to the external name otherwise, so
 * each access reads and writes through to it.
 */
private static Object[] lookupVar(Object[] scope, String name) {
	Object[] value;
	if ((value = (Object[]) getVariables(scope).get(name)) != null) {
		return value;
	}
	value = new Object[4];
	if (ScriptError.isLocalVar(name)) {
		value[OV_OBJECT] = ScriptError.getVariable(name);
	} else {
		value[OV_NAME] = name;
	}
	return value;
}

private static String getName(Object[] node) {
	return (String) Main0.refData(node)[1];
}

private static Object[] newScope() {
	Object[] scope = Main0.allocWidget(S_SIZE, 2);
	setVariables(scope, new Hashtable());
	return scope;
}

// Value slots: 0 widget, 1 external variable name, 2 string, 3 cached Long
static final int OV_LONG = 3;
static final int OV_STRING = 2;
static final int OV_OBJECT = 0;
static final int OV_NAME = 1;

private static void setControlFlag(Object[] scope, int flag) {
	Main0.intData(scope)[S_FLAG] = flag;
}

private static void setArgs(Object[] node, Object[][] args) {
	Main0.refData(node)[2] = args;
}

private static final int N_SIZE = 2;

private static final int N_NONE = 0;
private static final int N_ASSIGN = 1;
private static final int N_TERNARY = 2;
private static final int N_LOGICAL = 3;
private static final int N_BITWISE = 4;
private static final int N_STRCMP = 5;
private static final int N_CMP = 6;
private static final int N_NEGATE = 7;
private static final int N_INCR = 8;
private static final int N_VALUE = 9;
private static final int N_NAME = 10;
private static final int N_CALL = 11;
private static final int N_BREAK = 12;
private static final int N_RETURN = 13;
private static final int N_BLOCK = 14;
private static final int N_VAR = 15;
private static final int N_PREINCR = 16;
private static final int N_WHILE = 17;
private static final int N_IF = 18;
private static final int N_APPENDTO = 19;

private static final int OP_NONE = 0;
/**
 * Marks numeric literals, whose value array sits in the left slot.
 */
private static final int OP_NUMBER = 13;

private static final int OP_FALSE = 64;
private static final int OP_TRUE = 63;
private static final int OP_NULL = 11;
/**
 * Marks string literals, whose text sits in the name slot.
 */
private static final int OP_MT = 1;

private static final int OP_PLUS_EQ = 26;
private static final int OP_ASSIGN = 25;
private static final int OP_BIT_AND_EQ = 30;
private static final int OP_BIT_LSHIFT_EQ = 34;
private static final int OP_BIT_OR_EQ = 31;
private static final int OP_BIT_RSHIFT_EQ = 35;
private static final int OP_BIT_URSHIFT_EQ = 36;
private static final int OP_BIT_XOR_EQ = 32;
private static final int OP_DIV_EQ = 29;
private static final int OP_MOD_EQ = 33;
private static final int OP_MULT_EQ = 28;
private static final int OP_SUB_EQ = 27;

private static final int OP_MINUS = 53;
private static final int OP_STAR = 54;
private static final int OP_SLASH = 55;
private static final int OP_MOD = 56;
private static final int OP_BIT_LSHIFT = 49;
private static final int OP_BIT_RSHIFT = 50;
private static final int OP_BIT_URSHIFT = 51;
private static final int OP_BIT_AND = 42;
private static final int OP_BIT_OR = 40;
private static final int OP_BIT_XOR = 41;

/**
 * These three operators double as scope control flags; 0 means no jump is pending.
 */
private static final int OP_RETURN = 8;
private static final int OP_BREAK = 9;
private static final int OP_CONTINUE = 10;

private static final int OP_EQ = 43;

/**
 * Defined from the token ids so that parser and evaluator agree.
 */
private static final int OP_LOG_OR = TT_LOG_OR;

private static final int OP_LOG_AND = TT_LOG_AND;

private static final int OP_NOT = TT_LNOT;

private static final int OP_BIT_NOT = TT_BIT_NOT;

private static final int OP_INC = TT_INC;

// Scope: int slot 0 control flag; object slots 0 return value, 1 variables
private static final int S_VARIABLES = 1;
private static final int S_RESULT = 0;
private static final int S_FLAG = 0;
private static final int S_SIZE = 1;

private static final int N_EXTRA = 2;
private static final int N_RIGHT = 1;
private static final int N_LEFT = 0;
private static final int N_OPERATOR = 1;

static Object[] makeLongValue(long value) {
	Object tmp[] = new Object[4];
	tmp[3] = new Long(value);
	return tmp;
}

	private static void setVariables(Object[] scope, Hashtable variables) {
	Main0.refData(scope)[S_VARIABLES] = variables;
}

private static void setNodeType(Object[] node, int value) {
	Main0.intData(node)[0] = value;
}

private static void setOperator(Object[] node, int value) {
	Main0.intData(node)[N_OPERATOR] = value;
}

/**
 * A bound widget or external variable receives the text in place of the string slot. The cached
 * Long is cleared in every case, so the value is read as text again.
 */
private static void setStringValue(Object[] dst, String value) {
	if (dst[OV_OBJECT] != null) {
		Widget.setCaption((Object[]) dst[OV_OBJECT], value);
	} else if (dst[OV_NAME] != null) {
		ScriptError.writeVariable((String) dst[OV_NAME], value);
	} else {
		dst[OV_STRING] = value;
	}
	dst[OV_LONG] = null;
}

private static void setLeft(Object[] node, Object[] value) {
	Main0.refData(node)[N_LEFT] = value;
}

// Function: object slots 0 parameter names, 1 body
private static Object[] makeFunction(String[] args, Object[] body) {
	// The parameter names go in object slot 0 and the body in slot 1, which callFunction reads
	// back through getParamNames and getBody.
	Object[] func = Main0.allocWidget(F_SIZE, 2);
	setParamNames(func, args);
	setBody(func, body);
	return func;
}

private static final int F_SIZE = 0;

private static void setRight(Object[] node, Object[] value) {
	Main0.refData(node)[N_RIGHT] = value;
}

private static void setBody(Object[] func, Object[] body) {
	Main0.refData(func)[1] = body;
}

private static void setExtra(Object[] node, Object[] value) {
	Main0.refData(node)[N_EXTRA] = value;
}

private static void setName(Object[] node, String name) {
	Main0.refData(node)[1] = name;
}

	private static void setResult(Object[] scope, Object[] lastValue) {
	Main0.refData(scope)[S_RESULT] = lastValue;
}

private static Object[] getRight(Object[] node) {
	return (Object[]) Main0.refData(node)[N_RIGHT];
}

private static void setParamNames(Object[] func, String[] paramNames) {
	Main0.refData(func)[0] = paramNames; 
}

private static Object[] getExtra(Object[] node) {
	return (Object[]) Main0.refData(node)[N_EXTRA];
}

}
