/*
 * Builds, parses, edits, searches and serializes W3C DOM trees. Every parse and create call on one
 * instance goes through a single namespace-aware DocumentBuilder, created on first use and then
 * reused. The edit helpers place new nodes in the target element's own document and can copy its
 * namespace prefix and whitespace indentation. The search helpers walk either direct children or
 * whole subtrees. Output goes through a fresh default JAXP Transformer on each call.
 */
package jp.valsarel.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomUtility {

    /**
     * Supplies the nvl and isEmpty helpers applied to node values, names and prefixes.
     */
    private TextUtility txtUtil = new TextUtility();

    /**
     * Null until the first getDocumentBuilder call, then shared by all later parses on this
     * instance.
     */
    private DocumentBuilder domBuilder;

    private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        if (this.domBuilder != null) {
            return this.domBuilder;
        }
        final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets appendElement read getPrefix and getNamespaceURI from
        // parsed elements.
        f.setNamespaceAware(true);
        f.setValidating(false);
        // Entity references stay in the tree as reference nodes rather than being replaced by
        // their text.
        f.setExpandEntityReferences(false);
        this.domBuilder = f.newDocumentBuilder();
        // External entities are never fetched; they resolve to empty content.
        this.domBuilder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
                final InputSource source = new InputSource(new StringReader(""));
                return source;
            }
        });

        return this.domBuilder;
    }

    public Document createNewDocument() throws ParserConfigurationException {
        return getDocumentBuilder().newDocument();
    }

    /**
     * A null stream gives a null document rather than an exception.
     */
    public Document parseDocument(final InputStream input) throws SAXException, IOException, ParserConfigurationException {
        if (input == null) {
            return null;
        }
        return getDocumentBuilder().parse(input);
    }

    public Document parseDocument(final Reader input) throws SAXException, IOException, ParserConfigurationException {
        if (input == null) {
            return null;
        }
        return getDocumentBuilder().parse(new InputSource(input));
    }

    public Element parseElement(final String tagString) throws ParserConfigurationException, SAXException, IOException {
        // The string is parsed as a whole document, so it needs exactly one root element. The
        // returned root still belongs to that new document, so it must be imported or adopted
        // before being added to another one.
        return parseDocument(new StringReader(tagString)).getDocumentElement();
    }

    public void setXmlStylesheet(final Document dom, final String xslUrl) {
        // For xslUrl "a.xsl" the instruction reads <?xml-stylesheet href="a.xsl" type="text/xsl"
        // ?>. Inserting before the root puts it ahead of the root element in output; with no root
        // element, insertBefore with a null reference appends it instead.
        final ProcessingInstruction pn = dom.createProcessingInstruction("xml-stylesheet", "href=\"" + xslUrl + "\" type=\"text/xsl\" ");
        dom.insertBefore(pn, dom.getDocumentElement());
    }

    /**
     * Derives the whitespace for a node next to elem from the text just before it. Element
     * siblings are skipped backwards, and with no earlier sibling the parent's indent is used. A
     * document, or a node with neither sibling nor parent, gives an empty text. With nestedIndent
     * one extra tab is added for a child level.
     */
    public Text getIndent(final Node elem, final boolean nestedIndent) {
        if (elem == null) {
            return null;
        }
        if (elem instanceof Document) {
            //ドキュメントルートにおいて、先行兄弟ノードは無い。
            return ((Document) elem).createTextNode("");
        }
        final Node n = elem.getPreviousSibling();
        if (n instanceof Element) {
            //ひとつ前の兄弟は要素なので、そこに空白は無い。
            return getIndent(n, nestedIndent);
        }
        if (n == null) {
            //兄弟ノードなし、だけど親にはテキストノードがあるかもしれない。
            final Node p = elem.getParentNode();
            if (p != null) {
                return getIndent(p, nestedIndent);
            }
            //兄弟も親もいない
            return elem.getOwnerDocument().createTextNode("");
        }

        // The preceding node may be any non-element sibling, such as a text or comment node, and
        // its value is used as is.
        String v = n.getNodeValue();
        v = this.txtUtil.nvl(v);
        v = v.replaceAll("[\\r\\n]+", "\n");
        //タブ・改行を剥いたときに、残っている文字数で判定する。
        final int sn = v.replaceAll("[\\t\\n]", "").length();
        // Every four non-tab, non-newline characters become one tab, and any remainder under four
        // is dropped. For "\r\n        " the value collapses to "\n" plus 8 spaces, gets 2 tabs,
        // and is stripped to "\n\t\t". With nestedIndent it becomes "\n\t\t\t".
        for (int i = 0; i < sn / 4; i++) {
            v = v + "\t";
        }
        v = v.replaceAll("[^\\t\\n]", "");
        v = nestedIndent ? v + "\t" : v;
        return elem.getOwnerDocument().createTextNode(v.toString());
    }

    /**
     * The new text goes last among elem's children; a null elem returns null without creating
     * anything.
     */
    public Text appendText(final Element elem, final String text) {
        if (elem == null) {
            return null;
        }

        final Text t = elem.getOwnerDocument().createTextNode(text);
        elem.appendChild(t);
        return t;
    }

    public Element appendElement(final Element elem, final String localName, final String prefix, final String namespaceUri) {
        if (elem == null) {
            return null;
        }
        if (this.txtUtil.isEmpty(localName)) {
            return null;
        }

        String targetPrefix = null;
        String targetUri = null;
        // The given prefix and URI are used only when both are non-empty; otherwise both come from
        // elem. For a parent "x:root", localName "item" becomes "x:item" in the parent's
        // namespace.
        if (!this.txtUtil.isEmpty(prefix) && !this.txtUtil.isEmpty(namespaceUri)) {
            targetPrefix = prefix + ":";
            targetUri = namespaceUri;
        } else {
            targetPrefix = elem.getPrefix();
            if (this.txtUtil.isEmpty(targetPrefix)) {
                targetPrefix = "";
            } else {
                targetPrefix = targetPrefix + ":";
            }
            targetUri = elem.getNamespaceURI();
        }

        final Element t = elem.getOwnerDocument().createElementNS(targetUri, targetPrefix + localName);
        elem.appendChild(t);
        return t;
    }

    public Element findFirstParentElement(final Element elem) {
        if (elem == null) {
            return null;
        }
        // The loop passes over non-element ancestors. It returns null for a document's root
        // element, whose parent is the Document, and for a detached element.
        Node p = elem.getParentNode();

        while (p != null) {
            if (p instanceof Element) {
                return (Element) p;
            }
            p = p.getParentNode();
        }
        return null;
    }

    /**
     * Searches the whole subtree depth-first in document order, not just direct children. Names
     * compare exactly, prefix included, so "item" does not match "x:item". An element with an
     * empty name is skipped along with its subtree.
     */
    public Element findChildElement(final Node elem, final String nodeName) {
        if (elem == null) {
            return null;
        }
        final NodeList nl = elem.getChildNodes();
        final int n = nl.getLength();
        for (int i = 0; i < n; i++) {
            final Node node = nl.item(i);
            if (node instanceof Element) {
                final Element el = (Element) node;
                final String nName = el.getNodeName();
                if (this.txtUtil.isEmpty(nName)) {
                    continue;
                }
                if (nName.equals(nodeName)) {
                    return el;
                }
                final Element cel = findChildElement(el, nodeName);
                if (cel != null) {
                    return cel;
                }
            }
        }
        return null;
    }

    public Node findNode(final Document doc, final String xpath) throws XPathExpressionException {
        // A new XPath is made on each call with no namespace context, so prefixed steps cannot be
        // resolved. On this namespace-aware tree, unprefixed steps match only elements in no
        // namespace. Returns the first match in document order, or null.
        final XPath path = XPathFactory.newInstance().newXPath();
        return (Node) path.evaluate(xpath, doc, XPathConstants.NODE);
    }

    public Element findFirstChildElement(final Node elem) {
        if (elem == null) {
            return null;
        }
        final NodeList nl = elem.getChildNodes();
        final int n = nl.getLength();
        for (int i = 0; i < n; i++) {
            final Node node = nl.item(i);
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Only direct children are checked; each element found replaces the previous one, so the last
     * one wins.
     */
    public Element findLastChildElement(final Node elem) {
        if (elem == null) {
            return null;
        }
        final NodeList nl = elem.getChildNodes();
        final int n = nl.getLength();
        Element ret = null;
        for (int i = 0; i < n; i++) {
            final Node node = nl.item(i);
            if (node instanceof Element) {
                ret = (Element) node;
            }
        }
        return ret;
    }

    /**
     * Keys join prefix and each element name from elem downward with "_". With prefix "p", a
     * document <a><b> x </b></a> maps "p_a_b" to "x". A null prefix yields keys that start with
     * "null".
     */
    public Map<String, String> findXPathedTextNode(final Node elem, final String prefix) {
        final Map<String, String> result = new HashMap<String, String>();
        findXPathedTextNode(elem, prefix, result);
        return result;
    }

    private void findXPathedTextNode(final Node elem, final String cPath, final Map<String, String> result) {
        if (elem == null) {
            return;
        }
        String ret = cPath;
        if (elem instanceof Element) {
            ret = cPath + "_" + elem.getNodeName();
        }
        final NodeList nl = elem.getChildNodes();
        final int n = nl.getLength();
        for (int i = 0; i < n; i++) {
            final Node node = nl.item(i);
            if (node instanceof Element) {
                findXPathedTextNode(node, ret, result);
            } else if (node instanceof Text) {
                // Later text under the same key overwrites earlier text. That happens with mixed
                // content, with whitespace between child elements, and with repeated sibling
                // names, so the last value wins.
                result.put(ret, this.txtUtil.nvl(node.getNodeValue()).trim());
            }
        }
    }

    public String toString(final Node node) throws TransformerException {
        if (node == null) {
            return "";
        }
        final DOMSource source = new DOMSource(node);
        final StringWriter swriter = new StringWriter();
        final StreamResult result = new StreamResult(swriter);

        final TransformerFactory tff = TransformerFactory.newInstance();
        final Transformer tf = tff.newTransformer();
        // Indentation is requested, but how many spaces are used depends on the Transformer
        // implementation; the output also carries the default XML declaration.
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        tf.transform(source, result);
        return swriter.toString();
    }

    public void toWrite(final Node node, final OutputStream out) throws TransformerException {
        if (node == null) {
            return;
        }
        final DOMSource source = new DOMSource(node);
        final StreamResult result = new StreamResult(out);

        final TransformerFactory tff = TransformerFactory.newInstance();
        final Transformer tf = tff.newTransformer();
        // The caller's stream is written without indentation and is not closed here.
        tf.transform(source, result);
    }

    public InputStream toWritePipe(final Node node) throws TransformerException, IOException {
        // Serialized in memory: writing a pipe from the same thread blocks once its buffer fills.
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        if (node == null) {
            // A null node gives an empty stream rather than null.
            return new ByteArrayInputStream(bout.toByteArray());
        }
        final DOMSource source = new DOMSource(node);
        final StreamResult result = new StreamResult(bout);

        final TransformerFactory tff = TransformerFactory.newInstance();
        final Transformer tf = tff.newTransformer();
        tf.transform(source, result);
        // Closing a ByteArrayOutputStream has no effect. The returned stream reads a copy of the
        // whole serialized document.
        bout.close();
        return new ByteArrayInputStream(bout.toByteArray());
    }

}
