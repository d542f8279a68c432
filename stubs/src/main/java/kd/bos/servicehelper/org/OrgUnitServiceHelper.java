package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the host platform's org service over the bos_org rows of the in-memory store. */
public class OrgUnitServiceHelper {

    /** The company of an org as id, number and name; empty when none. */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[] {new QFilter("id", "=", orgId)});
        DynamicObject row = org == null || org.get("company") == null ? null
                : BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[] {new QFilter("id", "=", org.get("company"))});
        if (row != null) {
            company.put("id", row.getLong("id"));
            company.put("number", row.getString("number"));
            company.put("name", row.getString("name"));
        }
        return company;
    }
}
