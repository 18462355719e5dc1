// Stand-in for MagicIndicator's IPagerNavigator (net.lucode.hackware.magicindicator.abs).
package net.lucode.hackware.magicindicator.abs;

/**
 * A navigator is a View that a MagicIndicator hosts and keeps in step with a pager.
 */
public interface IPagerNavigator {

    /**
     * Lacks the library's attach, detach and notifyDataSetChanged callbacks.
     */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
