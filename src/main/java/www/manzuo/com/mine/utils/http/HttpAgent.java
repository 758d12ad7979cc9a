/*
 * Performs blocking HTTP requests with HttpURLConnection and collects each response fully into
 * memory. The plain GET returns raw bytes. The listener-based GET parses the response into a
 * caller-supplied XML2Obj, stores it in msg.obj, may clear and rewrite the local XML cache, and
 * reports the outcome through the RequestListener it is given. postData sends a form-encoded POST
 * and returns the body as UTF-8 text. The callers share state through the ManzuoApp.app flags
 * threadForever, which stops reading, and isRefreshData, which is reset on every path that gets
 * past the URL check.
 */
package www.manzuo.com.mine.utils.http;

import android.os.Message;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.xml.sax.SAXException;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.parser.XML2Obj;
import www.manzuo.com.mine.utils.InfoLoader;
import www.manzuo.com.mine.utils.Logger;

public class HttpAgent {

    /**
     * Holds the most recently passed listener. The callbacks in get are invoked on the method
     * parameter, not on this field.
     */
    private static RequestListener listener = null;

    /**
     * Returns null for a null or empty URL, for any Exception, or for an OutOfMemoryError, and
     * each failure is only logged. Other Errors are not caught and propagate to the caller.
     */
    public static byte[] get(String strURL, boolean useCaches) {
        byte[] byteResp = null;

        if (strURL == null || strURL.length() == 0)
            return null;

        InputStream inStream = null;
        ByteArrayOutputStream arrayOutputStream = null;
        URL url = null;

        HttpURLConnection httpURLConnection = null;
        try {
            url = new URL(strURL);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(10 * 1000);
            httpURLConnection.setUseCaches(useCaches);
            inStream = httpURLConnection.getInputStream();
            arrayOutputStream = new ByteArrayOutputStream();
            byte[] mFileIOBuffer = new byte[32 * 1024];
            int length = 0;
            // If threadForever turns false mid-download, the loop exits early and the bytes read
            // so far are still returned as the response.
            while (ManzuoApp.app.threadForever) {
                length = inStream.read(mFileIOBuffer);
                if (length < 0)
                    break;
                arrayOutputStream.write(mFileIOBuffer, 0, length);
            }
            byteResp = arrayOutputStream.toByteArray();
            arrayOutputStream.close();
        } catch (OutOfMemoryError e) {
            Logger.d("HttpAgent OutOfMemoryError : " + e.getMessage());
        } catch (Exception e) {
            Logger.d("HttpAgent Exception : " + e.toString());
        } finally {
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

    /**
     * Calls doFailed or doSucceed on the given listener at most once, passing it the given
     * Message.
     */
    public static <T extends XML2Obj> T get(String strURL, boolean useCaches, Message msg, T xml2Obj, RequestListener listener) {

        byte[] byteResp = null;

        if (strURL == null || strURL.length() == 0)
            return null;

        // The listener is stored only when it differs by reference, so repeated calls with the
        // same listener do not reset the static field.
        if (HttpAgent.listener != listener) {
            setLisener(listener);
        }

        InputStream inStream = null;
        ByteArrayOutputStream arrayOutputStream = null;
        URL url = null;
        HttpURLConnection httpURLConnection = null;
        try {
            url = new URL(strURL);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(10 * 1000);
            httpURLConnection.setUseCaches(useCaches);
            inStream = httpURLConnection.getInputStream();
            arrayOutputStream = new ByteArrayOutputStream();
            int length = 0;
            byte[] mFileIOBuffer = new byte[32 * 1024];
            while (ManzuoApp.app.threadForever) {
                length = inStream.read(mFileIOBuffer);
                if (length < 0)
                    break;
                arrayOutputStream.write(mFileIOBuffer, 0, length);
            }
            byteResp = arrayOutputStream.toByteArray();
            arrayOutputStream.close();
        } catch (Error e) {
            Logger.d("HttpAgent OutOfMemoryError : " + e.getMessage());
            ManzuoApp.app.isRefreshData = false;
            listener.doFailed(msg);
            return null;
        } catch (Exception e) {
            Logger.d("HttpAgent Exception : " + e.toString());
            ManzuoApp.app.isRefreshData = false;
            listener.doFailed(msg);
            return null;
        } finally {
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
        if (byteResp != null) {
            // Decodes with the platform default charset, unlike postData, which uses UTF-8.
            String strResp = new String(byteResp);
            try {
                // Xml.parse drives xml2Obj as the SAX handler, so the same instance passed in is
                // filled and returned.
                xml2Obj = parse(strResp, xml2Obj);
            } catch (SAXException e) {
                ManzuoApp.app.isRefreshData = false;
                // On a parse failure, the raw response text is handed to doFailed in msg.obj
                // instead of a parsed object.
                msg.obj = strResp;
                listener.doFailed(msg);
                return null;
            }
            msg.obj = xml2Obj;
            xml2Obj.setXml(strResp);
            // When a refresh was requested, the existing XML cache is deleted and the flag cleared
            // before this response is written by saveFileToCach.
            if (ManzuoApp.app.isRefreshData) {
                InfoLoader.deleteXmlCach();
                ManzuoApp.app.isRefreshData = false;

            }
            // msg.arg2 selects whether the response is cached; see saveFileToCach.
            saveFileToCach(msg.arg2, strURL, byteResp);
            listener.doSucceed(msg);
            return xml2Obj;
        } else {
            ManzuoApp.app.isRefreshData = false;
            msg.obj = null;
            listener.doSucceed(msg);
        }
        return null;
    }

    /**
     * 提交字符串
     */
    public static String postData(String path, Map<String, String> map) {
        InputStream inputStream = null;
        OutputStream os = null;
        try {
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            StringBuffer sb = new StringBuffer();
            // Keys are appended as-is while values are URL-encoded in UTF-8, in the map's
            // iteration order. For example, {a="1", b="x y"} becomes "a=1&b=x+y". A null or empty
            // map sends an empty body.
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    sb.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(entry.getValue(), "utf-8"))
                            .append("&");
                }
                // Removes the trailing "&" left after the last pair.
                sb.deleteCharAt(sb.length() - 1);
            }
            // Content-Length is taken from these bytes, so it matches what is written below.
            byte[] data = sb.toString().getBytes();
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length",
                    String.valueOf(data.length));
            os = connection.getOutputStream();
            os.write(data);
            int responseCode = connection.getResponseCode();
            // Any status other than 200 falls through and returns null without reading the body.
            if (responseCode == 200) {
                inputStream = connection.getInputStream();
                String content = changeInputStremToString(inputStream, "utf-8");
                return content;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the stream to its end and decodes the whole buffer at once, so multi-byte characters
     * split across 1024-byte reads are not broken.
     */
    private static String changeInputStremToString(InputStream inputStream,
                                                   String encode) throws IOException {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(data)) != -1) {
            arrayOutputStream.write(data, 0, len);
        }
        String value = new String(arrayOutputStream.toByteArray(), encode);
        return value;
    }

    /**
     * Replaces any current listener. The removeListener call only nulls the field just before it
     * is overwritten.
     */
    public static void setLisener(RequestListener listener) {
        if (getListener() != null)
            removeListener();
        HttpAgent.listener = listener;
    }

    public static void removeListener() {
        if (listener != null) {
            listener = null;
        }
    }

    public static RequestListener getListener() {
        return listener;
    }

    public interface RequestListener {

        void doSucceed(Message msg);

        void doFailed(Message msg);
    }

    /**
     * Throws SAXException on malformed XML, and get turns that into a doFailed callback.
     */
    public static <T extends XML2Obj> T parse(String resp, T xml2Obj) throws SAXException {
        Xml.parse(resp, xml2Obj);
        return xml2Obj;
    }

    // 只有这两类请求的结果写入本地缓存
    public static void saveFileToCach(int type, String url, byte[] json) {
        // Only types 58 and 59 are saved to the cache; all other values are ignored.
        switch (type) {
            case 58:
                InfoLoader.saveIndexXmlToFile(url, json, 58);
                break;
            case 59:
                InfoLoader.saveIndexXmlToFile(url, json, 59);
                break;
            default:
                break;
        }
    }
}
