package www.manzuo.com.mine.utils;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.regex.Pattern;

/**
 * The shake page's sounds, and checking and masking mobile numbers.
 */
public class PhotoUtils {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static MediaPlayer mediaPlayer;

	/** Plays a raw sound once, stopping the one before; the player is released when it ends. */
	public static synchronized void playShakeSound(Context context, int rawRes) {
		releaseMediaPlay();
		final MediaPlayer player = MediaPlayer.create(context, rawRes);
		if (player == null) {
			return;
		}
		mediaPlayer = player;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				synchronized (PhotoUtils.class) {
					if (mediaPlayer == player) {
						mediaPlayer = null;
					}
				}
				mp.release();
			}
		});
		player.start();
	}

	public static synchronized void releaseMediaPlay() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/** An 11-digit mainland mobile number. */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/** Hides the middle digits: 13812345678 shows as 138****5678; a short number stays as it is. */
	public static String replaceNumber(String mobile) {
		if (mobile == null) {
			return "";
		}
		if (mobile.length() < 8) {
			return mobile;
		}
		return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
	}
}
