/*
 * Parses, builds, navigates and serializes W3C DOM trees through the standard JAXP APIs. Creating
 * and parsing share one DocumentBuilder held by the instance. It is built on first use, is
 * namespace-aware and non-validating, and resolves every external entity to empty input. The
 * remaining helpers work on an existing tree: they find ancestor, child and descendant elements,
 * evaluate XPath, append text or elements with an inherited namespace, and derive indentation
 * whitespace from the text before a node. The static toString serializes any node and needs no
 * instance.
 */
package jp.valsarel.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOMパーザ。
 *
 */
public class DomUtility {
    /**
     * テキストユーティリティ
     */
    private TextUtility txtUtil = new TextUtility();
    /**
     * ドキュメント作成用オブジェクト
     */
    private DocumentBuilder domBuilder;
    /**
     * ドキュメント作成用オブジェクトを生成
     * @return ドキュメント作成用オブジェクト
     * @throws ParserConfigurationException
     */
    private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException{
        // The builder is created once and then reused by every later create or parse call on this
        // instance, so the factory settings below apply to all of them.
        if (domBuilder != null){
            return domBuilder;
        }

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setValidating(false);
        // Entity reference nodes are kept in the tree rather than being replaced by their
        // replacement text.
        f.setExpandEntityReferences(false);
        domBuilder = f.newDocumentBuilder();
        // 外部エンティティは読み込まず空として扱う
        domBuilder.setEntityResolver
        (
            new EntityResolver()
            {
                // Returning an empty source makes the parser read any external DTD or entity as
                // empty instead of opening the systemId; returning null would let the parser fetch
                // it itself.
                public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException
                {
                    InputSource source = new InputSource(new StringReader(""));
                    return source;
                }
            }
        );
        return domBuilder;
    }
    /**
     * 新規ドキュメントを作成
     * @return 空のＤＯＭオブジェクト
     * @throws ParserConfigurationException
     */
    public Document createNewDocument() throws ParserConfigurationException{
        return getDocumentBuilder().newDocument();
    }
    /**
     * ストリームから、ＤＯＭオブジェクトを作成
     * @param input ドキュメントのストリーム
     * @return ドキュメントのＤＯＭオブジェクト
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    public Document parseDocument(InputStream input) throws SAXException, IOException, ParserConfigurationException {
        // A null stream yields a null document rather than an exception, so callers must check the
        // result.
        if (input == null){
            return null;
        }

        return getDocumentBuilder().parse(input);
    }
    /**
     * ストリームから、ＤＯＭオブジェクトを作成
     * @param input ドキュメントのストリーム
     * @return ドキュメントのＤＯＭオブジェクト
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    public Document parseDocument(Reader input) throws SAXException, IOException, ParserConfigurationException {
        if (input == null){
            return null;
        }

        return getDocumentBuilder().parse(new InputSource(input));
    }
    /**
     * Element文字列を解析。名前空間定義も可能
     * @param tagString 解析対象の文字列
     * @return Document要素
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public Element parseElement(String tagString) throws ParserConfigurationException, SAXException, IOException{
        // The builder is namespace-aware, so namespace declarations inside the string are bound on
        // the returned root element.
        return parseDocument(new StringReader(tagString)).getDocumentElement();
    }

    /**
     * 直前の余白からインデント用テキストノードを作成
     * @param elem 追加対象
     * @param nestedIndent 入れ子インデント
     * @return インデント文字列
     */
    public Text getIndent(Node elem, boolean nestedIndent) {
        if(elem == null) return null;
        // The recursion ends at the Document, which has no indentation of its own.
        if(elem instanceof Document)
            return ((Document) elem).createTextNode("");
        Node n = elem.getPreviousSibling();
        //直前がエレメントならそのインデントを使う
        if(n instanceof Element)
            return getIndent(n, nestedIndent);
        // With no previous sibling the parent's indentation is used, climbing until a text sibling
        // or the Document is reached.
        if(n==null){
            Node p = elem.getParentNode();
            if(p!=null)
                return getIndent(p, nestedIndent);
            else
                return elem.getOwnerDocument().createTextNode("");
        }else{
            // Example: previous text "\r\n  abcdefgh" collapses to "\n  abcdefgh". Its 10
            // characters other than tabs and newlines (the spaces included) give 10/4 = 2 tabs,
            // and stripping leaves "\n\t\t", or "\n\t\t\t" when nestedIndent is set.
            String v = n.getNodeValue();
            v = (v==null)?"":v;
            //改行をまとめる
            v = v.replaceAll("[\\r\\n]+", "\n");
            //タブ・改行以外の文字4文字ごとにタブを1つ加える
            int sn = v.replaceAll("[\\t\\n]", "").length();
            for(int i=0; i<sn/4; i++)
                v += "\t";
            //タブと改行のみ残す
            v = v.replaceAll("[^\\t\\n]", "");
            v = (nestedIndent)?(v+"\t"):v;
            return elem.getOwnerDocument().createTextNode(v.toString());
        }
    }
    /**
     * テキストノードを追加
     * @param elem 追加対象
     * @param text テキスト文字列
     * @return 追加後のテキストノード
     */
    public Text appendText(Element elem, String text) {
        // The text becomes the last child of elem, after any existing children.
        if(elem == null) return null;
        Text t = elem.getOwnerDocument().createTextNode(text);
        elem.appendChild(t);
        return t;
    }

    /**
     * エレメントノードを追加
     * @param elem 追加対象
     * @param localName ローカル名
     * @param prefix プレフィクス
     * @param namespaceUri 名前空間
     * @return 追加後のエレメントノード
     */
    public Element appendElement(Element elem, String localName, String prefix, String namespaceUri) {
        if(elem == null) return null;
        // An empty local name creates nothing and returns null.
        if(txtUtil.isEmpty(localName)) return null;
        String targetPrefix  = null;
        String targetUri     = null;
        // Prefix and URI are used only when both are non-empty. Otherwise the child copies the
        // parent's prefix and URI: under "x:item" in namespace u it becomes "x:name" in u, and
        // under an unprefixed parent it is the bare local name in the parent's URI.
        if(!txtUtil.isEmpty(prefix) && !txtUtil.isEmpty(namespaceUri)){
            targetPrefix = prefix + ":";
            targetUri    = namespaceUri;
        }else{
            targetPrefix = elem.getPrefix();
            if(txtUtil.isEmpty(targetPrefix))
                targetPrefix = "";
            else
                targetPrefix += ":";
            targetUri    = elem.getNamespaceURI();
        }
        Element t = elem.getOwnerDocument().createElementNS(
            targetUri, targetPrefix + localName);
        elem.appendChild(t);
        return t;
    }

    /**
     * 親のエレメントノードを取得
     * @param elem
     * @return 親エレメントノード
     */
    public Element findFirstParentElement(Element elem){
        if(elem == null) return null;
        Node p = elem.getParentNode();
        // Non-element ancestors are skipped. For the document element the walk passes the
        // Document, whose parent is null, so null is returned.
        while(p!=null && !(p instanceof Element))
            p = p.getParentNode();
        return (Element)p;
    }
    /**
     * 子のエレメントノードをnodeNameで検索
     * @param elem
     * @return エレメントノード
     */
    public Element findChildElement(Node elem, String nodeName){
        // Searches depth-first in document order: each child is compared and then its own subtree
        // is searched before the next sibling. elem itself is never matched, and the comparison
        // uses the qualified node name, prefix included.
        if(elem == null) return null;
        {
            NodeList nl = elem.getChildNodes();
            int n = nl.getLength();
            for(int i=0; i<n; i++){
                Node node = nl.item(i);
                if(node instanceof Element){
                    Element el = (Element)node;
                    String nName = el.getNodeName();
                    if(txtUtil.isEmpty(nName)) continue;
                    if(nName.equals(nodeName)) return el;
                    //再帰下降
                    Element cel = findChildElement(el, nodeName);
                    if(cel != null) return cel;
                }
            }
        }
        //見つからない
        return null;
    }
    /**
     * XPathノードを取得。
     * @param doc
     * @param xpath
     * @return
     * @throws XPathExpressionException
     */
    public Node findNode(Document doc, String xpath) throws XPathExpressionException{
        // A new XPath is created per call with no NamespaceContext. With XPathConstants.NODE the
        // first matching node in document order is returned, or null when nothing matches.
        XPath path = XPathFactory.newInstance().newXPath();
        return (Node)path.evaluate(xpath, doc, XPathConstants.NODE);
    }
    /**
     * はじめの子のエレメントノードを取得
     * @param elem
     * @return エレメントノード
     */
    public Element findFirstChildElement(Node elem){
        if(elem == null) return null;
        {
            NodeList nl = elem.getChildNodes();
            int n = nl.getLength();
            for(int i=0; i<n; i++){
                Node node = nl.item(i);
                // Only direct children are examined; leading text or comment nodes are skipped.
                if(node instanceof Element)
                    return (Element)node;
            }
        }
        //見つからない
        return null;
    }
    /**
     * 最後の子のエレメントノードを取得
     * @param elem
     * @return エレメントノード
     */
    public Element findLastChildElement(Node elem){
        if(elem == null) return null;
        {
            NodeList nl = elem.getChildNodes();
            int n = nl.getLength();
            // Each element child overwrites ret, so the last one remains; null when elem has no
            // element children.
            Element ret = null;
            for(int i=0; i<n; i++){
                Node node = nl.item(i);
                if(node instanceof Element)
                    ret = (Element)node;
            }
            return ret;
        }
    }
    /**
     * DOMを文字列で返す
     * @param node DOM
     * @return DOM文字列
     * @throws TransformerException
     */
    public static String toString(Node node) throws TransformerException {

        // A null node serializes to an empty string instead of failing.
        if (node == null) return "";
        DOMSource source = new DOMSource(node);
        StringWriter swriter = new StringWriter();
        StreamResult result = new StreamResult(swriter);
        TransformerFactory tff = TransformerFactory.newInstance();
        // A transformer made without a stylesheet copies the tree unchanged, using its default
        // output settings for the XML declaration and indentation.
        Transformer tf = tff.newTransformer();

        tf.transform(source, result);
        return swriter.toString();
    }
}
