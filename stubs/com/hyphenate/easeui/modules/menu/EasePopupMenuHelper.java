// Stand-in for EaseIMKit's EasePopupMenuHelper (com.hyphenate.easeui.modules.menu), handing on to android.widget.PopupMenu.
package com.hyphenate.easeui.modules.menu;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The long-press menu of a list item.
 */
public class EasePopupMenuHelper {

    private final PopupMenu mMenu;

    public EasePopupMenuHelper(View anchor) {
        mMenu = new PopupMenu(anchor.getContext(), anchor);
    }

    public void addItem(int id, int titleRes) {
        mMenu.getMenu().add(0, id, mMenu.getMenu().size(), titleRes);
    }

    public void findItemVisible(int id, boolean visible) {
        MenuItem item = mMenu.getMenu().findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public void setOnItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        mMenu.setOnMenuItemClickListener(listener);
    }

    public void show() {
        mMenu.show();
    }
}
