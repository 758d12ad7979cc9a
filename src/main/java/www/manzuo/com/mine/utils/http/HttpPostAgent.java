/*
 * Sends a raw byte body in an HTTP POST and returns the complete response as bytes. The connect
 * timeout is 10 seconds, and the read timeout is 20 seconds, twice that of HttpAgent. A null or
 * empty URL, any Exception, or an OutOfMemoryError yields null after logging. A download
 * interrupted by ManzuoApp.app.threadForever returns only the bytes read so far.
 */
package www.manzuo.com.mine.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.utils.Logger;

public class HttpPostAgent {

    public static byte[] get(String strURL, byte[] mBuff) {
        byte[] byteResp = null;
        if (strURL == null || strURL.length() == 0)
            return null;
        InputStream inStream = null;
        ByteArrayOutputStream arrayOutputStream = null;
        URL url = null;
        DataOutputStream dos = null;
        HttpURLConnection httpURLConnection = null;
        try {
            url = new URL(strURL);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(20 * 1000);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod("POST");
            // A null mBuff still sends a POST, but with no body written. After writing, the stream
            // is closed and nulled so the finally block does not close it again.
            if (mBuff != null) {
                dos = new DataOutputStream(httpURLConnection.getOutputStream());
                dos.write(mBuff, 0, mBuff.length);
                dos.flush();
                dos.close();
                dos = null;
            }
            // getInputStream is called only after the body is fully written and closed, because it
            // completes the request and waits for the response.
            inStream = httpURLConnection.getInputStream();
            arrayOutputStream = new ByteArrayOutputStream();
            byte[] mFileIOBuffer = new byte[32 * 1024];
            int length = 0;
            // The loop keeps reading until end of stream, or until threadForever is cleared.
            while (ManzuoApp.app.threadForever) {
                length = inStream.read(mFileIOBuffer);
                if (length < 0)
                    break;
                arrayOutputStream.write(mFileIOBuffer, 0, length);
            }
            byteResp = arrayOutputStream.toByteArray();
            arrayOutputStream.close();
        } catch (OutOfMemoryError e) {
            Logger.d("HttpPostAgent OutOfMemoryError : " + e.getMessage());
        } catch (Exception e) {
            Logger.d("HttpPostAgent Exception : " + e.getMessage());
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
            if (arrayOutputStream != null) {
                try {
                    arrayOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return byteResp;
    }
}
