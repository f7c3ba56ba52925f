// Stand-in of the host platform: the row type of a subentry (an entry of an entry).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
