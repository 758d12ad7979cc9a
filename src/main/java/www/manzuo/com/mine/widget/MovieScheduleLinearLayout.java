/*
 * Builds a cinema showtime grid inside this vertical container. ShowMovieSchedule works out how
 * many time cells fit across the screen and stores that in cellNum. It then inflates one row for
 * each schedule entry whose date matches the requested day, and fills that row through
 * arrangeSchedule, arrangeScheduleType and makeScheduleLine. makeScheduleParts reads cellNum, so
 * ShowMovieSchedule must run before any row is built. For today's schedule, times that have
 * already passed are shown grey until the first upcoming time is reached.
 */
package www.manzuo.com.mine.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import www.manzuo.com.R;
import www.manzuo.com.mine.domain.MovieSchedule;
import www.manzuo.com.mine.domain.MovieScheduleInfo;
import www.manzuo.com.mine.domain.MovieShowTime;

public class MovieScheduleLinearLayout extends LinearLayout {
	
	/**
	 * Cell width in dp; it is converted to pixels each time it is used.
	 */
	private float cellWidth = 65.0f;
	/**
	 * Number of cells per line. ShowMovieSchedule sets it and makeScheduleParts reads it; it stays
	 * 0 until the first call.
	 */
	private int cellNum = 0;
	private LayoutInflater mInflater = null;

	public MovieScheduleLinearLayout(Context context) {
		super(context);
        mInflater = LayoutInflater.from(context);
	}
	
	public MovieScheduleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        mInflater = LayoutInflater.from(context);
	}

	
	/**
	 * 显示排期表
	 *    	movieSchedule  MovieSchdedule对象
	 * 		showDay        0:今天, 1:明天, 2:后天
	 */
	public void ShowMovieSchedule(MovieSchedule movieSchedule, int showDay) {
		// 计算每一行包含的单元个数
        float realCellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellWidth + 2, getResources().getDisplayMetrics());
        // Width reserved for the date column at the left of each row.
        float realDateWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics()); // 34dp
        float totalMetric = getResources().getDisplayMetrics().widthPixels;
        // The extra 2dp per cell allows for margins. For example, at 720px wide and density 2, the
        // date column is 68px and each cell 134px, so (720-68)/134 = 4.86, which truncates to 4
        // cells.
        cellNum = (int) ((totalMetric - realDateWidth) / realCellWidth);

        // 添加排期信息
        List<MovieScheduleInfo> msiList = movieSchedule.getSchedules();
        for (MovieScheduleInfo msi : msiList) {
        	String checkScheduleDate = checkScheduleDate(msi.getDate(), showDay);
        	// checkScheduleDate returns "" both for unparsable dates and for days other than
        	// showDay, so those entries add no row.
        	if (checkScheduleDate == null || checkScheduleDate.length() <= 0) {
        		continue;
        	}
        	// 添加主布局(日期对齐和每一行)
        	View view = mInflater.inflate(R.layout.movie_schedule_item, null);
        	// The cast requires schedule_item_layout to be a LinearLayout in movie_schedule_item.
        	LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.schedule_item_layout);
        	// 显示一个排期
        	arrangeSchedule(checkScheduleDate, msi, linearLayout);

        	addView(view);
        }
	}




	/**
	 * 显示一个排期
	 */
	private void arrangeSchedule(String scheduleDate, MovieScheduleInfo mSchedule, LinearLayout linearLayout) {
		List<MovieShowTime> showTimeList = mSchedule.getShowTimeList();
    	// With no showtimes, the row layout is still added by the caller but stays empty.
    	if (showTimeList == null || showTimeList.size() <= 0) {
    		return;
    	}
		for (MovieShowTime mst : showTimeList) {
			/* 分行显示时间 */
			// 加载子布局
			View view = mInflater.inflate(R.layout.movie_schedule_type, null);
			// Each showtime type gets its own sub-layout, whose lines hold that type's times.
			LinearLayout linearLayout2 = (LinearLayout) view.findViewById(R.id.schedule_item_lines);
						
			// 显示一个排期类型 
			arrangeScheduleType(mst.getType(), scheduleDate, mst.getTlist(), linearLayout2);
			linearLayout.addView(view);
		}
	}

	/**
	 * 显示一种排期类型的所有排期
	 */
	private void arrangeScheduleType(String showType, String scheduleDate, String timeString, LinearLayout linearLayout2) {
		// 是否是今天
		boolean bToday = scheduleDate.equals(getResources().getText(R.string.today_tag).toString()) ? true : false;
		
		// 分行
    	List<String> scheduleParts = makeScheduleParts(timeString);
    	// 是否找到有效的日期排期
    	boolean hasValidScheduleInToday = false;
        for (int i = 0; i < scheduleParts.size(); i++) {
        	String linePart = scheduleParts.get(i);
        	
            // 加载子布局
        	LinearLayout linearLayout = null;
        	View view = mInflater.inflate(R.layout.movie_schedule_line, null);
        	linearLayout = (LinearLayout) view;
        	// The past-time flag is carried from line to line within one type, so once an upcoming
        	// time is found, later lines are not greyed. Only the first line receives the type
        	// label cell.
        	hasValidScheduleInToday = makeScheduleLine(i == 0, showType, bToday, hasValidScheduleInToday, linePart, linearLayout);
        	// 显示一行排期
        	LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	linearLayout2.addView(linearLayout, params);
        }
	}
	
	
	/**
	 * 根据一行的数据字符串, 创建一行排期，即N个单元格
	 * @return 当天是否已找到未过时的排期
	 */
	private boolean makeScheduleLine(boolean bFirst, String showType, boolean bToday, boolean hasValidScheduleInToday, String linePart, LinearLayout linearLayout) {
		// The pipe sits in a character class, so it splits on a literal "|" rather than acting as
		// regex alternation.
		String[] timeArray = linePart.split("[|]");
		
		// 第一个单元格显示类型2d,3d,iMax
    	if (bFirst) {
            TextView textView = new TextView(getContext());
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(18);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        	float realCellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellWidth, getResources().getDisplayMetrics());
            textView.setWidth((int) realCellWidth);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            if (showType.equalsIgnoreCase("2d")) {
            	textView.setText("2d");
            	textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_2d));
            } else if (showType.equalsIgnoreCase("3d")) {
            	textView.setText("3d");
            	textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_3d));
            } else if (showType.equalsIgnoreCase("iMax")) {
            	textView.setText("iMax");
            	textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_imax));
            } else {
            	// An unknown type still adds an empty label cell, which keeps the first line's
            	// cells aligned.
            	Log.d("wrong movie type", showType);
            }
            
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);

            linearLayout.addView(textView, params);
    	}
    	
    	Date dateNow = new Date();
    	float textSize = 18;
        for (int j = 0; j < timeArray.length; j++) {
        	String time = timeArray[j];
        	String timeHM[] = time.split(":");
        	// Entries without exactly one colon, such as a blank token, are skipped and get no
        	// cell.
        	if (timeHM == null || timeHM.length != 2) {
        		continue;
        	}
        	// 当天的时间,要判断
        	int color = Color.BLACK;
        	if (bToday && !hasValidScheduleInToday) {
        		// 判断是否时间已经过了
        		int time_h = Integer.parseInt(timeHM[0]);
        		int time_m = Integer.parseInt(timeHM[1]);
        		// A time counts as upcoming only if it is strictly after the current local hour
        		// and minute. At 14:30, "14:30" is grey and "14:31" is black.
        		if(dateNow.getHours() < time_h || (dateNow.getHours() == time_h && dateNow.getMinutes() < time_m)) {
        			color = Color.BLACK;
        			hasValidScheduleInToday = true;
        		} else {
        			color = Color.GRAY;
        		}
            }
            TextView textView = new TextView(getContext());
            textView.setText(time);
            textView.setTextColor(color);
            textView.setTextSize(textSize);
            
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            textView.setPadding(margin, 0, margin, 0);

            
            float realCellWidth = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, cellWidth, getResources()
							.getDisplayMetrics());
            textView.setWidth((int) realCellWidth);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        	
        	// This is checked after the flag update, so the first upcoming time already gets a
        	// white background, while past times get grey text on a grey background.
        	if (bToday && !hasValidScheduleInToday) {
                textView.setBackgroundColor(Color.parseColor("#cccccc"));
        	} else {
                textView.setBackgroundColor(Color.WHITE);
        	}
            
            // 设置排期时间块边距
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            
            linearLayout.addView(textView, params);
        }
		// Returns the flag so the next line of the same type continues from it.
		return hasValidScheduleInToday;
	}

	/**
	 * 根据每一种排期类型，将时间字符串按格式成行显示
	 */
	private List<String> makeScheduleParts(String timeString) {
		List<String> scheduleParts = new ArrayList<String>();
    	Log.d("make shcedule parts", timeString);
    	String timeArray[] = timeString.split(",");
    	// 从1开始计数, 第一行要留出类型单元格
    	int count=1;
    	String parts = "";
    	for (String time : timeArray) {
    		count++;
    		if (count == cellNum) {
    			parts += time;
    			scheduleParts.add(parts);
    			parts = "";
    			count = 0;
    		} else {
    			parts += time + "|";
    		}
    	}
    	// 没有填满
    	if (parts.length() > 0) {
    		// Drops the trailing "|" from a partly filled last line.
    		scheduleParts.add(parts.substring(0,parts.length()-1));
    	}
		return scheduleParts;
	}


	/**
	 * 对应显示哪一天排期
	 * @param showDay 0:今天, 1:明天, 2:后天
	 * @return  返回("今天"或"明天"或"后天"), ""表示不显示当天排期
	 */
	private String checkScheduleDate(String scheduleDateString, int showDay) {
    	Log.d("check schedule date", scheduleDateString);
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd"); 
    	Date scheduleDate = null;
		try {
			scheduleDate = simpleDateFormat.parse(scheduleDateString);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.d("wrong date format", scheduleDateString);
			return "";
		}
    	Date nowDate = new Date();
    	// 时间相差多少天
    	long l1 = scheduleDate.getTime();
    	long l2 = nowDate.getTime();
    	// Adding one day maps today's date to [0,1) for most of the day. For example, today at
    	// midnight with the time now 15:00 gives -0.625+1 = 0.375, which is day 0; tomorrow gives
    	// 1.375, which is day 1; yesterday gives -0.625, which is rejected.
    	double timeDiffDay = (float)(l1 - l2) / (float)(1000*24*60*60) + 1; // 多加一天
    	if (timeDiffDay < 0) { // 小于0,不显示排期
    		return "";
    	}
    	// Only an entry whose day offset equals showDay gets a label; every other offset falls
    	// through to "".
    	if ((int)timeDiffDay == 0 && (int)timeDiffDay == showDay) {
    		return getResources().getText(R.string.today_tag).toString();
    	} else if ((int)timeDiffDay == 1 && (int)timeDiffDay == showDay) {
    		return getResources().getText(R.string.tomorrow_tag).toString();
    	} else if ((int)timeDiffDay == 2 && (int)timeDiffDay == showDay) {
    		return getResources().getText(R.string.aftertomorrow_tag).toString();
    	}
		return "";
	}

}
