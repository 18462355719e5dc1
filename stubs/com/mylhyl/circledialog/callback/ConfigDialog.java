// Stand-in for CircleDialog's ConfigDialog (com.mylhyl.circledialog.callback).
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.DialogParams;

public interface ConfigDialog {

    void onConfig(DialogParams params);
}
