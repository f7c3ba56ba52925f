// Stand-in of the host platform: the data model a form view uses.
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(MainEntityType type) {
        super(type);
    }
}
