/*
 * Fetches the feed at url and takes the title and link of its first item element. It reports an
 * update when that title differs from the plugin's version. Any failure, including a feed with no
 * item, is logged as a warning and answers false. getVersion and getLink return null until a check
 * has read them.
 */
package me.solrilin.safeedit;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the plugin's RSS file feed and compares the title of its newest item with the running
 * version.
 */
public class UpdateChecker {

	private SafeEdit plugin;
	private String url;
	private String version;
	private String link;

	public UpdateChecker(SafeEdit plugin, String url) {
		this.plugin = plugin;
		this.url = url;
	}

	public boolean isUpdateNeeded() {
		try {
			InputStream input = new URL(url).openConnection().getInputStream();
			Document document;
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				// The default handler would also print parse errors to System.err.
				builder.setErrorHandler(new DefaultHandler());
				document = builder.parse(input);
			} finally {
				input.close();
			}
			Element item = (Element) document.getElementsByTagName("item").item(0);
			version = item.getElementsByTagName("title").item(0).getTextContent();
			link = item.getElementsByTagName("link").item(0).getTextContent();
			// Any difference counts, so an older title in the feed also answers true.
			return !version.equals(plugin.getDescription().getVersion());
		} catch (Exception e) {
			plugin.logger.warning("Could not check for SafeEdit updates: " + e.getMessage());
		}
		return false;
	}

	public String getVersion() {
		return version;
	}

	public String getLink() {
		return link;
	}
}
