/*
 * Installs itself as the default handler for uncaught exceptions. On a crash it turns the stack
 * trace into text, shows an error toast, submits the trace through ManzuoApp's netAgent, and then
 * kills the process. init must be called with a Context first, so the toast has one to use.
 */
package www.manzuo.com.mine.exception;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.R;

/**
 * 用户全局异常处理类
 *
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static ExceptionHandler eh;

	private Context mContext;
	private String error;
	private Writer writer;

	private ExceptionHandler()
	{

	}
	
	/**
	 * Creates a new handler on every call and overwrites the static field.
	 */
	public static ExceptionHandler getInstance()
	{
		eh = new ExceptionHandler();
		return eh;
	}
	
	public void init(Context ctx)
	{
		mContext = ctx;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread arg0, Throwable arg1)
	{
		//保存错误提示信息
		PrintWriter printWriter = null;
		try
		{
			writer = new StringWriter();
			printWriter = new PrintWriter(writer); 
			arg1.printStackTrace(printWriter); 
			
			//提示用户重新启动
			new Thread()
			{
				public void run()
				{
					// The toast is shown on a new thread that prepares its own Looper, because
					// Toast needs one and the crashing thread is held in this handler.
					Looper.prepare();
					Toast.makeText(mContext, R.string.manzuo_error, Toast.LENGTH_LONG).show();
					Looper.loop();
				}
				
			}.start();
			// Gives the toast about a second to appear before the report is sent and the process
			// is killed.
			Thread.sleep(1000);
			
			//异常内容
			error = writer.toString();
			
			//提交异常报告
			ManzuoApp.app.netAgent.submitBug(error);
			
			//杀死主进程
			android.os.Process.killProcess(android.os.Process.myPid());//杀死整个进程，此时程序所有的线程都已被杀死
			
			//退出虚拟机
			System.exit(10);//非正常退出程序
		}
		catch(Exception e)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
			
		}
		finally
		{
			try
			{
				if(printWriter != null)
					printWriter.close();
			}catch(Exception e){};
		}
	}
}
