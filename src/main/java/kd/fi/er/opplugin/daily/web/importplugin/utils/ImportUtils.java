/*
 * Lookups used when importing bills: orgs by number, whether an org is frozen, and whether a cost
 * department may be used by an applicant.
 */
package kd.fi.er.opplugin.daily.web.importplugin.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 导入公共方法
 */
public class ImportUtils {

	public static DynamicObject getOrgByNumber(String number) {
		// Returns null when no org has this number. Only id and number are loaded.
		return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number",
				new QFilter[] { new QFilter("number", "=", number) });
	}

	// 判断组织是否封存
	public static boolean orgFreeze(Long orgId) {
		// Frozen status is read from the org structure of view "01" only, so a freeze in another
		// view is not seen here.
		QFilter treeTypeFilter = new QFilter("view.number", "=", "01");
		QFilter orgFilter = new QFilter("org", "=", orgId);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "isfreeze",
				new QFilter[] { treeTypeFilter, orgFilter });
		// Missing structure data counts as not frozen.
		return dynamicObject != null && dynamicObject.getBoolean("isfreeze");
	}

	/**
	 * Null input gives null. Otherwise the result holds the primary key and number only.
	 */
	public static JSONObject packageJsonObject(DynamicObject dynamicObject) {
		if (dynamicObject == null) {
			return null;
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", dynamicObject.getPkValue());
		jsonObject.put("number", dynamicObject.getString("number"));
		return jsonObject;
	}

	// 申请人即项目负责人
	public static void setProjectOwer(Map<String, Object> data) {
		// Copies the applier value into projectower, overwriting any value already there.
		data.put("projectower", data.get("applier"));
	}

	/**
	 * 费用承担部门须属于该公司，或是申请人任职的部门；不在范围内返回提示
	 */
	public static String checkCostDeptSelectInRange(Long applierId, Long companyId, Long costDeptId) {
		// An empty string means the department is in range. The company rule is tried first, and a
		// null companyId skips straight to the applicant's departments.
		if (companyId != null && Objects.equals(OrgUnitServiceHelper.getCompanyfromOrg(costDeptId).get("id"), companyId)) {
			return "";
		}
		DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.dpt",
				new QFilter[] { new QFilter("id", "=", applierId) });
		// The null check on costDeptId comes first because the comparison with a long unboxes it.
		if (applier != null && costDeptId != null && applier.getDynamicObjectCollection("entryentity").stream()
				.anyMatch(row -> row.getLong("dpt.id") == costDeptId)) {
			return "";
		}
		// The message is returned, not thrown, so the caller decides how to report it.
		return ResManager.loadKDString("费用承担部门不在申请人可选的范围内", "ImportUtils_0", "fi-er-opplugin", new Object[0]);
	}
}
