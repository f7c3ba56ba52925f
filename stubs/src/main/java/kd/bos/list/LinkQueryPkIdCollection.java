// Stand-in of the host platform: the primary keys a list is limited to.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {

    public void addLinkQueryPkId(Object pkId) {
        add(pkId);
    }
}
