/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
