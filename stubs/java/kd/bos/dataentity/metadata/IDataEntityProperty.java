/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
