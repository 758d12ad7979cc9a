/*
 * Shows the details of one movie, identified by mid, in a single ListView. Row 0 holds the poster,
 * credits and a collapsible synopsis, row 1 is a section title, and the remaining rows are user
 * comments. When refreshFlag is set, onResume decides what to do. If the app-wide cache has no
 * MovieDesc for mid, a worker thread loads it from local storage and posts
 * MSG_LOAD_CHANNEL_LOCALDATA. myHandler then either starts a download thread, which later posts
 * MSG_CHANGE_DATA, or rebuilds the list directly. Every message except -65535 hides the loading
 * view, and the handler skips its list work once the activity is destroyed.
 */
package www.manzuo.com;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.mine.domain.MovieComment;
import www.manzuo.com.mine.domain.MovieDesc;
import www.manzuo.com.mine.widget.BuyImageView;
import www.manzuo.com.mine.widget.BuyProgressDialog;

/**
 * 影片详情
 */
public class MovieDescActivity extends AutoActivity{
	/**
	 * Message codes for myHandler. Only MSG_CHANGE_DATA and MSG_LOAD_CHANNEL_LOCALDATA do any
	 * work; codes 3, 4 and 5 hit empty cases and 2 and 7 have no case, so these only close the
	 * dialog.
	 */
	public static final int MSG_CHANGE_DATA               			= 1;
	public static final int MSG_LOAD_PROMOTION_TYPE_DATA 	= 2;
	public static final int MSG_SPECIAL_CHANNEL_CHANGE_DATA= 3;
	public static final int MSG_TIMER                      = 4;
	public static final int MSG_LOAD_SPECIAL_CHANNEL_LOCALDATA = 5;
	public static final int MSG_LOAD_CHANNEL_LOCALDATA = 6;
	public static final int MSG_INIT_FINISHED = 7;
	
    //转菊花对话框
    private BuyProgressDialog progressDialog = null;
    /**
     * Read by the -65535 branch of myHandler, which dismisses the dialog only when more than 10000
     * ms of elapsedRealtime have passed since this tick.
     */
    private long progressStartTick = 0;

	private ImageView backLayout = null;
	private Toast     toast      = null;

	/**
	 * 电影ID
	 */
	String mid = "";
	private Button movieShowTimeBtn = null;
	private BuyImageView movieImage = null;
	private Button            reloadButton      =   null;
	private ProgressBar       reloadProgressBar =   null;
	private TextView movieName = null;
	private TextView movieShowTime = null;
	private TextView movieActors = null;
	private TextView movieDirector = null;
	private TextView movieType = null;
	private TextView movieGrade = null;
	private TextView movieIntro = null;
	private TextView introExpand = null;
	private ImageView introExpandImg = null;

	private ListView movieCommentList = null;

	private LinearLayout loadLinearLayout = null;
	
	/**
	 * Starts true so the first onResume loads data. onNewIntent sets it again only when a
	 * different mid arrives.
	 */
	private boolean refreshFlag = true;
	/**
	 * 影片简介是否展开
	 */
	private boolean expandFlag = false;


	/**
	 * 内部handler处理
	 */
	public Handler myHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {

		    // -65535 is a timeout check that never refreshes the list. It dismisses an existing
		    // dialog only after the 10-second limit, and otherwise leaves it showing.
		    if(msg.what == -65535){
	            if(SystemClock.elapsedRealtime() - progressStartTick > 10000L
	               && progressDialog != null){
	                progressDialog.dismiss();
	                progressDialog = null;
	            }
		    }else{
		        //关闭ProgressDalog
		        if (progressDialog != null) {
	                progressDialog.dismiss();
	                progressDialog = null;
	            }
		        
		        //刷新界面
			    if (!isDestroyed()) {
	                switch (msg.what) {
	                    case MSG_SPECIAL_CHANNEL_CHANGE_DATA:
	                        break;
	                    case MSG_LOAD_CHANNEL_LOCALDATA:{
	                        // After a local load, needDownloadData decides whether a network
	                        // refresh is due. The download thread then posts MSG_CHANGE_DATA, so
	                        // the list is rebuilt once, after the download, instead of twice.
	                        if(needDownloadData()){
	                            (new DownDataThread()).start();
	                        }else{
	                            hideLoadView();
	                            resetCommentsList();
	                        }
	                        break;
	                    }
	                    case MSG_CHANGE_DATA: {
	                        hideLoadView();
	                        resetCommentsList();
	
	                        MovieDesc movieDesc = ManzuoApp.app.getMovieDesc(mid);
	                        // The no-network toast appears only when the cache is still empty. If
	                        // a cached MovieDesc exists, the cached data is shown without any
	                        // warning.
	                        if (movieDesc == null && ManzuoApp.app.isNetWorkAvailable() == false) {
	                            String errorMsg = getString(R.string.no_net);
	                            Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
	                            toast.show();
	                        }
	                        break;
	                    }
	                    case MSG_LOAD_SPECIAL_CHANNEL_LOCALDATA:
	                        break;
	                    case MSG_TIMER:
	                    {
	                        break;
	                    }
	                }
			    }
		    }
		};
	};

	protected void onDestroy() {
		if(toast != null){
			toast.cancel();
			toast = null;
		}
		super.onDestroy();
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		// Gates reloading. Returning from another screen with the same mid leaves refreshFlag
		// false, so nothing reloads and expandFlag keeps the synopsis state. A reload always
		// starts collapsed.
		if(this.refreshFlag == true){
			this.refreshFlag = false;
			expandFlag = false;

			// Cache miss means a local load, whose handler may chain into a download. A cache hit
			// with a due refresh means a direct download. Otherwise the list is rebuilt straight
			// from the cache.
			if(needLoadCacheData()){
				showProgressDialog();
				(new GetDataFromLocalThread()).start();
			}else if(needDownloadData()){
				showProgressDialog();
				(new DownDataThread()).start();
			}else{
				resetCommentsList();
			}
		}
	}

	protected void onNewIntent(Intent intent){
		Bundle extras = intent.getExtras();
		if(extras != null){
			String old_mid = this.mid;
			this.mid = extras.getString("mid");
			// Bundle.getString returns null when "mid" is absent, and equalsIgnoreCase(null) is
			// false, so a missing mid also forces a refresh.
			if(old_mid != null && old_mid.equalsIgnoreCase(this.mid)){
				this.refreshFlag = false;
			}else{
				this.refreshFlag = true;
			}
		}
		super.onNewIntent(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.movie_desc);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.backLayout = (ImageView)this.findViewById(R.id.back);
		backLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MovieDescActivity.this,MovieTicketActivity.class);
                intent.putExtra("movie_ticket_index",1);
                startActivity(intent);
				finish();
			}
		});

		this.movieCommentList = (ListView)this.findViewById(R.id.movie_comment_list);
		this.loadLinearLayout = (LinearLayout)this.findViewById(R.id.loadLinearLayout);
		this.loadLinearLayout.setVisibility(View.GONE);
        
        // loadImageView is not declared in this class, so this assigns a field inherited from
        // AutoActivity.
        this.loadImageView = (ImageView)this.findViewById(R.id.loadimageview);
        
		Bundle extras = this.getIntent().getExtras();
		if(extras!=null){
			// mid is read here only once; later intents update it through onNewIntent.
			this.mid = extras.getString("mid");
		}
	}

	/**
	 * Builds the list data with two empty MovieComment placeholders standing in for the info row
	 * and the title row. Real comment i therefore sits at position i + 2; for example, 3 comments
	 * give a count of 5. A missing MovieDesc or comment list leaves just the two fixed rows.
	 */
	private void resetCommentsList(){
		MovieCommentAdapter adapter = new MovieCommentAdapter(this);
		ArrayList<MovieComment> commentList = new ArrayList<MovieComment>();

		//模拟影片详情
		commentList.add(new MovieComment());
		//模拟影评列表标题
		commentList.add(new MovieComment());

		MovieDesc movieDesc = ManzuoApp.app.getMovieDesc(this.mid);
		if(movieDesc != null && movieDesc.getComments() != null){
			//添加真正的影片评论列表
			commentList.addAll(movieDesc.getComments());
		}else{
		    Log.d("movie desc is empty","movie desc is empty");
		}
		// A new adapter is created on every rebuild, so the fixed rows are inflated again each
		// time.
		this.movieCommentList.setAdapter(adapter);
		adapter.setDataList(commentList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebinds the activity's view fields to the views of the row just inflated, each time position
	 * 0 is drawn. The click listener reads those fields, so it always toggles the most recently
	 * inflated info row. expandFlag outlives these rebuilds, so the expanded or collapsed state
	 * survives a list refresh.
	 */
	private void showMovieInfoItemView(View convertView,int position,List<MovieComment> myData){
		this.movieImage = (BuyImageView)convertView.findViewById(R.id.movie_img);
		this.movieName = (TextView)convertView.findViewById(R.id.movie_name);
		this.movieShowTime = (TextView)convertView.findViewById(R.id.show_time);
		this.movieActors = (TextView)convertView.findViewById(R.id.actors);
		this.movieDirector = (TextView)convertView.findViewById(R.id.director);
		this.movieType = (TextView)convertView.findViewById(R.id.type);
		TextView movieTime = (TextView)convertView.findViewById(R.id.movie_time);
		this.movieGrade = (TextView)convertView.findViewById(R.id.movie_grade);
		this.movieIntro = (TextView)convertView.findViewById(R.id.movie_intros);
        this.movieIntro.setHorizontallyScrolling(false);

		this.introExpand = (TextView)convertView.findViewById(R.id.intros_expand);
		this.introExpandImg = (ImageView)convertView.findViewById(R.id.intros_expand_img);
		// Restores the current state onto freshly inflated views. A limit of 99 lines with no
		// ellipsis acts as "show all", while 4 lines with an end ellipsis is the collapsed form.
		if(this.expandFlag==true){
            this.movieIntro.setMaxLines(99);
            this.movieIntro.setEllipsize(null);
            this.introExpand.setText(this.getResources().getText(R.string.intros_collapse));
            this.introExpandImg.setImageDrawable(this.getResources().getDrawable(R.drawable.up));
		}else{
            this.movieIntro.setMaxLines(4);
            this.movieIntro.setEllipsize(TextUtils.TruncateAt.END);
            this.introExpand.setText(this.getResources().getText(R.string.intros_expand));
            this.introExpandImg.setImageDrawable(this.getResources().getDrawable(R.drawable.down));
		}

		LinearLayout movieIntroLayout = (LinearLayout)convertView.findViewById(R.id.movie_intro_layout);
		// Toggles expandFlag and applies the opposite state in place, without rebuilding the list.
		movieIntroLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(expandFlag == true){
					expandFlag = false;
				    movieIntro.setMaxLines(4);
		            movieIntro.setEllipsize(TextUtils.TruncateAt.END);
		            introExpand.setText(getResources().getText(R.string.intros_expand));
		            introExpandImg.setImageDrawable(getResources().getDrawable(R.drawable.down));
				}else{
					expandFlag = true;
					movieIntro.setMaxLines(99);
		            movieIntro.setEllipsize(null);
		            introExpand.setText(getResources().getText(R.string.intros_collapse));
		            introExpandImg.setImageDrawable(getResources().getDrawable(R.drawable.up));
				}
			}
		});

        reloadButton      = (Button)convertView.findViewById(R.id.reload_img_btn);
        reloadProgressBar = (ProgressBar)convertView.findViewById(R.id.reload_img_prg);
        View movieInfoLayout = convertView.findViewById(R.id.movie_intro_layout);
        
        // The row's reload button and progress bar are passed to movieImage before setUrl, so the
        // image widget has them when loading starts.
        this.movieImage.setReloadView(reloadProgressBar,reloadButton);
        
		MovieDesc movieDesc = ManzuoApp.app.getMovieDesc(this.mid);
		// movieInfoLayout is looked up with the same id as movieIntroLayout. So with no data only
		// the synopsis block is hidden, while the name and credit views keep their layout text.
		if(movieDesc != null){
		    this.movieImage.setUrl(movieDesc.getImg(),ManzuoApp.app.bmLoadSmall,
		                           ImageView.ScaleType.FIT_XY,
		                           ImageView.ScaleType.CENTER);
		    
			this.movieName.setText(movieDesc.getName());
			this.movieShowTime.setText(movieDesc.getShowdate());
			this.movieActors.setText(movieDesc.getStar());
			this.movieDirector.setText(movieDesc.getDirector());
			this.movieType.setText(movieDesc.getType());
			movieTime.setText(movieDesc.getDuration());
			
			movieInfoLayout.setVisibility(View.VISIBLE);
			
			this.movieGrade.setText(movieDesc.getGrade());
			this.movieIntro.setText(movieDesc.getDesc());
		}else{
		    movieInfoLayout.setVisibility(View.GONE);
		}
		// Wired even when no MovieDesc exists; the show-time screen only needs mid.
		this.movieShowTimeBtn = (Button)convertView.findViewById(R.id.movie_show_time);
		this.movieShowTimeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showMovieShowTime();
			}
		});
	}

	private void showMovieCommentListItemView(View convertView,int position,List<MovieComment> myData){
		// position indexes myData directly, which works because the two placeholders keep the
		// offsets aligned.
		MovieComment movieComment = myData.get(position);
		TextView movieCommentTextView = (TextView)convertView.findViewById(R.id.movie_comment);
		movieCommentTextView.setText(movieComment.getCotent());
	}

	/**
	 * Despite the name, this never creates a dialog; it shows the load view whenever
	 * progressDialog is null.
	 */
	private void showProgressDialog(){
		if(progressDialog == null){
			showLoadView();
		}
	}

	private void showMovieShowTime(){
		Intent intent = new Intent(this,MovieShowActivity.class);
		intent.putExtra("mid", this.mid);
		startActivity(intent);
	}

	public boolean onOptionsItemSelected (MenuItem item){
		// Item ids match those added in onCreateOptionsMenu: 0 returns to the main screen, 1 opens
		// the dialer with the service number (ACTION_DIAL does not place the call), and 2 opens
		// settings.
		switch(item.getItemId()){
		  case 0:{
			  ManzuoApp.app.closeChildActivity();
			  break;
		  }
		  case 1:{
              Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ManzuoApp.app.SERVICE_PHONE_NUMBER));
              this.startActivity(callIntent);
              break;
		  }
		  case 2: {
			  Intent intent = new Intent(this,MoreActivity.class);
			  startActivity(intent);
			  break;
		  }
		}
		return true;
	};

	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(0, 0, 0, R.string.back_main).setIcon(R.drawable.main);
        menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(0, 2, 0, R.string.setting).setIcon(R.drawable.setting_img);
		return(true);
	};

    /**
     * True exactly when the in-memory cache has no entry for mid, which triggers a local load
     * first.
     */
    private boolean needLoadCacheData(){
        MovieDesc movieDesc = ManzuoApp.app.getMovieDesc(this.mid);
        return movieDesc==null;
    }
    
	/**
	 * Returns false when checkUserCity fails, without building a URL. Otherwise
	 * refreshCompareTime, keyed by the city-and-mid URL, decides whether the cached copy is due
	 * for a download.
	 */
	private boolean needDownloadData(){
	    boolean needDownload = false;
	    
	    if(ManzuoApp.app.checkUserCity() == false){
	        
	    }else{
	        String url = ManzuoApp.app.getMovieDescUrl(ManzuoApp.app.userInfo.getCity().getCode(),mid);
	        needDownload = ManzuoApp.app.refreshCompareTime(url);
	    }
		return needDownload;
	}

	/**
	 * Runs on the worker thread and repeats the refreshCompareTime check before downloading. It
	 * does not repeat the checkUserCity guard.
	 */
	private void downloadData(){
        String url = ManzuoApp.app.getMovieDescUrl(ManzuoApp.app.userInfo.getCity().getCode(),mid);
        if(ManzuoApp.app.refreshCompareTime(url)){	
            ManzuoApp.app.downMovieDesc(mid);
        }
    }

	class DownDataThread extends Thread{
        public DownDataThread(){
        }

        public void run() {
            downloadData();
            // MSG_CHANGE_DATA is posted after 500 ms even when no download happened, so the list
            // is always rebuilt and the dialog closed.
            myHandler.sendEmptyMessageDelayed(MSG_CHANGE_DATA, 500);
        }
    }
    
    class GetDataFromLocalThread extends Thread{
        public GetDataFromLocalThread(){
        }

        public void run() {
            // The local load runs off the main thread; the message carries no payload because the
            // handler reads the result back from ManzuoApp.app.
            ManzuoApp.app.loadMovieDesc(mid);
            Message msg  = new Message();
            msg.what = MSG_LOAD_CHANNEL_LOCALDATA;
            msg.obj  = null;
            myHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * Shows this screen's loading layout before the base class sets up its own load view.
     */
    @Override
    public void creatLoadView() {
        loadLinearLayout.setVisibility(View.VISIBLE);
        super.creatLoadView();
    }
    
    @Override
    public void hideLoadView() {
        // The reverse order of creatLoadView: the base class is torn down first, then the layout
        // is hidden.
        super.hideLoadView();
        loadLinearLayout.setVisibility(View.GONE);
    }
    
	public class MovieCommentAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;

		private List<MovieComment> myData = null;

		private MovieDescActivity mContext = null;

		public MovieCommentAdapter(MovieDescActivity context)
		{
			mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}

		public MovieCommentAdapter(MovieDescActivity context, List<MovieComment> myData)
		{
			mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
			this.myData = myData;
		}

		public void setDataList(List<MovieComment> myData)
		{
			this.myData = myData;
		}

		public int getCount()
		{
			// Returns 0 before setDataList has been called, so the list shows nothing rather than
			// failing.
			if(null == myData) {
				return 0;
			} else
				return myData.size();
		}

		public Object getItem(int arg0)
		{
			return myData.get(arg0);
		}

		public long getItemId(int arg0)
		{
			return arg0;
		}

		public View getView(int position, View convertView,
				ViewGroup parent)
		{
			// Rows 0 and 1 are always inflated fresh and ignore convertView. Comment rows reuse
			// convertView only if it carries a tag. Only comment rows set a tag, so a recycled
			// header or title view is never reused for a comment.
			if(position == 0){
				convertView = mInflater.inflate(R.layout.movie_info_item, null);
				showMovieInfoItemView(convertView,position,myData);
			} else if(position == 1){
				convertView = mInflater.inflate(R.layout.citytitle, null);
				TextView textView=(TextView)convertView.findViewById(R.id.city_title);
				textView.setText(mContext.getText(R.string.movie_comments));
			} else{
				if (convertView==null || convertView.getTag() == null){
					convertView = mInflater.inflate(R.layout.movie_comment_list_item, null);
				}
				// Tagging with the comment marks this view as a reusable comment row for later
				// getView calls.
				convertView.setTag(this.myData.get(position));
				showMovieCommentListItemView(convertView,position,myData);
			}
			return convertView;
		}
	}
}
