package www.manzuo.com.mine.utils.http;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import www.manzuo.com.mine.listener.HttpThreadFileDownAgentListener;

/**
 * Downloads one URL into path/fileName on its own thread and reports progress and a single result
 * code to the listener.
 */
public class HttpThreadFileDownAgent extends Thread {
	
	private String url;

	private String path;
	
	private String fileName;
	
	private volatile boolean isCanceled = false;
	
	private boolean isNotified = false;
	
	private HttpThreadFileDownAgentListener httpListener;

	private Object requestObject;

	private int requestId;
	
	public HttpThreadFileDownAgent(HttpThreadFileDownAgentListener httpListener, int requestId, Object requestObject, String url, String path, String fileName) {
		this.httpListener = httpListener;
		this.requestId = requestId;
		this.requestObject = requestObject;
		this.url = url;
		this.path = path;
		this.fileName = fileName;
	}
	
	// result codes: 0 success, 1 error, 2 canceled, 3 storage not mounted
	public void run() {
		if(url != null && url.length() != 0) {
			String sdStatus = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
				// Result 3 is reported before any connection is opened, so nothing is written when
				// external storage is unavailable.
				doHttpFinished(3, requestId, requestObject);
				return;
			}
			
			// Cleared here so that only the first doHttpFinished of this run reaches the listener;
			// later calls are dropped.
			isNotified = false;
			InputStream is = null;
			BufferedInputStream bin = null;
			OutputStream output = null;
			BufferedOutputStream bop = null;
			HttpURLConnection httpURLConnection = null;	
			try {
				URL urlLink = new URL(url);
				httpURLConnection = (HttpURLConnection)urlLink.openConnection();
				httpURLConnection.setConnectTimeout(5000);
				httpURLConnection.setUseCaches(true);

				// Cancellation is only polled between steps; a cancel during a blocking connect or
				// read takes effect after that call returns.
				if (isCanceled){
					doHttpFinished(2, requestId, requestObject);
					return;
				}
				is = httpURLConnection.getInputStream();
				bin = new BufferedInputStream(is);

				if (isCanceled){
					doHttpFinished(2, requestId, requestObject);
					return;
				}
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdir();
				} else {
					// An existing directory is handed to the listener to clear before the new file
					// is written; a new directory is only created with mkdir, so missing parent
					// directories are not created.
					doDeleteAllOriginalFile(dir);
				}
				
				File file= new File(path + File.separator + fileName);
				output = new FileOutputStream(file);
				bop = new BufferedOutputStream(output);
				boolean terminated = false;
				int CHUNK_SIZE = 32*1024;
				byte[] mFileIOBuffer = new byte[CHUNK_SIZE];
				// Returns -1 when the server sends no length, and the listener then receives -1 as
				// the total with every progress call.
				int totalSize = httpURLConnection.getContentLength();
				int hasDownSize = 0;
				while (!terminated && !isCanceled){
					int read = bin.read(mFileIOBuffer);
					if (read < 0) {
						terminated = true;
						break;
					} else {
						hasDownSize += read;
						bop.write(mFileIOBuffer, 0, read);
						// Called once per chunk read, up to 32 KB each, so a 1 MB body gives at
						// least 32 progress calls.
						doHttpProcess(totalSize, hasDownSize, requestId, requestObject);
					}
				}
				bop.flush();
				// Closed and nulled here so the finally block does not close the streams a second
				// time.
				bop.close();
				bop = null;
				bin.close();
				bin = null;
				
				// A cancel seen after the loop ends reports 2 even though the partial file stays
				// on disk.
				if (isCanceled) {
					doHttpFinished(2, requestId, requestObject);
					return;
				}
				doHttpFinished(0, requestId, requestObject);
			} catch (OutOfMemoryError e) {
				// streams are released in the finally block
				doHttpFinished(1, requestId, requestObject);
			} catch(Exception e) {
				// Any exception, including a malformed URL or an HTTP error status, is reported to
				// the listener as result 1.
				doHttpFinished(1, requestId, requestObject);							
			} finally {
				try {
					if(bin != null) {
						bin.close();
					}
					if(is != null) {
						is.close();
					}
				} catch(Exception e) {					
				}
				try {
					if(bop != null) {
						bop.flush();
						bop.close();
					}
					if(output != null) {
						output.flush();
						output.close();
					}
				} catch(Exception e) {					
				}
			}
		} else {
			// An empty or null URL is reported as an error without touching storage.
			doHttpFinished(1, requestId, requestObject);
		}
	}

	public void cancel() {
		// Only sets a flag that run() checks between chunks; it does not interrupt a read in
		// progress.
		isCanceled = true;
	}

	/**
	 * Notifies the listener at most once per run, guarded by isNotified.
	 */
	private void doHttpFinished(int result, int requestId, Object requestObject) {
		if(httpListener != null && !isNotified) {
			httpListener.doHttpFinished(result, requestId, requestObject);
			isNotified = true;
		}		
	}
	
	private void doHttpProcess(int totalSize, int hasDownSize, int requestId, Object requestObject) {
		if(httpListener != null) {
			httpListener.doHttpProcess(totalSize, hasDownSize, requestId, requestObject);
		}		
	}
	
	private void doDeleteAllOriginalFile(File dir) {
		if(httpListener != null) {
			httpListener.doDeleteAllOriginalFile(dir);
		}		
	}
}
