/* Stand-in of the host platform, written from this module's calls. */
package kd.hr.hbp.common.constants;

public interface HRBaseConstants {
}
