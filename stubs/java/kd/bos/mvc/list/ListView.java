/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.mvc.list;

import host.Views;

/** A list view: a form view the module tells apart with instanceof. */
public class ListView extends Views.FormView {
}
