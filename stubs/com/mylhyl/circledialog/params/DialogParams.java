// Stand-in for CircleDialog's DialogParams (com.mylhyl.circledialog.params).
package com.mylhyl.circledialog.params;

/**
 * Only width here; the library's DialogParams has more settings, such as gravity.
 */
public class DialogParams {

    /** The dialog's width as a fraction of the screen width; 0 keeps the default width. */
    public float width;
}
