// Stand-in for SmartRefreshLayout v1's RefreshLayout (com.scwang.smartrefresh.layout.api).
package com.scwang.smartrefresh.layout.api;

/**
 * The layout a refresh listener is handed.
 */
public interface RefreshLayout {

    void finishRefresh();
}
