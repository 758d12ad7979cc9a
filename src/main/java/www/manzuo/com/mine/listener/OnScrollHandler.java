/*
 * No-argument callback fired after a nested scroll event is intercepted.
 */
package www.manzuo.com.mine.listener;

/**
 * 使滚动能够嵌套，比如在滚动的容器中能够同时存在多种（水平/竖直）方向下的滚动
 * 当成功截获滚动事件后，调用此接口
 *
 */
public interface OnScrollHandler 
{
	public void onScrollChanged();
}
