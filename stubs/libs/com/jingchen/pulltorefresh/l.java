/*
 * Stand-in for the pull-to-refresh listener, under the app's renamed name: a(layout) when a
 * pull down asks for a refresh, b(layout) when a pull up asks for more.
 */
package com.jingchen.pulltorefresh;

public interface l {
	void a(PullToRefreshLayout layout);

	void b(PullToRefreshLayout layout);
}
