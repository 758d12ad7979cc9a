/*
 * Listener for file downloads: doHttpProcess reports progress as read and total lengths, and
 * doHttpFinished reports one of the HTTP_RESULT codes below.
 */
package www.manzuo.com.mine.listener;

import java.io.File;

public interface HttpThreadFileDownAgentListener
{
	public static final int HTTP_RESULT_SUCCESS = 0;
	public static final int HTTP_RESULT_FAILED = 1;
	public static final int HTTP_RESULT_CANCEL = 2;
	public static final int HTTP_RESULT_NOSDCARD = 3;
	
	public void doHttpProcess(int httpId, int fileLength, int readLength, Object obj);
	public void doHttpFinished(int httpId, int result, Object obj);
	public void doDeleteAllOriginalFile(File fileFolder);
}
