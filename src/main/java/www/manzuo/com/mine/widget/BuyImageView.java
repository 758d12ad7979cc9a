package www.manzuo.com.mine.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import www.manzuo.com.AutoActivity;
import www.manzuo.com.AutoMapActivity;
import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.model.HttpImageResult;

public class BuyImageView extends ImageView implements View.OnClickListener {
	/**
	 * Number of getHttpImage attempts when memory runs out; the final failure is rethrown.
	 */
	private static final int ATTEMPT_COUNT_TO_DECODE_BITMAP = 3;
	private String url = "";
	private boolean loaded = false;
	private Bitmap sBitmap = null;
	private ScaleType scaleType = ScaleType.CENTER;
	private ScaleType defScaleType = ScaleType.CENTER;
	private ProgressBar reloadProgressBar = null;
	private Button reloadButton = null;

	private boolean useSwitch = true;

    public void setUseSwitch(boolean useSwitch) {
		this.useSwitch = useSwitch;
	}
 
	public BuyImageView(Context context) {
		super(context);
		addToParent(context);
	}
	
	public BuyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addToParent(context);
	}
	
	public BuyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addToParent(context);
	}

	/**
	 * Returns the held bitmap to the app-wide release count if the view is collected without
	 * recycleBitmap.
	 */
	protected void finalize () {
		Log.d("manzuo", url + "ImageView finalize : " + sBitmap);
	    if (sBitmap != null) {
	    	ManzuoApp.app.releaseBitmap(sBitmap);
	    	sBitmap = null;
	    }
	    
	}

	protected void onDraw(Canvas canvas) {
		// Every draw retries the load until an image has been set, since load returns at once once
		// loaded is true.
		load(true);
		try {
			super.onDraw(canvas);
		} catch(Exception e) {
		}
	}
		
	private void onReload() {
		reloadButton.setVisibility(View.INVISIBLE);
		reloadProgressBar.setVisibility(View.VISIBLE);

		Bitmap bitmap = ManzuoApp.app.getHttpImage(
				this, url, myHandler, false);
		if(bitmap != null && !bitmap.isRecycled()) {
			if(reloadProgressBar != null) {
				reloadProgressBar.setVisibility(View.INVISIBLE);
			}
			setScaleType(scaleType);
			setImage(bitmap);
		}
	}

	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			HttpImageResult httpImageResult = (HttpImageResult)msg.obj;
			// Results for an earlier URL are ignored, because the view may have been given a new
			// URL since the request was made.
			if(httpImageResult.url.equals(url)) {
				// do display image
				if(reloadProgressBar != null) {
					reloadProgressBar.setVisibility(View.INVISIBLE);
				}
				
				Bitmap bitmap = httpImageResult.bitmap;
				if(bitmap != null && !bitmap.isRecycled()) {
					// Retained here, and released again by setImage or recycleBitmap, so each held
					// bitmap is matched by one release.
					ManzuoApp.app.retainBitmap(bitmap, url);
					
					if(reloadButton != null) {
						reloadButton.setVisibility(View.INVISIBLE);						
					}
					setScaleType(scaleType);
					setImage(bitmap);
				} else {
					if(reloadButton != null) {
						// The reload button is offered only when nothing is shown yet and network
						// images are turned off without WiFi.
						if (!loaded && 
							!ManzuoApp.app.showNetImage && !ManzuoApp.app.isWiFiActive()) {
							reloadButton.setVisibility(View.VISIBLE);
						} else {
							reloadButton.setVisibility(View.INVISIBLE);
						}						
					}
				}
			}
		}

	};

	public void onClick(View v) {
		onReload();
	}

	public void setReloadView(ProgressBar reloadProgressBar,
			Button reloadButton) {
		this.reloadProgressBar = reloadProgressBar;
		this.reloadButton = reloadButton;
		this.reloadButton.setOnClickListener(this);
	}

	public void setUrl(String url, Bitmap defBitmap, ScaleType scaleType, ScaleType defScaleType) {		
		this.scaleType = scaleType;
		this.defScaleType = defScaleType;
		// Setting the same URL again does nothing, so the current image and load state are kept.
		if(!url.equals(this.url)) {
			if(reloadProgressBar != null) {
				reloadProgressBar.setVisibility(View.INVISIBLE);
			}
			if(reloadButton != null) {
				reloadButton.setVisibility(View.INVISIBLE);
			}
			if(sBitmap != null) {
				// The old bitmap is released before the URL changes so its count is not lost.
				ManzuoApp.app.releaseBitmap(sBitmap);
				sBitmap = null;
			}
			loaded = false;
			this.url = url;
			setTag(url);
			setScaleType(this.defScaleType);			
			try {
				setImageBitmap(defBitmap);	
			} catch(OutOfMemoryError e) {
				System.gc();
			}
			load(false);
		}
	}
	
	public void load(boolean fromDraw) {
		if(url == null || url.length() == 0 || loaded)
			return;
		
		Bitmap bitmap = null;
		boolean onlyLoadCache = false;
		// Without WiFi and with network images turned off, only cached images are used.
		if (useSwitch && !ManzuoApp.app.isWiFiActive()) {
			if (!ManzuoApp.app.showNetImage) {
				onlyLoadCache = true;
			}
		} 
		for(int i = 1; i <= ATTEMPT_COUNT_TO_DECODE_BITMAP; i++) {
			try {
				bitmap = ManzuoApp.app.getHttpImage(this, url, myHandler, onlyLoadCache);				
				break;
			} catch (OutOfMemoryError e) {
				// collect garbage and retry after a growing pause; give up on the last attempt
				switch (i) {
				case 1:
					System.gc();
					break;
				case 2:
					System.gc();
					break;
				case 3:
					throw e;
				default:
					break;
				}
				// Waits 1 s after the first failure and 2 s after the second, blocking the calling
				// thread; draw-triggered loads retry without waiting.
				if(!fromDraw) {
					SystemClock.sleep(i * 1000);
				}
			}
		}

		if(bitmap != null && !bitmap.isRecycled()) {
			setScaleType(scaleType);
			try {
				setImage(bitmap);	
			} catch(OutOfMemoryError e) {
				System.gc();
			}
			if(reloadProgressBar != null) {
				reloadProgressBar.setVisibility(View.INVISIBLE);
			}
			if(reloadButton != null) {
				reloadButton.setVisibility(View.INVISIBLE);
			}
		} else {
			// Draw-triggered loads do not change the reload controls, so redrawing does not make
			// them flicker.
			if(!fromDraw) {
				if(reloadProgressBar != null) {
					reloadProgressBar.setVisibility(View.INVISIBLE);
				}
				if(reloadButton != null) {
					if (!loaded &&
						!ManzuoApp.app.showNetImage && !ManzuoApp.app.isWiFiActive()) {
						reloadButton.setVisibility(View.VISIBLE);
					} else {
						reloadButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	private void setImage(Bitmap bitmap) {
		// Releases the previous bitmap before taking the new one, keeping at most one held bitmap
		// per view.
		if(sBitmap != null) {
			ManzuoApp.app.releaseBitmap(sBitmap);
			sBitmap = null;
		}		
		loaded = true;
		sBitmap = bitmap;
		setImageBitmap(bitmap);
	}

	public Bitmap getBitmap() {
		return sBitmap;
	}
	
	public void addToParent(Context context) {
		// The cast throws ClassCastException when the context is not an Activity.
		Activity activity = (Activity) context;
		if(activity instanceof AutoActivity) {
			AutoActivity aa = (AutoActivity)activity;
			aa.addImageView(this);
		} else if(activity instanceof AutoMapActivity) {
			AutoMapActivity aa = (AutoMapActivity)activity;
			aa.addImageView(this);
		}
	}
	
	public void recycleBitmap() {
		if (sBitmap != null) {
	    	ManzuoApp.app.releaseBitmap(sBitmap);
	    	sBitmap = null;
	    }    
	}	
}
