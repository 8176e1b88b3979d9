package library.bookreader.utils;

import android.util.Log;

import com.android.vending.billing.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * All calls block, including retry sleeps and up to 10 s timeouts per attempt. Android rejects
 * network access on the main thread, so callers must run these elsewhere.
 */
public class HttpUtils {
	
	private static final String TAG = HttpUtils.class.getCanonicalName();

	public static final String CONTENTTYPE_FORM = "application/x-www-form-urlencoded"; 
	public static final String CONTENTTYPE_JSON = "application/json"; 

	// for debugging
    private static final boolean DEBUG = true;
    private static final int HTTPTIMEOUT = 10000;
    /**
     * 4194304 chars (4 MiB of chars, not bytes). Response reading stops once the buffer reaches
     * this size.
     */
    private static final int MAXREAD = 4194304;
    /**
     * Attempt limit shared by downloads and requests.
     */
    private static final int MAXRETRIES = 5;
	
	public interface RetryCallback {
		/**
		 * Called just before retrying. If it returns true retry again.
		 * 
		 * @return true if we can try again
		 */
		boolean beforeRetry();
	}
	
	public interface ProgressCallback {
		void onProgressChanged(int max, int written);

		boolean isCancelled();
	}
	
	/**
     * Downloads the given file
     * 
     * @param url
     *            URL of the file to download
     * @return true if the download finished
     */
	public static boolean downloadFile(String url, File destination) {
		return downloadFile(url, destination, null);
	}
	
	/**
     * Downloads the given file
     * 
     * @param url
     *            URL of the file to download
     * @return true if the download finished, false if it failed or was cancelled
     */
	public static boolean downloadFile(String url, File destination, ProgressCallback callback) {
		int tries = 0;
		// The delay doubles after each failure: 1, 2, 4, 8 and 16 s across five failed attempts,
		// about 31 s of sleeping.
		int delay = 1000;
		while (tries < MAXRETRIES) {
			System.out.println(String.format("downloading: %s to %s (attempt %d)", url, destination.getAbsolutePath(), tries));
			try {
		        URL downloadUrl = new URL(url);
		        HttpURLConnection urlConnection = (HttpURLConnection)downloadUrl.openConnection();
		        urlConnection.setConnectTimeout(HTTPTIMEOUT);
		        urlConnection.setReadTimeout(HTTPTIMEOUT);
		        // Each attempt reopens and truncates the destination, so bytes from a failed
		        // attempt are discarded.
		        FileOutputStream fos = new FileOutputStream(destination);
		        BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
		        
		        byte [] buff = new byte[1024];
		        int bytesRead;
		        int totalRead = 0;
		        while ((bytesRead = bis.read(buff))!=-1) {
		        	fos.write(buff, 0, bytesRead);
		        	totalRead += bytesRead;
		        	if (callback != null) {
			        	// getContentLength() is -1 when the server sends no length, so max can be
			        	// -1.
			        	callback.onProgressChanged(urlConnection.getContentLength(), totalRead);
			        	if (callback.isCancelled()) {
			        		System.out.println("download cancelled");
			        		break;
			        	}
		        	}
		        }
		        fos.flush();
		        fos.close();
		        bis.close();
		        return callback == null || !callback.isCancelled();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					Thread.sleep(delay);
					delay *= 2;
					tries++;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					// An interrupt during the backoff sleep ends the download with false and no
					// further attempts.
					return false;
				}
			}
        }
		System.out.println("Done");
        return false;
    }
	
    private static void addBasicAuth(HttpURLConnection urlConnection, String username, String password) {

		if (username != null && password != null) {
			System.out.println("Adding http basic auth headers");
			// Encodes "username:password" using the platform default charset. Nothing is added
			// unless both values are non-null.
			String encodedCredentials = Base64.encode(String.format("%s:%s", username, password).getBytes());
			urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentials);
		}
	}

	private static void addHeaders(HttpURLConnection urlConnection, Map<String, String> customHeaders) {

		if (customHeaders != null) {
			for (String key : customHeaders.keySet()) {
				String value = customHeaders.get(key);
                System.out.println("adding header "+key);
				// addRequestProperty appends, so a key that is already set gets an extra value
				// rather than a replacement.
				urlConnection.addRequestProperty(key, value);
			}
		}
	}

	public static String doHttpDelete(String url, Map<String, String> additionalHeaders) {
		return doHttpDelete(url, additionalHeaders, null);
	}

	public static String doHttpDelete(String url, Map<String, String> additionalHeaders, RetryCallback callback) {
		return doHttpRequestWithoutInput(url, additionalHeaders, "DELETE", null, null, callback);
	}

	/**
	 * Does a plain separate get request without any additional headers.
	 * 
	 * @param url
	 *            the url to get from
	 * @return a String with the complete response
	 */
	public static String doHttpGet(String url) {
		return doHttpGet(url, null);
	}

	public static String doHttpGet(String url, String username, String password) {
		
		return doHttpGet(url, null, username, password, null);
	}

	public static String doHttpGet(String url, Map<String, String> additionalHeaders) {
		return doHttpGet(url, additionalHeaders, null);
	}

	public static String doHttpGet(String urlString, Map<String, String> additionalHeaders, RetryCallback callback) {
		return doHttpGet(urlString, additionalHeaders, null, null, callback);
	}

	public static String doHttpGet(String url, Map<String, String> additionalHeaders,
			String username, String password, RetryCallback callback) {
		return doHttpRequestWithoutInput(url, additionalHeaders, "GET", username, password, callback);
	}

	private static String doHttpRequestWithoutInput(String urlString, Map<String, String> additionalHeaders,
			String method, String username, String password, RetryCallback callback) {
		// The delay grows by 1.25 and is truncated to int each time: 1000, 1250, 1562, 1952, 2440
		// ms. A sleep also follows the last failed attempt.
		int tries = 0;
		int delay = 1000;
		String result = null;
		while (tries < MAXRETRIES) {
			System.out.println("http " + method + ": " + urlString + " attempt: " + tries);
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod(method);
				addBasicAuth(urlConnection, username, password);
				addHeaders(urlConnection, additionalHeaders);
				urlConnection.setConnectTimeout(HTTPTIMEOUT);
				urlConnection.setReadTimeout(HTTPTIMEOUT);

				// get the result
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder output = new StringBuilder();
				char[] charbuff = new char[1024];
				int read = 0;
				// The read happens before the size check, so the loop stops at the first chunk
				// read once MAXREAD chars are buffered.
				while ((read = br.read(charbuff)) != -1 && output.length() < MAXREAD) {
					output.append(charbuff, 0, read);
					if (DEBUG)
						Log.d(TAG, String.format("Have %d chars in buffer", output.length()));
				}
				if (DEBUG)
					System.out.println("http result (" + urlConnection.getResponseCode() + "): " + output.toString());
				result = output.toString();
				br.close();

				// Only 301 is followed here. The recursive call gets a fresh retry budget, and its
				// result replaces the 301 body.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
					urlString = urlConnection.getHeaderField("Location");
					System.out.println("following redirect");
					result = doHttpRequestWithoutInput(urlString, additionalHeaders, method, username, password, callback);
				}
				break;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// A malformed URL is never retried; the result stays null.
				break;
			} catch (IOException e) {
				if (urlConnection != null) {
					InputStream errorStream = urlConnection.getErrorStream();
					if (errorStream != null) {
						// return the server's error body instead of retrying
						StringBuilder errbuffer = new StringBuilder();
						BufferedReader errorstreamreader = new BufferedReader(new InputStreamReader(errorStream));
						String line;
						try {
							while ((line = errorstreamreader.readLine()) != null) {
								// readLine strips line breaks, so the returned error body has its
								// lines joined without newlines.
								errbuffer.append(line);
							}
							if (DEBUG)
								System.out.println("result" + errbuffer.toString());
							result = errbuffer.toString();
							break;
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					} else {
						e.printStackTrace();
					}
				} else {
					e.printStackTrace();
				}
			}

			// prepare for retry
			if (callback != null && !callback.beforeRetry())
				break;
			// The callback is asked before each retry; returning false ends the loop with the
			// current result.
			tries++;
			try {
				Thread.sleep(delay);
				delay *= 1.25f;
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				break;
			}
		}
		// Null when every attempt failed without an error body, or when the URL was malformed.
		return result;

	}

	/**
	 * Writes the data to the opened url connection and returns the response.
	 * If an error occurs the request is retried up to MAXRETRIES times; the
	 * callback can stop the retries. If the server sends an error body, that
	 * body is returned.
	 * 
	 * @param urlString
	 *            the url to post to
	 * @param contentType
	 *            the content type of the data
	 * @param data
	 *            data to write to the outputstream
	 * @return return the String which is the response
	 */
	public static String doHttpPost(String urlString, String contentType, String data) {
		return doHttpPost(urlString, contentType, data, null, null);
	}

	public static String doHttpPost(String urlString, String contentType, String data, RetryCallback callback) {
		return doHttpPost(urlString, contentType, data, null, callback);
	}

	public static String doHttpPost(String urlString, String contentType, String data, Map<String, String> additionalHeaders) {
		return doHttpPost(urlString, contentType, data, additionalHeaders, null);
	}

	public static String doHttpPost(String url, String contentType, String data, Map<String, String> additionalHeaders,
			RetryCallback callback) {
		return doHttpRequestWithInput(url, contentType, data, additionalHeaders, "POST", callback);
	}

	/**
	 * Writes the data to the opened url connection and returns the response.
	 * If an error occurs the request is retried up to MAXRETRIES times. If the
	 * server sends an error body, that body is returned.
	 * 
	 * @param urlString
	 *            the url to put to
	 * @param contentType
	 *            the content type of the data
	 * @param data
	 *            data to write to the outputstream
	 * @param additionalHeaders
	 *            additional headers to set.
	 * @return return the String which is the response
	 */
	public static String doHttpPut(String urlString, String contentType, String data, Map<String, String> additionalHeaders) {
		return doHttpPut(urlString, contentType, data, additionalHeaders, null);
	}

	public static String doHttpPut(String url, String contentType, String data, Map<String, String> additionalHeaders,
			RetryCallback callback) {
		return doHttpRequestWithInput(url, contentType, data, additionalHeaders, "PUT", callback);
	}

	/**
	 * No basic auth is applied here. Send credentials through additionalHeaders instead.
	 */
	private static String doHttpRequestWithInput(String urlString, String contentType, String data,
			Map<String, String> additionalHeaders, String method, RetryCallback callback) {
		int tries = 0;
		int delay = 1000;
		String result = null;
		while (tries < MAXRETRIES) {
			System.out.println("http " + method + ": " + urlString + " attempt: " + tries);
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod(method);
				addHeaders(urlConnection, additionalHeaders);
				urlConnection.setConnectTimeout(HTTPTIMEOUT);
				urlConnection.setReadTimeout(HTTPTIMEOUT);

				// write data
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", contentType);
				// the writer below encodes with the default charset, as getBytes() does
				urlConnection.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));
				int read;
				int wrote = 0;
				char[] charbuff = new char[1024];
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
				StringReader sr = new StringReader(data);
				while ((read = sr.read(charbuff)) != -1) {
					bw.write(charbuff, 0, read);
					wrote += read;
					if (DEBUG)
						System.out.println(String.format("Wrote %d bytes", wrote));
				}
				bw.flush();
				// The request body must be fully written and closed before getInputStream() sends
				// the request and reads the response.
				bw.close();

				// get the result
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder output = new StringBuilder();
				int totalread = 0;
				while ((read = br.read(charbuff)) != -1 && output.length() < MAXREAD) {
					output.append(charbuff, 0, read);
					totalread += read;
					if (DEBUG)
						System.out.println(String.format("Read %d bytes", totalread));
				}
				if (DEBUG) {
					// Long results are logged in 40-char slices, so 100 chars print as 40, 40 and
					// 20.
					if (output.length() < 40) {
						System.out.println("http result: " + output.toString());
					} else {
						System.out.println("http result: ");
						for (int i = 0; i < output.length(); i += 40) {
							System.out.println(output.substring(i, Math.min(i + 40, output.length())));
						}
					}
				}
				result = output.toString();
				br.close();
				break;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				break;
			} catch (IOException e) {
				if (urlConnection != null) {
					InputStream errorStream = urlConnection.getErrorStream();
					if (errorStream != null) {
						// return the server's error body instead of retrying
						StringBuilder errbuffer = new StringBuilder();
						BufferedReader errorstreamreader = new BufferedReader(new InputStreamReader(errorStream));
						String line;
						try {
							while ((line = errorstreamreader.readLine()) != null) {
								errbuffer.append(line);
							}
							if (DEBUG)
								System.out.println("result" + errbuffer.toString());
							result = errbuffer.toString();
							break;
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					} else {
						e.printStackTrace();
					}
				} else {
					e.printStackTrace();
				}
			}
			// prepare for retry
			if (callback != null && !callback.beforeRetry())
				break;
			tries++;
			try {
				Thread.sleep(delay);
				delay *= 1.25f;
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				break;
			}
		}
		return result;
	}

	/**
	 * Shortcut to encode a map to a url encoded form post.
	 * 
	 * @param keysValues
	 *            the key value pairs (strings only)
	 * @return the url encoded form
	 */
	public static final String encodeForm(Map<String, String> keysValues) {
		// Keys are appended unencoded; only values go through URLEncoder, which uses the platform
		// default charset. {"a": "x y"} gives "a=x+y", and an empty map gives "".
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String k : keysValues.keySet()) {
			if (!first)
				sb.append("&");
			sb.append(k);
			sb.append("=");
			sb.append(URLEncoder.encode(keysValues.get(k)));
			first = false;
		}
		return sb.toString();
	}
}
