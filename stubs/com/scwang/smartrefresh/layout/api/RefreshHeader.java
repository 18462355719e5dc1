// Stand-in for SmartRefreshLayout v1's RefreshHeader (com.scwang.smartrefresh.layout.api).
package com.scwang.smartrefresh.layout.api;

import android.view.View;

/**
 * A header view shown above the content while the user pulls and while a refresh runs.
 */
public interface RefreshHeader {

    View getView();

    /**
     * @param pulling  the user is pulling far enough to refresh on release
     * @param refreshing a refresh is running
     */
    void onStateChanged(boolean pulling, boolean refreshing);
}
