/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.bill;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private CloseCallBack closeCallBack;

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
