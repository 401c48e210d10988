/*
 * Converts a feed to RSS 2.0 text with the ROME library. convertATOMtoRSS parses a reader and
 * relabels Atom feeds as rss_2.0. toNewStream then serializes the feed into a fresh in-memory
 * reader that a caller can parse again. main opens a feed URL and nests two conversions, the outer
 * one re-parsing the inner result.
 */
package net.telritix.news.mobile.android.rss.lib.rome;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.SyndFeedOutput;
import com.sun.syndication.io.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;

import net.telritix.news.mobile.android.rss.lib.MyLogger;

public class FeedConverter {

	public static void main(String[] args) {
		try {
			URL feedUrl = new URL("http://www.bbc.co.uk/arabic/index.xml");
			SyndFeedInput input = new SyndFeedInput();
			XmlReader reader = new XmlReader(feedUrl);
			input.build(reader);
			convertATOMtoRSS(convertATOMtoRSS(new InputStreamReader(
					feedUrl.openStream())));

		} catch (Exception ex) {
			MyLogger.d("SOSO", "ERROR: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static InputStreamReader convertATOMtoRSS(InputStreamReader isr) {
		String outputType = "rss_2.0";
		try {
			SyndFeedInput input = new SyndFeedInput();
			SyndFeed feed = input.build(isr);
			MyLogger.d("SOSO", "FEED TYPE:" + feed.getFeedType());
			// ROME feed types look like "atom_1.0" or "rss_2.0", so any Atom version matches here;
			// SyndFeedOutput then writes the feed in whatever type is set.
			if (feed.getFeedType().contains("atom")) {
				feed.setDescription("Disc");
				feed.setFeedType(outputType);
				return toNewStream(feed);
			} else {
				return toNewStream(feed);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FeedException e) {
			e.printStackTrace();
		}
		// Reached only when parsing or output throws; the caller gets back the same reader it
		// passed in.
		return isr;
	}

	public static InputStreamReader toNewStream(SyndFeed feed)
			throws IOException, FeedException {
		SyndFeedOutput output = new SyndFeedOutput();
		StringWriter outputWriter = new StringWriter();
		output.output(feed, outputWriter);

		if (feed.getCopyright() != null
				&& feed.getCopyright().contains("Youm7.com"))
			MyLogger.d("SOSO", "X" + outputWriter.getBuffer().toString());

		// getBytes() and this InputStreamReader both use the platform default charset, so the
		// serialized text decodes back as written.
		return new InputStreamReader(
				new ByteArrayInputStream(outputWriter.getBuffer().toString()
						.getBytes()));
	}

}
