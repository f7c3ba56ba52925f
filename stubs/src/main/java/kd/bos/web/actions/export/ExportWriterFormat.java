// Stand-in of the host platform: the format of an import/export template (read from JSON): its fields.
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.List;

public class ExportWriterFormat {

    /** Property paths of the template's columns, as the entity's queries take them. */
    private List<String> fields = new ArrayList<>();

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    /** Adds the template's fields to the given list and returns it. */
    public List<String> listFields(List<String> into) {
        into.addAll(fields);
        return into;
    }
}
