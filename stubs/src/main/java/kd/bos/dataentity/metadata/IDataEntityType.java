// Stand-in of the host platform: a data entity type (entity, entry, or a plain row type).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
