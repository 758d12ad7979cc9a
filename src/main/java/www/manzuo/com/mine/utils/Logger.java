/*
 * Wraps android.util.Log and System.out so that every call does nothing unless the public static
 * NeedLog flag, false by default, is set to true.
 */
package www.manzuo.com.mine.utils;

import android.util.Log;

public class Logger
{

    /**
     * 日志标签
     */
    public static final String TAG = "www.manzuo.com";

    /**
     * 存放是否打印日志的标识（true为打印，false为不打印）
     */
    public static boolean NeedLog = false;

    /**
     * The single-argument methods log under the fixed TAG.
     */
    public static void d(String msg)
    {
        if (NeedLog)
            Log.d(TAG, msg);
    }

    public static void e(String msg)
    {
        if (NeedLog)
            Log.e(TAG, msg);
    }

    public static void i(String msg)
    {
        if (NeedLog)
            Log.i(TAG, msg);
    }

    public static void v(String msg)
    {
        if (NeedLog)
            Log.v(TAG, msg);
    }

    public static void w(String msg)
    {
        if (NeedLog)
            Log.w(TAG, msg);
    }

    /**
     * Prints to standard output instead of Log, using the object's string form.
     */
    public static void s(Object msg)
    {
        if (NeedLog)
            System.out.println(msg);
    }

    /**
     * The two-argument variants take the tag from the caller and build the message with "" + msg,
     * so a null message logs as "null" instead of throwing.
     */
    public static void d(String jpush_tag, Object msg)
    {
        if (NeedLog)
            Log.d(jpush_tag, "" + msg);
    }

    public static void e(String jpush_tag, Object msg)
    {
        if (NeedLog)
            Log.e(jpush_tag, "" + msg);
    }

    public static void i(String jpush_tag, Object msg)
    {
        if (NeedLog)
            Log.i(jpush_tag, "" + msg);
    }

    public static void v(String jpush_tag, Object msg)
    {
        if (NeedLog)
            Log.v(jpush_tag, "" + msg);
    }

    public static void w(String jpush_tag, Object msg)
    {
        if (NeedLog)
            Log.w(jpush_tag, "" + msg);
    }

}
