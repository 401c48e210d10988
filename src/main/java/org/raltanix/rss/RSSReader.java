/*
 * Downloads a feed with one HTTP GET, buffers the whole body and inspects its first 200 bytes for
 * the Atom namespace and an XML encoding declaration. It decodes the body with that encoding,
 * routes Atom through FeedConverter into RSS 2.0, and hands the reader to the RSSParserSPI. The
 * constructors all chain to the first, defaulting to a pooled client from getCustomClient. close()
 * shuts that client's connection manager down, so load should not be called afterwards.
 */
package org.raltanix.rss;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.telritix.news.mobile.android.rss.lib.MyCommonUtils;
import net.telritix.news.mobile.android.rss.lib.MyLogger;
import net.telritix.news.mobile.android.rss.lib.rome.FeedConverter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Feed loader.
 */
public class RSSReader implements Closeable {

	/**
	 * Shared by every load call and never closed by load; only close() releases it.
	 */
	private final HttpClient httpclient;
	private final RSSParserSPI parser;

	public RSSReader(final HttpClient httpclient, final RSSParserSPI parser) {
		this.httpclient = httpclient;
		this.parser = parser;
	}

	public RSSReader(final HttpClient httpclient, final RSSConfig config) {
		this(httpclient, new RSSParser(config));
	}

	public RSSReader(final RSSConfig config) {
		this(getCustomClient(), new RSSParser(config));
	}

	public RSSReader() {
		this(getCustomClient(), new RSSParser(new RSSConfig()));
	}

	/**
	 * Returns null when the body cannot be read, throws RSSReaderException for any status other
	 * than 200, and wraps transport or charset errors in RSSFault; a null encoding means UTF-8.
	 */
	public RSSFeed load(final String uri, final String encoding) throws RSSReaderException {
		/**
		 * Download feed.
		 */
		HttpGet httpget = new HttpGet(uri);
		httpget.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.0; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0");

		InputStream feedStream = null;
		InputStreamReader feedStreamReader = null;
		InputStream inputStream = null;
		RSSFeed ret = null;
		try {
			/** Cookies */
			CookieStore cookieStore = new BasicCookieStore();
			// Each call builds a fresh cookie store holding this one fixed cookie and passes it
			// through the context, so no cookies carry over between loads.
			Cookie cookie = new BasicClientCookie("name", "value");
			cookieStore.addCookie(cookie);
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			/** Timeouts */
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// These 3000 ms connect and 5000 ms read timeouts are set on this request only, not on
			// the shared client.
			httpget.setParams(httpParameters);

			HttpResponse response = httpclient.execute(httpget, localContext);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				if (response.getEntity() != null) {
					response.getEntity().consumeContent(); // gives the connection back to the pool
				}
				// The entity is consumed before throwing because otherwise the pooled connection
				// would stay leased.
				throw new RSSReaderException(status.getStatusCode(), status.getReasonPhrase());
			} else {
				// The caller's encoding only decodes the 200-byte head, and it is the fallback
				// when no declaration is found.
				String encode = encoding;
				if (encode == null) {
					encode = "UTF-8";
				}

				HttpEntity entity = response.getEntity();

				/** Support gzip */
				Header contentEncoding = entity.getContentEncoding();
				MyLogger.d("SOSO", "contentEncoding:" + contentEncoding);
				if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
					MyLogger.d("SOSO", "unziping http response:" + contentEncoding);
					// A gzip Content-Encoding header makes the body be read through a
					// decompressing stream; any other value is read raw.
					feedStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
				} else {
					feedStream = entity.getContent();
				}

				byte[] feedBytes = null;
				try {
					 // The whole body is held in memory so the head can be sniffed and the bytes
					 // read again from the start; any read failure returns null instead of
					 // throwing.
					 feedBytes = MyCommonUtils.inputStreamToByteArray(feedStream);
					feedStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				if (feedBytes == null) {
					MyLogger.d("SOSO", "FEED = 0 URL FAILD:" + uri);
					return null;
				}
				// Only the head of the document is inspected for the ATOM namespace and encoding
				byte[] headBytes = new byte[200];
				// The buffer is always 200 bytes, so a 150-byte feed leaves 50 zero bytes at its
				// end, which decode to NUL characters and don't affect the searches.
				System.arraycopy(feedBytes, 0, headBytes, 0, Math.min(200, feedBytes.length));
				// An unknown charset name throws UnsupportedEncodingException, an IOException,
				// which becomes an RSSFault below.
				String feedHead = new String(headBytes, encode);
				// The pattern's '.' does not match line terminators, so newlines are flattened
				// before searching.
				feedHead = feedHead.replace('\n', ' ');
				MyLogger.d("SOSO", "KKK:" + feedHead);

				/** Default encoding */
				boolean isATOM = false;
				String endcoding = encode;
				String detectedEncoding = "";
				/** Parse the encoding */
				if (feedHead != null && feedHead.length() != 0) {
					/** Checking if ATOM */
					if (feedHead.indexOf("http://www.w3.org/2005/Atom") > 0) {
						isATOM = true;
					}

					/** getting xml encoding */
					Pattern pattern = Pattern.compile("encoding\\=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
					Matcher matcher = pattern.matcher(feedHead);
					boolean matchFound = matcher.find();
					if (matchFound) {
						detectedEncoding = matcher.group(1);
						MyLogger.d("SOSO", " detectedEncoding is:" + detectedEncoding);
					} else {
						MyLogger.d("SOSO", " Wasn't able to detect encoding:" + matcher.groupCount());
					}
					
					// A declared encoding overrides the caller's one; an empty captured value
					// keeps the caller's one.
					if (detectedEncoding!=null&&detectedEncoding.length()>0){
						endcoding = detectedEncoding;
					}
					
					MyLogger.d("SOSO","Final endcoding is:" + endcoding);

				} else {
					MyLogger.d("SOSO", "Feed init error");
					return null;
				}

				// The stream restarts at byte 0, so the parser sees the whole document, not just
				// the sniffed head.
				inputStream = new ByteArrayInputStream(feedBytes);

				try {
					feedStreamReader = new InputStreamReader(inputStream, endcoding);
					if (isATOM){
						MyLogger.d("SOSO", "Feed is ATOM");
						// The variable now holds the converted reader, so the finally block closes
						// that one, while the original's bytes are closed through inputStream.
						feedStreamReader = FeedConverter.convertATOMtoRSS(feedStreamReader);
					}
					ret = parser.parse(feedStreamReader);
					// A feed with no link of its own gets the requested URI.
					if (ret.getLink() == null) {
						ret.setLink(Uri.parse(uri));
					}
					
					
				} catch (IOException e) {
					MyLogger.d("SOSO", "RSSFault: EXCEPTION: URL:" + uri);
					throw new RSSFault(e);
				}
				
				
			}
		} catch (ClientProtocolException e) {
			MyLogger.d("SOSO", "RSSFault: EXCEPTION: URL:" + uri);
			throw new RSSFault(e);
		} catch (IOException e) {
			MyLogger.d("SOSO", "RSSFault: EXCEPTION: URL:" + uri);
			throw new RSSFault(e);
		} finally {
			// Runs on every exit, including the early null returns and thrown faults.
			Resources.closeQuietly(feedStream);
			Resources.closeQuietly(feedStreamReader);
			Resources.closeQuietly(inputStream);
			// An explicit collection is requested only below API level 11.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				System.gc();
			}
			// don't close the http client - it maintains a pool.
		}

		return ret;
	}

	@Override
	public void close() {
		// This also disables a client the caller passed in, since the reader shuts down its
		// connection manager regardless of who created it.
		httpclient.getConnectionManager().shutdown();
	}

	public static DefaultHttpClient getCustomClient() {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// A thread-safe connection manager lets one client serve concurrent loads, with http on
		// port 80 and https on port 443.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}
}
