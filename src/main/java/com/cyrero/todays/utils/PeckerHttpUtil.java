/*
 * Downloads images and other resources from URLs resolved against the base URL from CONFIG into
 * files under a caller-given store directory, and works out where such files live on disk. It
 * builds Apache HttpClient instances in two ways: one shared client, held softly, with a
 * thread-safe pool that the downloads use, and a new single-connection client per call with
 * caller-chosen timeouts and a retry handler. Both register the "todays" cookie policy and share
 * one static cookie store. A download skips the request when its target file already exists,
 * unless asked to re-download. Otherwise it streams the body into a ".part" file and renames that
 * into place. Every target path goes through resolveInStorePath, which rejects paths that leave
 * the store directory.
 */
package com.cyrero.todays.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyrero.utils.CONFIG;
import com.cyrero.utils.ImageSize;
import com.cyrero.utils.PictureProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.params.CookieSpecPNames;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class PeckerHttpUtil {
    /**
     * Held softly, so the garbage collector may clear it when memory is low, and getHttpClient
     * then builds a new pool. Only getHttpClient sets it and only shutdownHttpConnection clears
     * it.
     */
    private static SoftReference<HttpClient> client_ = null; // 共用一个HttpClient
    private static SoftReference<HttpClient> clientTimeout_ = null;
    
	/**
	 * Milliseconds, used only by the shared client: 10 s to connect, 5 s of silence while reading
	 * a response, and 30 s to wait for a free pooled connection.
	 */
	private static final int TIMEOUT_CONNECTION = 10000;
	private static final int TIMEOUT_SOCKET = 5000;
	private static final int TIMEOUT_TOTAL = 30000;

    /**
     * One store for every client built here, so a cookie received through the shared client is
     * sent by the timeout clients too, and the reverse; it lasts as long as the process.
     */
    private static CookieStore cookieStore = new BasicCookieStore();
    
    /**
     * 获取HttpClient对象
     * 三种超时(Timeout)
     * @return
     */
    @SuppressWarnings("deprecation")
	public static synchronized HttpClient getHttpClient() {
    	
        // Synchronized, so concurrent first calls build one client; the local keeps it reachable.
        HttpClient cached = client_ == null ? null : client_.get();
        // A new client is built when none was built yet, after shutdownHttpConnection, or after
        // the collector cleared the reference.
        if (cached == null) {

        	HttpParams p = new BasicHttpParams();
            
			//连接超时(超过这个时间请求就直接返回fail)
			HttpConnectionParams.setConnectionTimeout(p, TIMEOUT_CONNECTION);
			//读取数据超时(超过这个时间读取输入流超时，输入流被截断)
			HttpConnectionParams.setSoTimeout(p, TIMEOUT_SOCKET);
			//总超时
			ConnManagerParams.setMaxTotalConnections(p, 5);
			// At most 5 pooled connections; a sixth concurrent request waits up to TIMEOUT_TOTAL
			// for one to be freed and then fails.
			ConnManagerParams.setTimeout(p, TIMEOUT_TOTAL);
						
			// BrowserCompatSpec with its own validate(), so a cookie scoped to another domain or
			// path is refused and never enters the shared store.
			CookieSpecFactory csf = new CookieSpecFactory() {
				public CookieSpec newInstance(HttpParams params) {
					return new  BrowserCompatSpec();
				}
			};
	
    		// Create and initialize scheme registry 
    		SchemeRegistry schemeRegistry = new SchemeRegistry();
    		schemeRegistry.register(
    		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

    		// Create an HttpClient with the ThreadSafeClientConnManager.
    		// This connection manager must be used if more than one thread will
    		// be using the HttpClient.
    		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
    		
    		// The pool reads its limits from p, so the ConnManagerParams calls above must come
    		// before this line.
    		ClientConnectionManager tscc = new ThreadSafeClientConnManager(p, schemeRegistry);
    		DefaultHttpClient client = new DefaultHttpClient(tscc, p);
    		
			client.setCookieStore(cookieStore);
			
    		// The factory is registered under "todays" and the same name is then chosen as the
    		// cookie policy, so the two strings must match. SINGLE_COOKIE_HEADER sends all cookies
    		// in one Cookie header.
    		client.getCookieSpecs().register("todays", csf);
    		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, "todays");
    		client.getParams().setParameter(CookieSpecPNames.SINGLE_COOKIE_HEADER, true);
    		
        	// Only the soft reference is stored; the local cached keeps the new client reachable
        	// until it is returned.
        	client_ = new  SoftReference<HttpClient>(client);
        	cached = client;
        }    
        return cached;
    }

    /**
     * 指定超时时间并获取HttpClient对象
     * @param connectionTimeout 连接超时Timeout
     * @param socketTimeout 读取数据超时Timeout
     * @return
     */
    @SuppressWarnings("deprecation")
	public static HttpClient getHttpClient(int connectionTimeout, int socketTimeout) {
            		
		// Builds a new client on every call and never caches it, so the caller owns it.
		// socketTimeout serves both as the read timeout and as the wait for the single connection.
		HttpParams p = new BasicHttpParams();
	    // 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(p, connectionTimeout);
		HttpConnectionParams.setSoTimeout(p, socketTimeout);
		ConnManagerParams.setMaxTotalConnections(p, 1);
		ConnManagerParams.setTimeout(p, socketTimeout);
		//Socket buffer size
		int socketBufferSize = 4096;
		// A 4096-byte socket buffer is set on this client only.
		HttpConnectionParams.setSocketBufferSize(p, socketBufferSize);

		CookieSpecFactory csf = new CookieSpecFactory() {
			public CookieSpec newInstance(HttpParams params) {
				return new  BrowserCompatSpec();
			}
		};
	
		// Create and initialize scheme registry 
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		
		// SingleClientConnManager holds one connection, so this client serves one request at a
		// time.
		ClientConnectionManager connManager 
                      = new SingleClientConnManager(p, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(connManager, p);
		
		client.setHttpRequestRetryHandler( new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception, int executionCount,
					HttpContext context) {
				// executionCount is 1 after the first failed attempt, which gives a retry, and 2
				// after the second, which gives up.
				if (executionCount < 2) // 最多尝试2次
					return true;
				return false;
			}
			 
		} );
		// Same static store as the pooled client, so a cookie set through either client is sent by
		// both.
		client.setCookieStore(cookieStore);
		
		client.getCookieSpecs().register("todays", csf);
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, "todays");
		client.getParams().setParameter(CookieSpecPNames.SINGLE_COOKIE_HEADER, true);
    	      
		return client;
    }

	/**
	 * 检查路径下是否存在所指定的Resource
	 * @param ctx
	 * @param url
	 * @param storePath
	 * */
	public static boolean resourceExists(Context ctx, String url, String storePath) {

        try {
        	// Any failure counts as absent. This includes a null path from resourceStorePath for a
        	// bad URL or one that leaves the store, since new File(null) throws.
        	String filePath = resourceStorePath(ctx, url, storePath);
        	File storeStreamFile = new File(filePath);            
            if (storeStreamFile.isFile() && storeStreamFile.exists()) {
            	return true;
            }
        } catch (Exception e) {
       	
        }        
        return false;		
	}

	/**
	 * 获取所指定的Resource的路径
	 * @param ctx
	 * @param url
	 * @param storePath
	 * */
	public static String resourceStorePath(Context ctx, String url, String storePath) {
        String fullpath = null;
        try {       	
            // url may be relative or absolute. With a base whose path is /app/ and url
            // "img/a.gif", the path is /app/img/a.gif and the file is storePath/app/img/a.gif;
            // getFile keeps a query string, so "a.png?v=2" names a file ending in "?v=2".
            URL murl = new URL(CONFIG.getBaseURL(ctx), url);            
            
            File storePathFile = new File(storePath);
            File storeStreamFile = resolveInStorePath(storePathFile, murl.getFile());
  
            fullpath = storeStreamFile.getAbsolutePath();
            
            // Gif names map to .png, as downloadImage stores gifs re-encoded. The last four
            // characters are replaced after a case-blind check, so a.GIF becomes a.png.
            if (fullpath.toLowerCase().endsWith(".gif")) {
            	fullpath = fullpath.substring(0, fullpath.length()-4) + ".png";
            }            
        } catch (MalformedURLException ex) {
            // A malformed URL, or an IOException from resolveInStorePath for a path outside the
            // store, yields null.
            fullpath = null;
        } catch (IOException ex) {
            fullpath = null;
        }
        
        return fullpath;
	}
	
	/**
	 * 下载URL所指定的Resource, 并存储在storePath指定的路径下
	 * ctx (用于生成baseUrl)
	 * url (图片地址)
	 * storePath (图片存储Path)
	 * sizeToLimit，非 null 则向指定大小压缩
	 * return full path or null
	 */	
	public static String downloadImage(Context ctx, String url, String storePath, ImageSize sizeToLimit) {
        FileOutputStream out = null;
        InputStream contentStream = null;
        File partFile = null;
        // Uses the shared pooled client; releaseClient in finally only closes expired connections
        // and leaves the client usable.
        HttpClient httpClient = PeckerHttpUtil.getHttpClient();
        String fullpath = null;
        try {
            HttpEntity entity;
            HttpGet request;
            HttpResponse response;
            URL murl = new URL(CONFIG.getBaseURL(ctx), url);
            
            File storePathFile = new File(storePath);
            File storeStreamFile = resolveInStorePath(storePathFile, murl.getFile());
  
            fullpath = storeStreamFile.getAbsolutePath();
            
            // For a gif target, a converted .png already on disk counts as cached and is returned
            // with no request made.
            if (fullpath.endsWith(".gif")) {
            	fullpath = fullpath.substring(0, fullpath.length()-4) + ".png";
            	File convertedFileExist = new File(fullpath);
            	if (convertedFileExist.exists()) {
            		return fullpath;
            	}
            }
            
            // This check uses the original name; a gif downloaded here is also saved under its .png
            // name below.
            if (storeStreamFile.exists()) { 
            	return fullpath;
            }
               
            request = new HttpGet(murl.toURI());
            response = httpClient.execute(request);
            entity = response.getEntity();
            // The body is opened before the status check, so finally can close it and free the
            // connection even when a non-200 status throws.
            contentStream = entity.getContent();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + murl);
            }
            
            Log.d("debug", storeStreamFile.getAbsolutePath());
            Log.d("debug", storeStreamFile.getParent());
            
            // Parent directories are created lazily, only once a response has actually arrived.
            // The body goes to a ".part" file that replaces the file only once it is complete.
            storeStreamFile.getParentFile().mkdirs();
            partFile = new File(storeStreamFile.getPath() + ".part");
            
            out = new FileOutputStream(partFile);
            byte buf[] = new byte[4096];
            do {
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
                // bytes is written as it arrives.
                int numread = contentStream.read(buf, 0, buf.length);
                if (numread>0) {
                    out.write(buf, 0, numread);
                }       
                
                if (numread<=0) {
                	break;
                }
                
            } while (true);
            // Closed before the rename, so every byte is flushed to the .part file first.
            out.close();
            // renameTo reports failure by returning false, so that is turned into an exception.
            if (!partFile.renameTo(storeStreamFile)) {
            	throw new IOException("Cannot rename " + partFile);
            }
            
            // With a limit, the saved file is decoded, resized to the limit's width and height
            // with flag == 1 passed as the boolean, and saved to fullpath. For a gif that is the
            // .png name. fullpath then becomes whatever saveBitmap returns.
            if (sizeToLimit!=null) {
            	Bitmap bmp = BitmapFactory.decodeFile(storeStreamFile.getAbsolutePath());
            	Bitmap rsBmp = PictureProcess.resizeImage(bmp, sizeToLimit.width, sizeToLimit.height, sizeToLimit.flag == 1);
            	fullpath = PictureProcess.saveBitmap(rsBmp, fullpath);
            	// Both bitmaps are recycled after saving to free their pixel memory.
            	rsBmp.recycle();
            	bmp.recycle();
            } else if (!fullpath.equals(storeStreamFile.getAbsolutePath())) {
            	// A gif is decoded and kept under its .png name, as resourceStorePath looks it up.
            	Bitmap bmp = BitmapFactory.decodeFile(storeStreamFile.getAbsolutePath());
            	fullpath = PictureProcess.saveBitmap(bmp, fullpath);
            	bmp.recycle();
            }
        } catch (Exception ex) {
        	// Any failure, including a non-200 status or a path outside the store, is printed and
        	// reported as null.
        	ex.printStackTrace();
            fullpath = null;
        } finally {
        	try {
        		out.close();
        	} catch (Exception ex) {
        		
        	}
        	// Closing the body releases its pooled connection, also after a failure; an unfinished
        	// ".part" file is removed.
        	try {
        		contentStream.close();
        	} catch (Exception ex) {
        		
        	}
        	if (partFile != null) {
        		// After a successful rename no .part file remains, so this only removes one left
        		// by a failure.
        		partFile.delete();
        	}
        	releaseClient(httpClient);
        }
        return fullpath;
	}	

	public static void uploadFile() {
	}
	
	/**
	 * Canonicalizes both paths, which resolves ".." and symbolic links, and accepts the child only
	 * if it is the store directory itself or lies beneath it. For example, store /s with child
	 * /../etc/x resolves to /etc/x, fails the /s/ prefix test and throws. The separator is added
	 * before startsWith so that /s2/x is not taken as inside /s. The File returned is the
	 * uncanonicalized one.
	 */
	private static File resolveInStorePath(File storePathFile, String child) throws IOException {
		File file = new File(storePathFile, child);
		String basePath = new File(storePathFile, ".").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
			throw new IOException("Path outside of store path: " + child);
		}
		return file;
	}
	
	/**
	 * Only closes pooled connections whose keep-alive has expired; the client stays open. Any
	 * exception, including one from a null client, is swallowed.
	 */
	public static void releaseClient(HttpClient client) {
        try {
			if (client.getConnectionManager() != null) {
				client.getConnectionManager().closeExpiredConnections();
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Synchronized like getHttpClient, so the shared client cannot be built and dropped at once.
	 * Clients from getHttpClient(int, int) are not touched.
	 */
	public static synchronized void shutdownHttpConnection() {
        try {
        	if (client_ != null && client_.get() != null) {
        		// The shut-down client is dropped, so getHttpClient builds a new one.
        		client_.get().getConnectionManager().shutdown();
        		client_ = null;
        	}
		} catch (Exception ex) {
			
		}
	}	
	
    
	/**
	 * Maps url to a path under storePath like resourceStorePath, but keeps .gif names and creates
	 * the store directory. Returns null on any failure.
	 */
	public static String getDownloadResourceStoredFullPath(Context ctx, String url, String storePath) {
        String fullpath = null;
        try {
            URL murl = new URL(CONFIG.getBaseURL(ctx), url);
            
            File storePathFile = new File(storePath);
            storePathFile.mkdirs();
            File storeStreamFile = resolveInStorePath(storePathFile, murl.getFile());
            
            fullpath = storeStreamFile.getAbsolutePath();
        } catch (Exception ex) {
        	ex.printStackTrace();
            fullpath = null;
        }
        return fullpath;
	}
        


	/**
	 * 下载URL所指定的Resource, 并存储在storePath指定的路径下
	 * ctx (用于生成baseUrl)
	 * url (json文件名)
	 * storePath (json文件存储Path)
	 */	
	public static String downloadResource(Context ctx, String url, String storePath, boolean reDownload) {
        // Same ".part"-then-rename flow as downloadImage, without gif mapping or resizing.
        FileOutputStream out = null;
        InputStream contentStream = null;
        File partFile = null;
        String fullpath = null;
        try {
            HttpEntity entity;
            HttpGet request;
            HttpResponse response;
            URL murl = new URL(CONFIG.getBaseURL(ctx), url);
            
            File storePathFile = new File(storePath);
            // Uses the URI's decoded path, so a query string is dropped and escapes such as %20
            // become characters: "data.json?v=2" is stored as data.json.
            File storeStreamFile = resolveInStorePath(storePathFile, murl.toURI().getPath());
            
            // With reDownload true, an existing file is replaced once the new copy is complete.
            if (!reDownload && storeStreamFile.exists()) {
            	return storeStreamFile.getAbsolutePath();
            }
               
            request = new HttpGet(murl.toURI());
            // Goes through the shared pooled client, so the limits of 5 connections and 30 s wait
            // apply here too.
            response = PeckerHttpUtil.getHttpClient().execute(request);
            entity = response.getEntity();
            contentStream = entity.getContent();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + murl);
            }
            
            Log.d("debug", storeStreamFile.getAbsolutePath());
            Log.d("debug", storeStreamFile.getParent());
            
            storeStreamFile.getParentFile().mkdirs();
            partFile = new File(storeStreamFile.getPath() + ".part");
            
            out = new FileOutputStream(partFile);
            byte buf[] = new byte[4096];
            do {
                int numread = contentStream.read(buf, 0, buf.length);
                if (numread>0) {
                    out.write(buf, 0, numread);
                }       
                
                if (numread<=0) {
                	break;
                }
                
            } while (true);
            out.close();
            if (!partFile.renameTo(storeStreamFile)) {
            	throw new IOException("Cannot rename " + partFile);
            }
            fullpath = storeStreamFile.getAbsolutePath();
        } catch (Exception ex) {
        	ex.printStackTrace();
            // Any failure, including a non-200 status, a failed rename or a path outside the
            // store, is printed and reported as null.
            fullpath = null;
        } finally {
        	try {
        		out.close();
        	} catch (Exception ex) {
        		
        	}
        	try {
        		contentStream.close();
        	} catch (Exception ex) {
        		
        	}
        	if (partFile != null) {
        		partFile.delete();
        	}
        }
        return fullpath;
	}
        
}
