package www.manzuo.com.mine.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.parser.XML2ShakeMobile;

/**
 * Sends one shake, with how hard the phone was shaken, and reports the server's answer to the
 * handler as message 19: the parsed XML2ShakeMobile, or null when no answer came or it could not
 * be read.
 */
public class ShakeThread extends Thread {
	public static final int SHAKE_RESULT = 19;
	private Handler handler;
	private float scale;

	public ShakeThread(Handler handler, float scale) {
		this.handler = handler;
		this.scale = scale;
	}

	@Override
	public void run() {
		XML2ShakeMobile result = null;
		byte[] b = ManzuoApp.app.netAgent.shakeMobile(String.valueOf(scale));
		if (b != null && b.length > 0) {
			XML2ShakeMobile xml2ShakeMobile = new XML2ShakeMobile();
			try {
				Xml.parse(new String(b), xml2ShakeMobile);
				result = xml2ShakeMobile;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Message msg = handler.obtainMessage(SHAKE_RESULT, result);
		handler.sendMessage(msg);
	}
}
