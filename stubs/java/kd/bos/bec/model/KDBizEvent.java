/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.bec.model;

public class KDBizEvent {
}
