/*
 * Keeps shared pools of DOM parsers, transformer factories, per-key transformer queues and spare
 * queues, and uses them to parse XML and to apply XSL stylesheets to DOM nodes. The pools are
 * built lazily by newInstance under the class lock, and each pop call is meant to be paired with a
 * push so the borrowed object goes back into circulation. Transformers are cached per stylesheet
 * key in resourceMap; transformSource borrows one, renders the node to text and then returns it.
 */
package com.talvilix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlUtil {

	public static final String XmlEncoding = "encoding";
	
	public static final String UTF8Encoding="UTF-8";
	
	/**
	 * Set to true only after dbf and every pool have been assigned, so a thread that reads true
	 * can use them.
	 */
	private static AtomicBoolean configed = new AtomicBoolean(false);

	private static ConcurrentLinkedQueue<DocumentBuilder> pool = null;
	
	private static ConcurrentLinkedQueue<TransformerFactory> transpool = null;

	private static ConcurrentLinkedQueue queuepool;
	
	private static ConcurrentHashMap resourceMap; 
	
	private static DocumentBuilderFactory dbf;

	/**
	 * The class lock plus the recheck of configed means concurrent first callers build the pools
	 * only once.
	 */
	protected static synchronized void newInstance() {
		if (!configed.get()) {
			pool = new ConcurrentLinkedQueue<DocumentBuilder>();

			dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setIgnoringComments(true);
			try {
				// These calls turn off external entities and external DTD loading. If the parser
				// rejects one feature, the exception skips the remaining calls.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			
			transpool = new ConcurrentLinkedQueue<TransformerFactory>();
			queuepool = new ConcurrentLinkedQueue();
			resourceMap = new ConcurrentHashMap();
			configed.set(true);
		}
	}

	/**
	 * This fast path skips the class lock once the pools exist.
	 */
	protected static void init() {
		if (configed.get()) {
			return;
		}
		newInstance();
	}

	public static DocumentBuilder popDocumentBuilder()
			throws ParserConfigurationException {
		init();

		DocumentBuilder o = pool.poll();
		if (o == null)
			synchronized (dbf) {
				o = dbf.newDocumentBuilder();
			}

		return o;
	}

	public static void pushDocumentBuilder(DocumentBuilder o) {
		init();

		if (o != null) {
			pool.offer(o);
		}
	}

	public static TransformerFactory popTransformerFactory() throws Exception {
		init();

		TransformerFactory o = transpool.poll();
		if (o == null)
			o = TransformerFactory.newInstance();

		return o;
	}

	public static void pushTransformerFactory(TransformerFactory o) {
		if (o != null) {
			transpool.offer(o);
		}
	}

	
	public static Document parseXml(final String text) throws Exception {
		Document result;

		DocumentBuilder factory = null;
		try {
			// The text is encoded as GB2312 bytes before parsing, so characters that charset lacks
			// are replaced before the parser sees them.
			ByteArrayInputStream byteStream =new ByteArrayInputStream(text.getBytes("GB2312"));
			factory = popDocumentBuilder();
			result = factory.parse(byteStream);
		} catch (Exception e) {
			throw e;
		} finally {
			// The builder returns to the pool even when parsing fails. If popDocumentBuilder
			// threw, factory is null and the push ignores it.
			pushDocumentBuilder(factory);
		}
		return result;		
	}
	
	public static Document parseXml(final URL url) throws Exception {
		Document result;

		DocumentBuilder factory = null;
		InputStream byteStream=null;
		try {
			byteStream =url.openStream();
			factory = popDocumentBuilder();
			result = factory.parse(byteStream);
		} catch (Exception e) {
			throw e;
		} finally {
			pushDocumentBuilder(factory);
			
			// Close failures are swallowed so they cannot replace the parse result or the original
			// exception.
			try {
				if(byteStream!=null)
					byteStream.close();
			}catch (Exception ee){				
			}
		}
		return result;		
	}

	public static ConcurrentLinkedQueue popQueuepool() {
		init();

		Object o = queuepool.poll();
		if (o == null)
			o = new ConcurrentLinkedQueue();

		return (ConcurrentLinkedQueue) o;
	}

	public static void pushQueuepool(ConcurrentLinkedQueue o) {
		init();

		if (o != null)
			queuepool.offer(o);
	}

	/**
	 * The key is also the stylesheet URL passed to loadTransformer. An empty queue yields a newly
	 * built transformer, so a key ends up holding as many transformers as were ever borrowed at
	 * once.
	 */
	public static Transformer popTransformer(final String key) {
		if (key == null) {
			throw new IllegalArgumentException("null parameters.");
		}

		init();

		ConcurrentLinkedQueue ot=null;
		try {
			ConcurrentLinkedQueue o = popQueuepool();
			// The borrowed queue becomes this key's queue only if none exists; otherwise the
			// finally block returns it to queuepool.
			Object tmp=resourceMap.putIfAbsent(key, o);
			if(tmp!=null)
			{
				ot = o;
				o = (ConcurrentLinkedQueue) tmp;
			}

			Object t = o.poll();
			if (t == null) {
				t = loadTransformer(key);
			}

			return (Transformer) t;
		}
		finally{
			if(ot!=null)
				pushQueuepool(ot);
		}
	}

	/**
	 * This method creates the key's queue if none exists yet, using the same borrow-and-return
	 * swap as popTransformer.
	 */
	public static void pushTransformer(final String key, final Transformer v) {
		if (key == null || v == null) {
			throw new IllegalArgumentException("null parameters.");
		}

		init();

		ConcurrentLinkedQueue ot = null;
		try {
			ConcurrentLinkedQueue o = popQueuepool();
			Object tmp = resourceMap.putIfAbsent(key, o);
			if (tmp != null) {
				ot = o;
				o = (ConcurrentLinkedQueue) tmp;
			}

			o.offer(v);
		} finally {
			if (ot != null)
				pushQueuepool(ot);
		}
	}

	protected static Transformer loadTransformer(final String xslUrl) throws RuntimeException {
		TransformerFactory fac = null;
		
		try {
			fac = popTransformerFactory();
			// A StreamSource built from a string treats it as a system ID, so xslUrl is resolved
			// as a URI.
			return fac.newTransformer(new StreamSource(xslUrl));

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is rethrown unchecked, keeping only the exception class name and
			// message.
			throw new RuntimeException(e.getClass().getName() + ":"
					+ e.getMessage());
		} finally {
			if (fac != null)
				pushTransformerFactory(fac);
		}

	}

	/**
	 * 将DOM转换成Xml
	 * 
	 * @param src
	 *            　DOM对象
	 * @param xslUrl
	 *            xsl转换文件URL
	 * 
	 */
	public static String transformSource(final Node src, final String xslUrl)
			throws Exception {

		if (src == null || xslUrl == null) {
			throw new IllegalArgumentException("null parameter");
		}

		Transformer tran = null;
		try {
			tran = popTransformer(xslUrl);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			StreamResult result = new StreamResult(out);
			tran.transform(new DOMSource(src), result);

			// The output bytes are decoded with the UTF8 charset name.
			return out.toString("UTF8");
		} finally {
			if (tran != null) {
				// The transformer is pushed back even if transform threw, but only when one was
				// actually obtained.
				pushTransformer(xslUrl, tran);
			}
		}
	}
}
