package cn.syrerix.android.sdk.httpserver;

import android.net.http.AndroidHttpClient;
import android.os.Environment;

import cn.syrerix.android.sdk.util.SmvpLogger;
import cn.syrerix.android.sdk.util.Video;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * 
 * Local Http Server
 * 
 */
public class LocalHttpServer extends NanoHTTPD {
	public static final String LOCAL_IP_ADDRESS = "127.0.0.1";
	public static final int LOCAL_PORT = 59123;

	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * One shared origin: serveForOnline prefixes every request path with the address from the
	 * latest getLocalUrl call.
	 */
	private String mRemoteAddress;

	private static final String FILE_TYPE_M3U8 = ".m3u8";
	private static final String CONTENT_TYPE_M3U8 = "application/x-mpegURL";
	private static final String CONTENT_TYPE_TS = "video/MP2T";

	public LocalHttpServer(String host, int port) {
		super(host, port);
	}

	/**
	 * Get the local url.First will judge url is remote or local,remote url will
	 * call the getLocalUrlForOnline method,other will call
	 * getLocalUrlForOffline method.
	 * 
	 * @param url
	 *            remote or local address.
	 * @return local Url.
	 */
	public String getLocalUrl(String url) {
		// The check ignores case. Anything not starting with "http" is treated as a file path and
		// must begin with "/" to form a valid URL.
		if (url.toLowerCase().startsWith("http")) {
			return getLocalUrlForOnline(url);
		} else {
			return getLocalUrlForOffline(url);
		}
	}

	/**
	 * Serves the given video from now on: an online video's origin becomes the remote address.
	 */
	public void setVideo(Video video) {
		getLocalUrl(video.getPlayingUrl());
	}

	/**
	 * Local http server handle online url.
	 * 
	 * @param url
	 *            :the remote address.
	 * @return local url.
	 */
	private String getLocalUrlForOnline(String url) {
		mRemoteAddress = url.substring(0, url.indexOf('/', url.indexOf("://") + 3));
		SmvpLogger.i(LOG_TAG, "mRemoteAddress=" + mRemoteAddress);
		URI uri = URI.create(url);

		String host = uri.getHost();
		int port = uri.getPort();

		if (port != -1) {
			url = url.replaceFirst(Pattern.quote(host + ":" + port),
					LOCAL_IP_ADDRESS + ":" + LOCAL_PORT);
		} else {
			url = url.replaceFirst(Pattern.quote(host), LOCAL_IP_ADDRESS + ":" + LOCAL_PORT);
		}
		// The local server speaks plain HTTP, whatever scheme the origin uses.
		url = "http" + url.substring(url.indexOf(':'));
		SmvpLogger.i(LOG_TAG, "local url=" + url);
		return url;
	}

	/**
	 * Local http server handle offline url.
	 * 
	 * @param url
	 *            local file path
	 * @return local url.
	 */
	private String getLocalUrlForOffline(String url) {
		// These URLs always use the fixed address and port, whatever host and port the server was
		// built with.
		return "http://" + LOCAL_IP_ADDRESS + ":" + LOCAL_PORT + url;
	}

	/**
	 * When local http server started,this method will be return
	 * NanoHTTPD.Response
	 */
	@Override
	public Response serve(IHTTPSession session) {
		if (isOnlineSource(session.getUri())) {
			return serveForOnline(session);
		} else {
			return serveForOffline(session);
		}
	}

	public Response serveForOnline(IHTTPSession session) {
		Response response = null;
		AndroidHttpClient httpClient = null;
		HttpGet requestGet = null;

		try {
			httpClient = AndroidHttpClient.newInstance("LocalHttpServer");
			String remoteUrl = mRemoteAddress + session.getUri();

			requestGet = new HttpGet(remoteUrl);
			HttpResponse remoteResponse = httpClient.execute(requestGet);
			// A non-200 origin reply leaves the response null.
			if (HttpStatus.SC_OK == remoteResponse.getStatusLine().getStatusCode()) {
				boolean isM3U8 = session.getUri().endsWith(FILE_TYPE_M3U8);
				InputStream is = null;
				String mime = null;
				String playlist = null;
				mime = remoteResponse.getEntity().getContentType().getValue();
				if (isM3U8) {
					// The playlist is read in full and rewritten with CRLF line ends, so its
					// length can differ from the origin's. For that reason Content-Length is not
					// copied below.
					playlist = parseM3U8(remoteResponse.getEntity().getContent());
					response = new Response(Response.Status.OK, mime, playlist);
				} else {
					is = parseTS(remoteResponse.getEntity().getContent());
					response = new Response(Response.Status.OK, mime, is);
				}

				for (Header header : remoteResponse.getAllHeaders()) {
					if (isM3U8) {
						if (!header.getName().equalsIgnoreCase("Content-Length")) {
							response.addHeader(header.getName(),
									header.getValue());
						}
					} else {
						response.addHeader(header.getName(), header.getValue());
					}
				}
			}
		} catch (Exception e) {
			SmvpLogger.e(LOG_TAG, "Serve for online exception:", e);
			return null;
		} finally {
			if (requestGet != null) {
				requestGet.abort();
			}

			if (httpClient != null) {
				httpClient.close();
			}
		}

		return response;
	}

	public Response serveForOffline(IHTTPSession session) {
		String realUrl = null;
		Response response = null;

		realUrl = session.getUri();

		File file = new File(realUrl);
		try {
			// The canonical path is checked, so ".." or symlinks that lead out of the storage
			// roots are rejected with a null response.
			if (!isInsideLocalStorage(file)) {
				SmvpLogger.e(LOG_TAG, "Serve for offline rejected path:" + realUrl);
				return null;
			}
			boolean isM3U8 = session.getUri().endsWith(FILE_TYPE_M3U8);
			if (isM3U8) {
				FileInputStream fis = new FileInputStream(file);
				String playlist = parseM3U8(fis);
				response = new Response(Response.Status.OK, CONTENT_TYPE_M3U8, playlist);
			} else {

				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);

				response = new Response(Response.Status.OK, CONTENT_TYPE_TS, bis);
			}
		} catch (IOException e) {
			SmvpLogger.e(LOG_TAG, "Serve for offline exception:", e);
		}

		return response;
	}

	/**
	 * Parse the M3U8 file
	 * 
	 * @param in
	 *            Loading file inputstream
	 * @return
	 * @throws IOException
	 *             {@link IOException}
	 */
	private String parseM3U8(InputStream in) throws IOException {
		// Every line, the last one included, is ended with CRLF whatever the input used. Bytes are
		// decoded with the platform default charset.
		String lineEnd = "\r\n";
		StringBuilder sb = new StringBuilder();

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line + lineEnd);
		}

		reader.close();

		return sb.toString();
	}

	/**
	 * Parse the ts file
	 * 
	 * @param in
	 *            Loading file inputstream
	 * @return
	 * @throws IOException
	 *             {@link IOException}
	 */
	private InputStream parseTS(InputStream in) throws IOException {
		BufferedInputStream inStream = null;
		ByteArrayOutputStream outStream = null;
		final int BUFFER_LENGTH = 8096;

		inStream = new BufferedInputStream(in);
		outStream = new ByteArrayOutputStream();

		int length = 0;
		byte[] buffer = new byte[BUFFER_LENGTH];
		while ((length = inStream.read(buffer, 0, buffer.length)) != -1) {
			outStream.write(buffer, 0, length);
		}

		byte[] data = outStream.toByteArray();

		if (inStream != null) {
			inStream.close();
		}
		if (outStream != null) {
			outStream.flush();
			outStream.close();
		}

		return new ByteArrayInputStream(data);
	}

	/**
	 * Check that the resolved file lies within the local storage folders.
	 */
	private boolean isInsideLocalStorage(File file) throws IOException {
		String path = file.getCanonicalPath();
		String[] bases = { Environment.getExternalStorageDirectory().getParent(),
				"/sdcard" };
		for (String base : bases) {
			// getParent() can return null for a storage root; that base is skipped.
			if (base == null) {
				continue;
			}
			String basePath = new File(base).getCanonicalPath();
			// The trailing separator stops "/sdcard2" from matching the base "/sdcard".
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			if (path.equals(basePath) || path.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * judge url source.Filter local url start path,other will return true.
	 * 
	 * @param uri
	 *            url
	 * @return true or false.
	 */
	private boolean isOnlineSource(String uri) {
		// Paths under the storage parent or "/sdcard/" are served from disk, and every other path
		// is proxied to mRemoteAddress.
		String start = Environment.getExternalStorageDirectory().getParent();

		if (!uri.toLowerCase().startsWith(start.toLowerCase())
				&& !uri.toLowerCase().startsWith("/sdcard/")) {
			return true;
		}

		return false;
	}
}
