/*
 * Integer action codes for delete, add, modify and set-default, spaced one hundred apart.
 */
package www.manzuo.com.mine.model;

public class Action {
    public static final int DEL = 100;
    public static final int ADD = 200;
    public static final int MOD = 300;
    public static final int SETDEFAULT = 400;
}
