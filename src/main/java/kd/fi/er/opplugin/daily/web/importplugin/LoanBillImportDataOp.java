/*
 * Validates one spreadsheet row of a loan bill import and fills it in before the platform saves
 * it, turning typed numbers into resolved ids and computed amounts. beforeImportData drives the
 * flow: it checks and parses the application date, then handleHeadField resolves applier,
 * department, company, cost-bearing department and company, base currency and repayment date.
 * handleExpenseEntry then checks each expense line and totals its converted amounts, and
 * handleAccountEntry resolves each payee and checks the payee total against that sum. Later steps
 * read keys in the shared data map that earlier steps write, such as company, costcompany,
 * currency, amtprecision and approveamount, so the order cannot be changed freely. A
 * KDBizException anywhere becomes an import log entry and the row is rejected, while importData
 * flags rows that pass.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * 借款单导入
 */
public class LoanBillImportDataOp extends AbstractOperationServicePlugIn implements IImportPlugin {

	/**
	 * Records unexpected failures in beforeImportData and exchange-rate parsing errors in
	 * setExchangerateAndCurrency.
	 */
	private static final Log logger = LogFactory.getLog(LoanBillImportDataOp.class);
	/**
	 * Key under which handleHeadField stores the base currency's amount precision; every expense
	 * and account amount conversion rounds to this scale.
	 */
	private static final String AMTPRECISION = "amtprecision";

	private static final String BOSORG = "bos_org";
	private static final String BOSUSER = "bos_user";

	private static final String NUMBER = "number";
	/**
	 * FastDateFormat is thread-safe, so this one shared instance formats and parses the yyyy-MM-dd
	 * payment and repayment dates.
	 */
	private static final FastDateFormat dateFormatter = FastDateFormat.getInstance("yyyy-MM-dd");
	/**
	 * Runs once per imported row and returns false, with a log entry, to reject it. A business
	 * exception keeps its own message, while any other exception is logged and replaced by a
	 * generic processing-error text, so one row's failure becomes a log line rather than being
	 * thrown.
	 */
	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		// The default implementation's result is ignored; the outcome depends only on whether
		// errormsg was set.
		IImportPlugin.super.beforeImportData(data, option,importlogs);
		String errormsg = null;
		try {
			String bizdate = (String) data.get("bizdate");
			if(StringUtils.isEmpty(bizdate)){
				throw new KDBizException(ResManager.loadKDString("数据行或者分录行存在必录项未录入：申请日期",
						"LoanBillImportDataOp_46", "fi-er-opplugin", new Object[0]));
			}
			// checkBizdate returns true when the text does not have the four-two-two digit shape,
			// so text written with slashes fails here. Text of the right shape goes on to
			// parseDate.
			if(checkBizdate(bizdate)){
				throw new KDBizException(ResManager.loadKDString("申请日期格式有误",
						"LoanBillImportDataOp_12", "fi-er-opplugin", new Object[0]));
			}
			// bizdate is replaced by a Date here, and later code casts data.get("bizdate") to Date
			// (the repayment check and getExchangerate), so this must happen before the handlers
			// run.
			data.put("bizdate", StringUtils.isEmpty(bizdate) ? null : DateUtils.parseDate(bizdate,new String[] { "yyyy-MM-dd" }));
			// 单据基础信息处理
			handleHeadField(data);
			// 费用承担分录数据处理
			JSONObject company = (JSONObject) data.get("company");
			// Both values are read after handleHeadField because it replaces company and, when
			// none was typed, costdept with new JSON objects that carry resolved ids.
			JSONObject costdept = (JSONObject) data.get("costdept");
			handleExpenseEntry(data, company, costdept);
			// 收款信息数据处理
			handleAccountEntry(data);
		} catch (KDBizException e) {
			// The business message is shown to the user unchanged in the import log.
			errormsg = e.getMessage();
		} catch (Exception e) {
			logger.error(e);
			errormsg = ResManager.loadKDString("数据处理异常",
					"LoanBillImportDataOp_13", "fi-er-opplugin", new Object[0]);
		}
		if (errormsg != null) {
			importlogs.add(new ImportLogger.ImportLog(errormsg));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks the header fields and rewrites them in data as JSON objects holding id and number, so
	 * the save step can bind them. Each failing check throws a KDBizException at once, so only the
	 * first problem in a row is reported.
	 */
	private void handleHeadField(Map<String, Object> data) {
		// 单据只能是审核通过或者已付款
		Object billstatus = data.get("billstatus");
		// The status arrives as text and is compared with the enum names, so only E or G get
		// through.
		if (!ErBillStatusEnum.E.toString().equals(billstatus)
				&& !ErBillStatusEnum.G.toString().equals(billstatus)) {
			throw new KDBizException(ResManager.loadKDString("单据状态只能是审核通过或者已付款",
					"LoanBillImportDataOp_14", "fi-er-opplugin", new Object[0]));
		}

		if ( data.get("auditdate")==null){
			throw new KDBizException(ResManager.loadKDString("审核日期为空。",
					"LoanBillImportDataOp_54", "fi-er-opplugin", new Object[0]));
		}

		// 单据为已付款状态，付款日期不能为空
		if( ErBillStatusEnum.G.toString().equals(billstatus) && data.get("head_paydate")==null){
			throw new KDBizException(ResManager.loadKDString("单据为已付款状态，付款日期不能为空。",
					"LoanBillImportDataOp_52", "fi-er-opplugin", new Object[0]));
		}

		// Without an applier object the row fails as a missing required field.
		JSONObject jsonObject= (JSONObject) data.get("applier");
		if(jsonObject==null){
			throw new KDBizException(ResManager.loadKDString("数据行或者分录行存在必录项未录入：申请人工号",
					"LoanBillImportDataOp_48", "fi-er-opplugin", new Object[0]));
		}

		// A numeric employee number can arrive as a Double. It is written in plain digits, so 1001.0
		// is cut back to "1001" and 1.2345678E7 to "12345678", and written back to applier, so the
		// number lookup can match.
		Object applierNum = jsonObject.get(NUMBER);
		if ( applierNum instanceof Double ){
			String numStr = BigDecimal.valueOf((Double) applierNum).setScale(1, BigDecimal.ROUND_DOWN).toPlainString();
			if ( numStr.contains(".") ) {
				numStr = numStr.substring(0, numStr.lastIndexOf('.'));
				jsonObject = new JSONObject();
				jsonObject.put(NUMBER,numStr);
				data.put("applier", jsonObject);
			}
			applierNum = numStr;
		}
		// A number that did not arrive as a Double is used in the filter as given, whatever its
		// type.
		QFilter userFilter = new QFilter("number", "=", applierNum);
		// 校验人员是否存在
		DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache(BOSUSER,
				"id, number, name, enable", new QFilter[] { userFilter });
		// The user is looked up only by number, so an unknown number stops the row before any
		// department work.
		if (applier == null) {
			throw new KDBizException(ResManager.loadKDString("申请人工号不存在",
					"LoanBillImportDataOp_15", "fi-er-opplugin", new Object[0]));
		}

		// 判断人员是否禁用
		if (checkBaseDataDisenable(applier)) {
			throw new KDBizException(String.format(ResManager.loadKDString("申请人%s已禁用",
					"LoanBillImportDataOp_16", "fi-er-opplugin", new Object[0]), applierNum));
		}
		((JSONObject)data.get("applier")).put("id", applier.getPkValue());
		// The applier's primary key has just been written into applier; getUser reloads the same
		// user with phone and department rows, which the steps below read.
		DynamicObject userMap = getUser(applier.getLong("id"));
		data.put("tel", userMap.get("phone"));
		//员工的部门信息
		DynamicObject userOrg = userMap.getDynamicObjectCollection("entryentity").stream()
				.filter(row -> !row.getBoolean("ispartjob")).findFirst().orElse(null);
		// The main department is the first department row not marked as part-time; without one, or
		// with no department on it, the row is rejected.
		if (userOrg==null ||userOrg.get("dpt")==null) {
			throw new KDBizException(ResManager.loadKDString("申请人主部门为空",
					"LoanBillImportDataOp_17", "fi-er-opplugin", new Object[0]));
		}
		// The position comes from the main department row even when the file picks another
		// department below.
		data.put("applierpositionstr", userOrg.getString("position"));
		// 处理申请人单据标识字段
		ImportUtils.setProjectOwer(data);
		// org defaults to the main department and is replaced only when the file names another
		// department the applier belongs to.
		JSONObject org = new JSONObject();
		org.put("id", userOrg.get("dpt.id"));
		org.put("number", userOrg.get("dpt.number"));


		// A typed department must be one of the applier's own department rows, matched by number;
		// a number outside that list is rejected as a mismatch.
		if(data.get("org")!=null && StringUtils.isNotEmpty(((JSONObject)data.get("org")).getString(NUMBER))){
			//校验部门
			DynamicObject chooseOrg = userMap.getDynamicObjectCollection("entryentity").stream()
					.filter(row -> row.getString("dpt.number").equals(((JSONObject)data.get("org")).getString(NUMBER))).findFirst().orElse(null);
			if(chooseOrg==null){
				throw new KDBizException(ResManager.loadKDString("部门与申请人不匹配",
						"LoanBillImportDataOp_18", "fi-er-opplugin", new Object[0]));
			}
			// A sealed department is rejected even though the applier belongs to it.
			if (orgFreeze(chooseOrg.getLong("dpt.id"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("部门%s已封存",
								"LoanBillImportDataOp_19", "fi-er-opplugin", new Object[0])
						,chooseOrg.get("dpt.number")));
			}
			org.put("id", chooseOrg.get("dpt.id"));
			org.put("number", chooseOrg.get("dpt.number"));
		}
		data.put("org", org);

		// company is the company that owns the chosen department, found by org id; its id feeds
		// the cost-department range check, the base currency and the exchange-rate lookups.
		Map<String,Object> company = OrgUnitServiceHelper.getCompanyfromOrg(org.getLong("id"));
		if(company.get("id")==null){
			throw new KDBizException(ResManager.loadKDString("申请人公司为空",
					"LoanBillImportDataOp_20", "fi-er-opplugin", new Object[0]));
		}
		JSONObject jsonObjectCompany = new JSONObject();
		// Any company value typed in the file is replaced here by the one derived from the
		// department.
		data.put("company", jsonObjectCompany);

		jsonObjectCompany.put("id",company.get("id"));
		jsonObjectCompany.put(NUMBER,company.get("number"));

		// With no cost department typed, costdept points at the same org object, so both keys
		// share one JSON object from here on.
		if(data.get("costdept")==null|| StringUtils.isEmpty (((JSONObject)data.get("costdept")).getString("number"))) {
			data.put("costdept", org);
		}else {
			//判断费用承担部门存在，且未封存
			DynamicObject costOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg",
					"id", new QFilter[] {
							new QFilter("number", "=", ((JSONObject) data.get("costdept")).getString("number")) });
			// The cost department is looked up by number in the admin org entity; the id is
			// written back before the seal check so later steps can use it.
			if (costOrg == null) {
				throw new KDBizException(ResManager.loadKDString("费用承担部门不存在或已封存",
						"LoanBillImportDataOp_44", "fi-er-opplugin", new Object[0]));
			}
			((JSONObject) data.get("costdept")).put("id",costOrg.getPkValue());
			if (orgFreeze((Long) costOrg.getPkValue())) {
				throw new KDBizException(String.format(ResManager.loadKDString("费用承担部门不存在或已封存",
								"LoanBillImportDataOp_44", "fi-er-opplugin", new Object[0])
						,((JSONObject) data.get("costdept")).getString("number")));
			}
		}
		// ImportUtils returns a non-empty message when the cost department lies outside the range
		// allowed for this applier and company; that message becomes the row error.
		String msg = ImportUtils.checkCostDeptSelectInRange((Long) applier.getPkValue(),
				company.get("id")==null?null:(Long) company.get("id"), ((JSONObject) data.get("costdept")).getLong("id"));
		if (!StringUtils.isEmpty(msg)) {
			throw new KDBizException(msg);
		}
		// 费用承担公司,根据单头费用承担部门的所属公司，获取费用承担公司
		JSONObject jsonObjectCostCompany = new JSONObject();
		//费用承担公司存在，且未封存
		if (data.get("costcompany")!=null&&StringUtils.isNotEmpty(((JSONObject)data.get("costcompany")).getString("number"))){
			// A typed cost-bearing company must exist and must not be sealed; both cases give the
			// same message.
			String costcompanyNum = ((JSONObject)data.get("costcompany")).getString("number");
			DynamicObject costCompany= ImportUtils.getOrgByNumber(costcompanyNum);
			if (costCompany==null){
				throw new KDBizException(String.format(ResManager.loadKDString("费用承担公司不存在或已封存",
						"LoanBillImportDataOp_45", "fi-er-opplugin", new Object[0])
						,costcompanyNum));
			}
			if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompany))){
				throw new KDBizException(String.format(ResManager.loadKDString("费用承担公司不存在或已封存",
						"LoanBillImportDataOp_45", "fi-er-opplugin", new Object[0])
						,costcompanyNum));
			}
			jsonObjectCostCompany.put(NUMBER,((JSONObject)data.get("costcompany")).getString("number"));
			jsonObjectCostCompany.put("id",costCompany.getPkValue());
		}else {
			// Without a typed cost-bearing company, it is derived from the cost department's
			// accounting org; the helper writes the id into the new object and returns the number.
			String costcompanyNum = getOneEntryCostCompanyByDeptId(((JSONObject) data.get("costdept")).getLong("id"), jsonObjectCostCompany);
			jsonObjectCostCompany.put(NUMBER,costcompanyNum);
		}
		data.put("costcompany", jsonObjectCostCompany);

		// 获取本位币
		Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(false, ((JSONObject) data.get("costdept")).getLong("id"));
		// The base currency depends on the department's company and the cost department's
		// accounting org; without one the row cannot be priced, so it is rejected.
		DynamicObject currencyDym = BaseCurrencyServiceHelper.getBaseCurrencyObject(Long.valueOf(company.get("id").toString()), costCompanyId);
		if (currencyDym == null) {
			throw new KDBizException(ResManager.loadKDString("本位币为空", "LoanBillImportDataOp_24", "fi-er-opplugin", new Object[0]));
		}
		JSONObject currency = new JSONObject();
		currency.put("id", currencyDym.getPkValue());
		currency.put(NUMBER, currencyDym.getString(NUMBER));
		data.put("currency", currency);
		// Stored as an int; later conversions cast data.get(AMTPRECISION) straight to int and use
		// it as the rounding scale.
		data.put(AMTPRECISION, currencyDym.getInt(AMTPRECISION));

		// 事由
		String description = (String) data.get("description");
		if(StringUtils.isEmpty(description)){
			throw new KDBizException(ResManager.loadKDString("事由不能为空",
					"LoanBillImportDataOp_47", "fi-er-opplugin", new Object[0]));
		}
		if (!StringUtils.isEmpty(description) && description.length() > 600) {
			throw new KDBizException(ResManager.loadKDString("事由字符长度不能超过600个字符",
					"LoanBillImportDataOp_25", "fi-er-opplugin", new Object[0]));
		}

		// The G check above already rejected a missing head_paydate, so the default below fills in
		// today's date only for an empty or blank value.
		String payDateString = (String) data.get("head_paydate");
		// 单据状态为已付款，付款日期为空时，默认带系统日期
		if (ErBillStatusEnum.G.toString().equals(billstatus) && StringUtils.isBlank(payDateString)) {
			payDateString = dateFormatter.format(new Date());
			data.put("head_paydate", payDateString);
		}

		// bizdate is already a Date here, converted in beforeImportData.
		Date bizDate = (Date) data.get("bizdate");
		// A typed repayment date may equal the application date, because before() is strict; only
		// an earlier date is rejected.
		if(data.get("repaymentdate")!= null){
			String repaymentDateString = (String) data.get("repaymentdate");
			Date repaymentdate = new Date();
			try {
				// A parse failure is wrapped in a RuntimeException, which beforeImportData reports
				// as the generic processing error.
				repaymentdate = new SimpleDateFormat("yyyy-MM-dd").parse(repaymentDateString);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}

			// 还款日期判断
			if (repaymentdate.before(bizDate)) {
				throw new KDBizException(ResManager.loadKDString("还款日期/预计冲销日期不能小于申请日期",
						"LoanBillImportDataOp_26", "fi-er-opplugin", new Object[0]));
			}
		} else
		{
			// With no repayment date typed, one is computed from the application date, the payment
			// date if any, and the header company's settings.
			long companyId = ((JSONObject) data.get("company")).getLong("id");
			SystemParamterUtil.getExpectedRepaymentDate(companyId);
			Date payDate = null;
			try {
				if (StringUtils.isNotBlank(payDateString)) {
					payDate = dateFormatter.parse(payDateString);
				}
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			// 未填还款日期时，按申请日期和付款日期计算
			Date repaymentDate = CoreBaseBillServiceHelper.computeRepaymentDate(bizDate, payDate, companyId);
			// Stored back as a yyyy-MM-dd string, the same form as a typed value.
			data.put("repaymentdate", dateFormatter.format(repaymentDate));
		}
	}
	// 判断部门是否封存
	private boolean orgFreeze(Long orgId){

		// 查询字段：是否封存；过滤条件：视图编码为01，组织为传入的组织ID
		String selectFields = "isfreeze";
		// Reads the org-structure row for view 01 and this org; a missing row counts as not
		// sealed, so only a row with isfreeze set returns true.
		QFilter treeTypeFilter = new QFilter("view.number", "=", "01");
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = { treeTypeFilter,orgFilter };
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
		if(dynamicObject!=null){
			if(dynamicObject.getBoolean("isfreeze")){
				return true;
			}
		}
		return false;
	}

	// 通过费用承担部门查询费用承担公司
	private String getOneEntryCostCompanyByDeptId(long costDeptId, JSONObject jsonObjectCostCompany) {
		// Besides returning the company number, this writes the company id into the caller's JSON
		// object; no bos_org row for the accounting org id means the row is rejected.
		Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(false, costDeptId);
		DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache(BOSORG, NUMBER, new QFilter[] {
				new QFilter("id", "=", costCompanyId) });
		if (company != null){
			jsonObjectCostCompany.put("id",company.getPkValue());
			return company.getString(NUMBER);
		}
		else {

			throw new KDBizException(
					ResManager.loadKDString("分录的费用承担部门未找到对应的费用承担公司，请重新输入或联系管理员设置", "LoanBillImportDataOp_11",
							"fi-er-opplugin", new Object[0]));
		}
	}

	/**
	 * Marks each row with isimport true before the default import runs.
	 */
	@Override
	public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		data.put("isimport", Boolean.TRUE);
		return IImportPlugin.super.importData(data, option, importlogs);
	}

	/**
	 * Checks every expense line, fills its cost department and company, currency, rate and
	 * amounts, and writes the header totals. The display-mode parameter for the header company
	 * decides how strictly entry cost departments and companies must match the header: value "1"
	 * requires both to match, value "3" only the company, and any other value skips the check.
	 */
	private void handleExpenseEntry(Map<String, Object> data, JSONObject company, JSONObject costdept) {
		String errStr = "";
		Object costDeptShow = ErCommonUtils.getEMParameter(company.getLongValue("id"),
				"expensesassumeshowtypes");
		JSONArray expenseentryentitys = (JSONArray) data.get("expenseentryentity");

		//获取分录承担部门公司集合进行校验
		Set<String> entryCostDepts = expenseentryentitys.stream().map
				(entry -> ((JSONObject)entry).get("entrycostdept")==null?null:
						((JSONObject) ((JSONObject)entry).get("entrycostdept")).getString(NUMBER)).filter(value -> value!=null).collect(Collectors.toSet());
		// Each set keeps the distinct numbers of entries that name one; entries without the field
		// are skipped. For example entries naming D1, D1 and nothing give {D1}, which passes mode
		// "1" only if the header cost department number is D1.
		Set<String> entryCostCompanys = expenseentryentitys.stream().map
				(entry -> ((JSONObject)entry).get("entrycostcompany")==null?null:
						((JSONObject) ((JSONObject)entry).get("entrycostcompany")).getString(NUMBER)).filter(value -> value!=null).collect(Collectors.toSet());


		//按费用承担展示方式，校验分录与单头的承担部门、公司是否一致
		if ("1".equals(costDeptShow)) {
			// 单头
			if (entryCostDepts.size()>1||(entryCostDepts.size()==1&&!entryCostDepts.contains(costdept.getString(NUMBER)))
					|| entryCostCompanys.size()>1||(entryCostCompanys.size()==1&&!entryCostCompanys.contains(((JSONObject) data.get("costcompany")).getString(NUMBER)))){
				throw new KDBizException(ResManager.loadKDString(
						"费用承担部门与公司在单头展示，分录承担部门与公司和单头不一致",
						"LoanBillImportDataOp_27", "fi-er-opplugin", new Object[0]));
			}

		} else if ("3".equals(costDeptShow)) {
			// 公司单头
			if (entryCostCompanys.size()>1||(entryCostCompanys.size()==1&&!entryCostCompanys.contains(((JSONObject) data.get("costcompany")).getString(NUMBER)))){
				throw new KDBizException(ResManager.loadKDString("公司在单头展示、部门在分录显示，分录费用承担公司和单头不一致",
						"LoanBillImportDataOp_28", "fi-er-opplugin", new Object[0]));
			}

		}

		// Running total of the base-currency amounts of all entries; it becomes the header
		// approved, loan and unpaid amounts.
		BigDecimal approveamount = BigDecimal.ZERO;
		// Collects entry currency numbers to decide the iscurrency flag after the loop.
		Set<String> currencySet = new HashSet<>();
		for (Iterator iterator = expenseentryentitys.iterator(); iterator.hasNext();) {
			JSONObject expenseentryentity = (JSONObject) iterator.next();
			// Runs before the amount logic so the entry's cost department and company are checked
			// and filled first.
			checkCostdept(data,expenseentryentity);
			//费用项目
			String expenseitemedit =  expenseentryentity.get("expenseitem")!=null?
					expenseentryentity.getJSONObject("expenseitem").getString(NUMBER):null;
			// checkDisenable returns false for an empty number or a record that is not found, so
			// only an existing disabled expense item stops the row.
			if (checkDisenable("er_expenseitemedit", expenseitemedit)) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("费用项目%s已禁用", 
								"LoanBillImportDataOp_29", "fi-er-opplugin", new Object[0]), expenseitemedit));
			}
			JSONObject expenseitem = (JSONObject) expenseentryentity.get("expenseitem");
			String expenseitemnumber = expenseitem.getString(NUMBER);
			// isleaf is read from the entry itself; only an explicit false is rejected, and a
			// missing flag passes.
			if (Boolean.FALSE.equals(expenseentryentity.getBoolean("isleaf"))) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("编码为%s的费用项目不是叶子节点。",
								"LoanBillImportDataOp_51", "fi-er-opplugin", new Object[0]), expenseitemnumber));
			}
			//项目
			String project =  expenseentryentity.get("std_project")!=null?
					expenseentryentity.getJSONObject("std_project").getString(NUMBER):null;
			if (checkDisenable("bd_project", project)) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("项目%s已禁用", 
								"LoanBillImportDataOp_31", "fi-er-opplugin", new Object[0]), project));
			}
			//费用备注 	借款用途
			if (expenseentryentity.get("remark")!=null && expenseentryentity.get("remark").toString().length()>255){
				// The remark, shown as the loan purpose, may be at most 255 characters.
				throw new KDBizException(ResManager.loadKDString("借款用途长度超出限制", "LoanBillImportDataOp_0", "fi-er-opplugin", new Object[0]));
			}
			// 设置币别、汇率、报价方式
			setExchangerateAndCurrency(data, expenseentryentity, "entrycurrency", "exchangerate", "expquotetype");
			// setExchangerateAndCurrency has filled entrycurrency by now, with the header currency
			// when the entry gave none, so each entry adds one currency number.
			if (expenseentryentity.get("entrycurrency") !=null||StringUtils.isNotEmpty(((JSONObject)expenseentryentity.get("entrycurrency")).getString(NUMBER))){
				currencySet.add(((JSONObject)expenseentryentity.get("entrycurrency")).getString(NUMBER));
			}
			BigDecimal expenseamount = null;
			try {
				// A missing or non-numeric amount gives a format error whose wording says
				// application or loan depending on whether detailtype is set.
				expenseamount = new BigDecimal(expenseentryentity.get("expenseamount").toString());
			} catch (Exception e) {

				if (data.get("detailtype") != null) {
					errStr = String.format(ResManager.loadKDString("请检查%s金额输入格式是否正确",
							"LoanBillImportDataOp_32", "fi-er-opplugin", new Object[0]),
							ResManager.loadKDString("申请", "LoanBillImportDataOp_33", "fi-er-opplugin", new Object[0]));
				} else {
					errStr = String.format(ResManager.loadKDString("请检查%s金额输入格式是否正确",
							"LoanBillImportDataOp_32", "fi-er-opplugin", new Object[0]),
							ResManager.loadKDString("借款", "LoanBillImportDataOp_34", "fi-er-opplugin", new Object[0]));
				}
				throw new KDBizException(errStr);
			}
			// Zero and negative amounts are both rejected, with the same application or loan
			// wording choice.
			if (expenseamount.compareTo(BigDecimal.ZERO) <= 0) {
				if (data.get("detailtype") != null) {
					throw new KDBizException(ResManager.loadKDString("申请金额应大于零",
							"LoanBillImportDataOp_35", "fi-er-opplugin", new Object[0]));
				} else {
					throw new KDBizException(ResManager.loadKDString("借款金额应大于零",
							"LoanBillImportDataOp_36", "fi-er-opplugin", new Object[0]));
				}
			}
			String expquotetype = expenseentryentity.getString("expquotetype");
			BigDecimal currexpenseamount = BigDecimal.ZERO;
			if ("1".equals(expquotetype)) {
				// When the quote type is "1" the rate is treated as foreign units per base unit,
				// so the amount is divided, not multiplied, rounding half up at the currency's
				// amount precision. For example, 100 at a rate of 7.2 with precision 2 gives 13.89.
				currexpenseamount = expenseamount.divide(expenseentryentity.getBigDecimal("exchangerate"),
						(int) data.get(AMTPRECISION), BigDecimal.ROUND_HALF_UP);
			} else {
				// Otherwise the amount is multiplied by the rate: 100 at a rate of 7.2 with
				// precision 2 gives 720.00. The cast holds because setExchangerateAndCurrency
				// always stores the rate as a BigDecimal.
				currexpenseamount = expenseamount
						.multiply((BigDecimal) expenseentryentity.get("exchangerate"))
						.setScale((int) data.get(AMTPRECISION), BigDecimal.ROUND_HALF_UP);
			}
			// The approved amounts equal the requested ones: the typed amount in original currency
			// and the converted amount in base currency.
			expenseentryentity.put("currexpenseamount", currexpenseamount);
			expenseentryentity.put("expeapproveamount", expenseamount);
			expenseentryentity.put("expeapprovecurramount", currexpenseamount);
			// 通过计算分录金额字段总额更新单据总额
			approveamount = approveamount.add(currexpenseamount);

			// 设置待核销金额
			expenseentryentity.put("orgiexpebalanceamount", expenseentryentity.get("expeapproveamount"));
			// Balances to be written off start equal to the approved amounts, in original and base
			// currency.
			expenseentryentity.put("expebalanceamount", expenseentryentity.get("expeapprovecurramount"));
			// 历史导入数据，默认已占用、已结算冲销、已还款、已核销金额为0
			if ("G".equals(data.get("billstatus"))) {
				// For a paid (G) bill the used, repaid and written-off amounts of the entry all
				// start at zero.
				expenseentryentity.put("exporiusedamount", 0);
				expenseentryentity.put("expusedamount", 0);
				expenseentryentity.put("expeorirepayamount", 0);
				expenseentryentity.put("experepayamount", 0);
				expenseentryentity.put("expeorihasreimamount", 0);
				expenseentryentity.put("expehasreimamount", 0);
			}
			// Each entry carries the header status.
			expenseentryentity.put("billstatusfield", data.get("billstatus"));
		}

		// iscurrency is true when entries use more than one currency, or a single one that differs
		// from the base currency; when every entry uses the base currency it is false.
		if (currencySet.size()>1||(currencySet.size()==1&&!currencySet.contains(((JSONObject) data.get("currency")).getString(NUMBER)))){
			data.put("iscurrency",true);
		}else {
			data.put("iscurrency",false);
		}
		// Header approved, loan and unpaid amounts all equal the converted total.
		data.put("approveamount",approveamount);
		data.put("loanamount", approveamount);
		data.put("notpayamount", approveamount);
		// 历史导入数据，默认已占用、已结算、已还款、已核销金额为0
		if ("G".equals(data.get("billstatus"))) {
			// For a paid (G) bill nothing is left unpaid and the whole total counts as paid and as
			// balance; a total of 720.00 gives unpaid 0, paid 720.00 and balance 720.00.
			data.put("notpayamount", 0);
			data.put("payamount", approveamount);
			data.put("balanceamount", approveamount);
		}
	}

	/**
	 * Checks the entry's own cost department and company when they carry a number, then fills any
	 * that are missing. The fill-in tests only for null, so an object with an empty number counts
	 * as present and is left as is.
	 */
	private void checkCostdept(Map<String, Object> data, JSONObject expenseentryentity) {
		ErCommonUtils.getExpenseAssumeShowTypes((Long)((JSONObject)data.get("company")).get("id"));
		//分录费用承担部门存在
		if (expenseentryentity.get("entrycostdept") !=null && StringUtils.isNotEmpty(((JSONObject)expenseentryentity.get("entrycostdept")).getString(NUMBER))) {
			// The entry cost department is looked up by number in the admin org entity; missing or
			// sealed departments share one message.
			DynamicObject entrycostdeptData = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg","number",
					new QFilter[]{new QFilter("number" ,"=",((JSONObject)expenseentryentity.get("entrycostdept")).getString(NUMBER))});
			if (entrycostdeptData==null){
				throw new KDBizException(ResManager.loadKDString("费用承担部门不存在或已封存","LoanBillImportDataOp_44", "fi-er-opplugin", new Object[0]));
			}

			if (orgFreeze((Long) entrycostdeptData.getPkValue())) {
				throw new KDBizException(String.format(ResManager.loadKDString("费用承担部门不存在或已封存",
								"LoanBillImportDataOp_44", "fi-er-opplugin", new Object[0])
						,((JSONObject)expenseentryentity.get("entrycostdept")).getString(NUMBER)));
			}
		}
		//分录费用承担公司存在，且未封存
		if (expenseentryentity.get("entrycostcompany") !=null && StringUtils.isNotEmpty(((JSONObject)expenseentryentity.get("entrycostcompany")).getString(NUMBER))) {
			String costCompanyNumber = ((JSONObject)expenseentryentity.get("entrycostcompany")).getString(NUMBER);
			// A typed entry cost-bearing company must exist and not be sealed, the same rule as
			// for the header company.
			DynamicObject costCompany =ImportUtils.getOrgByNumber(costCompanyNumber);
			if (costCompany == null){
				throw new KDBizException(String.format(ResManager.loadKDString("费用承担公司不存在或已封存",
						"LoanBillImportDataOp_45", "fi-er-opplugin", new Object[0])
						,costCompanyNumber));
			}
			if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompany))){
				throw new KDBizException(String.format(ResManager.loadKDString("费用承担公司不存在或已封存",
						"LoanBillImportDataOp_45", "fi-er-opplugin", new Object[0])
						,costCompanyNumber));
			}
		}

		//分录未填承担部门或公司时，取单头数据或按部门带出公司
		if(expenseentryentity.get("entrycostdept") == null && expenseentryentity.get("entrycostcompany") == null){
			// With neither value on the entry, it takes the header objects, so the entry and
			// header share the same JSON instances.
			expenseentryentity.put("entrycostdept", data.get("costdept"));
			expenseentryentity.put("entrycostcompany", data.get("costcompany"));
		}else if(expenseentryentity.get("entrycostdept") == null){
			// With only the department missing, the header cost department is used and the entry's
			// own company is kept.
			expenseentryentity.put("entrycostdept", data.get("costdept"));
		}else if(expenseentryentity.get("entrycostcompany") == null){
			// With only the company empty, the company is derived from the department's accounting
			// org and written under the entrycostcompany key.
			DynamicObject entryCostDept = ImportUtils.getOrgByNumber(((JSONObject)expenseentryentity.get("entrycostdept")).getString(NUMBER));
			Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false,ErCommonUtils.getPk(entryCostDept));
			DynamicObject costCompany =BusinessDataServiceHelper.loadSingleFromCache(BOSORG,NUMBER,
					new QFilter[]{new QFilter("id" ,"=",companyID)});
			expenseentryentity.put("entrycostcompany", ImportUtils.packageJsonObject(costCompany));
		}
	}

	/**
	 * Normalizes an item's currency, rate and quote type under the given field names and serves
	 * both expense entries and account entries. With a rate typed, a missing currency becomes the
	 * header currency, the typed rate is kept and only the quote type comes from system settings.
	 * With only a currency, rate and quote type both come from system settings, defaulting to 1
	 * and "0". With neither, the header currency is used with rate 1 and quote type "0".
	 */
	private void setExchangerateAndCurrency(Map<String, Object> data, Map<String, Object> item, String currencyField,
			String exchangerateField, String expquotetypeField) {
		BigDecimal exchangerate = BigDecimal.ONE;
		String expquotetype = "0";
		Map<String, Object> exchangeRateAndQuoteMap = new HashMap<>();
		// 汇率有值
		if (item.get(exchangerateField) != null
				&& !StringUtils.isEmpty(item.get(exchangerateField).toString())) {
			// 没有币别，给币别赋值
			if ((item.get(currencyField) == null) 
					|| StringUtils.isEmpty(((JSONObject) item.get(currencyField)).getString(NUMBER))) {
				// The header currency is copied by reference, so the item and header share the
				// object.
				item.put(currencyField, data.get("currency"));
			}
			// 通过币别获取报价方式
			String entrycurrencyNumber = ((JSONObject) item.get(currencyField)).getString(NUMBER);
			// Called even though a rate was typed, to check the currency exists and is enabled and
			// to read its quote type.
			exchangeRateAndQuoteMap = getExchangerate(data, entrycurrencyNumber);
			try {
				// A non-numeric rate fails here and is reported as a rate format error.
				exchangerate = new BigDecimal(item.get(exchangerateField).toString());
				expquotetype = (String) ObjectUtils.defaultIfNull(exchangeRateAndQuoteMap.get("quoteType"), "0");
			} catch (Exception e) {
				logger.error("import load error info:", e);
				throw new KDBizException(ResManager.loadKDString("请确认汇率的输入格式是否正确",
						"LoanBillImportDataOp_1", "fi-er-opplugin", new Object[0]));
			}

		} else if ((item.get(currencyField) != null)
				&& !StringUtils.isEmpty(((JSONObject) item.get(currencyField)).getString(NUMBER))) {
			// 币别不为空，汇率为空，取系统参数的汇率
			String entrycurrencyNumber = ((JSONObject) item.get(currencyField)).getString(NUMBER);
			exchangeRateAndQuoteMap = getExchangerate(data, entrycurrencyNumber);
			// When system settings hold no rate, the rate falls back to 1, so amounts pass through
			// unchanged.
			exchangerate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateAndQuoteMap.get("exchangeRate"),
					BigDecimal.ONE);
			expquotetype = (String) ObjectUtils.defaultIfNull(exchangeRateAndQuoteMap.get("quoteType"), "0");
		} else {
			// 币别和汇率都为空，默认表头的币别
			item.put(currencyField, data.get("currency"));
		}
		// Both fields are always written, so later casts to BigDecimal and reads of the quote type
		// find a value.
		item.put(exchangerateField, exchangerate);
		item.put(expquotetypeField, expquotetype);
	}

	/**
	 * Resolves every payee line, converts its amount and checks that the base-currency total
	 * matches the header approved amount. An absent or empty account list is not checked at all.
	 */
	private void handleAccountEntry(Map<String, Object> data) throws KDBizException {
		JSONArray account = (JSONArray) data.get("accountentry");
		//收款分录行总金额
		BigDecimal receiveamount = new BigDecimal(0);
		if (account != null && !account.isEmpty()) {
			for (JSONObject item : account.toArray(new JSONObject[0])) {
				// The header currency is filled in only when detailtype is set; otherwise
				// setExchangerateAndCurrency chooses the currency.
				if ((item.getString("accountcurrency") == null) && (data.get("detailtype") != null)) {
					item.put("accountcurrency", data.get("currency"));
				}
				// 处理收款人信息
				setAccountInfoByPayer(item, item.getString("payertype"), data);
				//计算收款分录总金额
				receiveamount = receiveamount.add(item.getBigDecimal("receiveamount"));
			}
			// Both totals are cut to two decimals before comparing, so 720.004 and 720.001 both
			// become 720.00 and match; compareTo ignores differences in scale.
			BigDecimal receiveamountDecimal = BigDecimal.valueOf(receiveamount.doubleValue()).setScale(2,BigDecimal.ROUND_DOWN);
			BigDecimal approveamount = new BigDecimal(data.get("approveamount").toString()).setScale(2,BigDecimal.ROUND_DOWN);
			if( receiveamountDecimal.compareTo(approveamount)!=0){
				if ((data.get("detailtype") != null) ) {
					throw new KDBizException(ResManager.loadKDString("收款信息分录总金额与申请总金额不等",
							"LoanBillImportDataOp_38", "fi-er-opplugin", new Object[0]));
				} else {
					throw new KDBizException(ResManager.loadKDString("收款信息分录总金额与借款总金额不等",
							"LoanBillImportDataOp_39", "fi-er-opplugin", new Object[0]));
				}
			}
		}
	}

	/**
	 * Only delegates to the default behaviour.
	 */
	@Override
	public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
		IImportPlugin.super.afterImportData(pkIds, importlogs);
	}

	/**
	 * Resolves the payee by payer type: CASORG looks up bos_org by number, PAYER looks up
	 * bos_user, and CUSTOMER or SUPPLIER use the entity named by the payer type text. The first
	 * match must be enabled; its number goes into the matching field and its name replaces
	 * payername. Other payer types skip the lookup, but amounts and masked account numbers are
	 * still set.
	 */
	private void setAccountInfoByPayer(JSONObject entry, String payerType, Map<String, Object> data) {
		PayerTypeEnum payerEnum = PayerTypeEnum.getValue(payerType);
		String payername = entry.getString("payername");
		DynamicObject[] accountBanks = null;
		DynamicObject accountInfo = null;
		if (PayerTypeEnum.CASORG == payerEnum) {
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(BOSORG,
					"id,number, name, enable", new QFilter[] { new QFilter(NUMBER, "=", payername)});
			if (map != null) {
				accountBanks = map.values().toArray(new DynamicObject[0]);
			}
		} else if (PayerTypeEnum.PAYER == payerEnum) {
			QFilter userFilter = new QFilter(NUMBER, "=", payername);
			// 校验人员是否存在
			DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache(BOSUSER,
					"id, number, name, enable", new QFilter[] { userFilter });
			if (applier == null) {
				throw new KDBizException(ResManager.loadKDString("收款人不存在",
						"LoanBillImportDataOp_40", "fi-er-opplugin", new Object[0]));
			}
			accountBanks = new DynamicObject[] { applier };
		}else if(PayerTypeEnum.CUSTOMER == payerEnum || PayerTypeEnum.SUPPLIER == payerEnum) {
			QFilter orgfilter = null;
			JSONObject costcompany = (JSONObject) data.get("costcompany");
			// When the cost-bearing company has an id, the lookup is limited to records that
			// company may use.
			if (costcompany.getLong("id") != null) {
				orgfilter = BaseDataServiceHelper.getBaseDataFilter(payerType, costcompany.getLong("id"));
			}
			Map<Object, DynamicObject> map = null;
			if (orgfilter == null) {
				map = BusinessDataServiceHelper.loadFromCache(payerType,"id, name, enable",
						new QFilter[] { new QFilter(NUMBER, "=", payername)});
			} else {
				map = BusinessDataServiceHelper.loadFromCache(payerType, "id, name, enable",
						new QFilter[] { new QFilter(NUMBER, "=", payername).and(orgfilter) });
			}
			if (map != null) {
				accountBanks = map.values().toArray(new DynamicObject[0]);
				// An empty result gives the specific not-found message; disabled records are then
				// dropped, and if none remain the generic not-exists message below applies.
				if (accountBanks == null || accountBanks.length == 0) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("编码为%s的收款人查找不到或该组织无使用权限，请检查或联系管理员进行设置。",
									"LoanBillImportDataOp_50", "fi-er-opplugin", new Object[0]),payername));
				}
				accountBanks = Arrays.stream(accountBanks).filter(bank -> (bank.getBoolean("enable"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
			}
		}
		if (PayerTypeEnum.CASORG == payerEnum || PayerTypeEnum.PAYER == payerEnum
				|| PayerTypeEnum.SUPPLIER == payerEnum || PayerTypeEnum.CUSTOMER == payerEnum) {
			if ((accountBanks == null) || accountBanks.length == 0) {
				throw new KDBizException(
						ResManager.loadKDString("收款信息不存在", "LoanBillImportDataOp_41", "fi-er-opplugin", new Object[0]));
			}
			// The first match is taken; with several, the order follows the loadFromCache result.
			accountInfo = accountBanks[0];

			// Customers and suppliers were already filtered to enabled records, so this check
			// matters mainly for orgs and users.
			if (checkBaseDataDisenable(accountInfo)) {
				throw new KDBizException(String.format(ResManager.loadKDString("收款人%s已禁用",
						"LoanBillImportDataOp_42", "fi-er-opplugin", new Object[0]), payername));
			}
			if (PayerTypeEnum.CASORG == payerEnum) {
				JSONObject casorg = new JSONObject();
				casorg.put(NUMBER, accountInfo.getString(NUMBER));
				entry.put("casorg", casorg);
			} else if (PayerTypeEnum.SUPPLIER == payerEnum) {
				JSONObject supplier = new JSONObject();
				supplier.put(NUMBER, accountInfo.getString(NUMBER));
				entry.put("supplier", supplier);
			} else if (PayerTypeEnum.CUSTOMER == payerEnum) {
				JSONObject customer = new JSONObject();
				customer.put(NUMBER, accountInfo.getString(NUMBER));
				entry.put("customer", customer);
			} else if (PayerTypeEnum.PAYER == payerEnum) {
				JSONObject payer = new JSONObject();
				// The payer object is keyed by the entry's payeraccount value.
				payer.put(NUMBER, entry.get("payeraccount"));
				entry.put("payer", payer);
			}
			// payername is overwritten with the looked-up name, so the typed number is no longer
			// on the entry.
			entry.put("payername", accountInfo.getString("name"));
		}
		// Runs for every payer type, including ones not matched above.
		calcuReceiveamount(entry, data);
		// 隐藏中部账号
		entry.put("payeraccount02", PublicReimbursePayerAcctUtils.getHideMidPayerAccount(entry.getString("payeraccount")));
		// 隐藏尾部账号
		entry.put("payeraccount01", PublicReimbursePayerAcctUtils.getHideTailPayerAccount(entry.getString("payeraccount")));
	}

	/**
	 * Converts the typed amount to base currency the same way as expense entries: with quote type
	 * "1" 500 at 7.2 and precision 2 gives 69.44, otherwise 3600.00. Unpaid starts at the full
	 * amount and paid, balance and built amounts at zero; for a paid (G) bill unpaid is zero and
	 * the rest take the full amounts.
	 */
	private void calcuReceiveamount(JSONObject entry, Map<String, Object> data) {
		setExchangerateAndCurrency(data, entry, "accountcurrency", "accexchangerate", "accquotetype");
		// A missing or non-numeric amount throws here and ends up as the generic processing error.
		BigDecimal orireceiveamount= new BigDecimal(entry.get("orireceiveamount").toString());
		String accquotetype = entry.getString("accquotetype");
		BigDecimal receiveamount= BigDecimal.ZERO;
		if ("1".equals(accquotetype)) {
			receiveamount = orireceiveamount.divide(entry.getBigDecimal("accexchangerate"), (int) data.get(AMTPRECISION), BigDecimal.ROUND_HALF_UP);
		} else {
			receiveamount = orireceiveamount.multiply(entry.getBigDecimal("accexchangerate"))
					.setScale((int) data.get(AMTPRECISION), BigDecimal.ROUND_HALF_UP);
		}
		// receiveamount is the base-currency value that handleAccountEntry adds up against the
		// approved total.
		entry.put("receiveamount", receiveamount);
		entry.put("oriaccnotpayamount", orireceiveamount);
		entry.put("accnotpayamount", receiveamount);
		entry.put("oriaccbalamount", BigDecimal.ZERO);
		entry.put("accbalamount", BigDecimal.ZERO);
		entry.put("oriaccpayedamount", BigDecimal.ZERO);
		entry.put("accpayedamount", BigDecimal.ZERO);
		entry.put("buildedamount", BigDecimal.ZERO);
		// 已付款的历史导入数据，未付金额为0，已付款和余额取收款金额
		if ("G".equals(data.get("billstatus"))) {
			// Paid bills keep nothing unpaid: original and base amounts move to paid and balance.
			entry.put("oriaccnotpayamount", BigDecimal.ZERO);
			entry.put("accnotpayamount", BigDecimal.ZERO);
			entry.put("oriaccbalamount", orireceiveamount);
			entry.put("accbalamount", receiveamount);
			entry.put("oriaccpayedamount", orireceiveamount);
			entry.put("accpayedamount", receiveamount);
			entry.put("buildedamount", orireceiveamount);
		}
	}

	/**
	 * Returns the system-settings rate map with exchangeRate and quoteType keys, as read by
	 * setExchangerateAndCurrency. The currency must exist and be enabled, or the row is rejected
	 * naming the currency number.
	 */
	private Map<String, Object> getExchangerate(Map<String, Object> data, String entrycurrencyNumber) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
				new QFilter[] {
						new QFilter(NUMBER, "=", entrycurrencyNumber),
						new QFilter("enable", "=", "1") });
		if (dynamicObject == null) {
			String msg = String.format(ResManager.loadKDString("币别%s不存在",
					"LoanBillImportDataOp_43", "fi-er-opplugin", new Object[0]), entrycurrencyNumber);
			throw new KDBizException(msg);
		}
		// The header company's setting picks the rate date: 0 uses today, any other value the
		// application date.
		int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(((JSONObject) data.get("company")).getLong("id"));
		Date curr = null;
		if( 0 == exchangeRateFrom){
			curr = new Date();
		}
		else
		{
			curr = (Date) data.get("bizdate");
		}
		// The lookup takes the header company, cost-bearing company, entry currency id and base
		// currency id, so both company ids must already be resolved.
		return CommonServiceHelper.getExchangeRateFromSysParams(
				((JSONObject) (data.get("company"))).getLong("id"),
				((JSONObject) (data.get("costcompany"))).getLong("id"),
				(Long) dynamicObject.getPkValue(), ((JSONObject) data.get("currency")).getLong("id"),
				curr);
	}

	/**
	 * Returns true only when a record with this number exists and its enable value is not "1"; an
	 * empty number or a missing record gives false.
	 */
	private boolean checkDisenable(String entity, String number) {
		if (StringUtils.isEmpty(number)) {
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entity,
				"enable", new QFilter[] { new QFilter(NUMBER, "=", number) });
		if (dynamicObject == null || "1".equals(dynamicObject.getString("enable"))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A null record is not disabled; any enable value other than "1" counts as disabled.
	 */
	private boolean checkBaseDataDisenable(DynamicObject dynamicObject) {
		if (dynamicObject == null) {
			return false;
		}
		if ("1".equals(dynamicObject.getString("enable"))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Loads the user with phone and all department rows, including position and part-time flag,
	 * which handleHeadField reads.
	 */
	private static DynamicObject getUser(Long userId) {
		QFilter qFilter = new QFilter("id", "=", userId);
		QFilter[] qFilters = {qFilter};
		String selectFields = "id,name,number,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.dpt.id,entryentity.dpt.number,entryentity.ispartjob";
		return BusinessDataServiceHelper.loadSingleFromCache(BOSUSER, selectFields, qFilters);
	}

	/**
	 * Returns true when the text is invalid; null returns false. The pattern checks only the digit
	 * shape, not whether month and day are in range.
	 */
	private boolean checkBizdate(String dateStr){

		if (dateStr != null){
			Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}"); // YYYY-MM-dd格式的正则表达式
			Matcher matcher = pattern.matcher(dateStr);
			return !matcher.matches();
		} else{
			return false;
		}
	}
}
