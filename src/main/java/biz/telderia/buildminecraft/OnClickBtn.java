/*
 * Callback that receives a cItem and a ProgressBar to act on.
 */
package biz.telderia.buildminecraft;

import android.widget.ProgressBar;

interface OnClickBtn {
    void Click(cItem mc, ProgressBar pb);
}
