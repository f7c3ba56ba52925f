// Stand-in of the host platform: metadata service; the export formats of import templates.
package kd.bos.service.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataService {

    /**
     * The export formats of an import template, as JSON (a list of ExportWriterFormat), read from
     * the template's "exportformat" field; null when the template does not exist.
     */
    public String getExportWriter(String entityNumber, long templateId, Object arg3, Object arg4) {
        DynamicObject template = QueryServiceHelper.queryOne("bos_importtemplate", "exportformat",
                new QFilter("id", "=", templateId).toArray());
        return template == null ? null : template.getString("exportformat");
    }
}
