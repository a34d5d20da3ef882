/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin {
    public abstract IFormView getView();
}
