/*
 * Looks up the image print template configured in er_imagetpl for one bill entity and one company.
 */
package kd.fi.er.business.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 影像服务
 */
public class ImageServiceHelper {

    /**
     * 取单据与公司配置的影像打印模板，未配置返回null
     */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String mainEntityId, Long companyId) {
        // Both filters must match. When no row fits, the method returns null rather than falling
        // back to a default template.
        DynamicObject template = BusinessDataServiceHelper.loadSingle("er_imagetpl", new QFilter[]{
                new QFilter("billentity", "=", mainEntityId), new QFilter("org", "=", companyId)});
        return template == null ? null : template.getString("printtplform");
    }
}
