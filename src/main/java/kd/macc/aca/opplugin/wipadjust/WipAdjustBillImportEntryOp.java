/*
 * Checks and fills in imported WIP adjustment bills before they are saved, one bill at a time.
 * beforeSave sends each bill that names an accounting org through validateData, which runs the
 * org, production org, cost account, cost center, cost object and cost sub-element checks in a
 * fixed order. The first check stores the loaded org and the cost center check stores the loaded
 * cost center in fields, and later checks read them. clearCache resets those fields after each
 * bill so one bill's lookups never leak into the next. Passing checks also write derived ids,
 * currency, period and dates back into the bill's JSON row.
 */
package kd.macc.aca.opplugin.wipadjust;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class WipAdjustBillImportEntryOp extends BatchImportPlugin {
    private Log log = LogFactory.getLog(WipAdjustBillImportEntryOp.class);
    // 核算组织
    private DynamicObject org;
    // 成本中心
    private DynamicObject costCenter;
    private Set<DynamicObject> costObjectSet = new HashSet<>();
    private static final String NUMBER = "number";
    private static final String SYSTEM_SUB_OPPLUGIN = "macc-aca-opplugin";

    /**
     * Must run after each bill in beforeSave, otherwise a bill whose org or cost center lookup
     * fails would be compared against the previous bill's values.
     */
    private void clearCache() {
        org = null;
        costCenter = null;
        costObjectSet.clear();
    }

    // 是否强制分批引入
    @Override
    protected boolean isForceBatch() {
        // Keeps the platform's own batching choice; only the batch size is set here.
        return super.isForceBatch();
    }

    // 设置单批引入数据量
    protected int getBatchImportSize() {
        // Each import batch handed to beforeSave holds at most 5000 bills.
        return 5000;
    }

    public String getDefaultImportType() {
        // Imports default to creating new bills rather than updating existing ones.
        return "new";
    }

    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>();
        // Only this one panel is locked in the import dialog.
        lockKeys.add("flexpanelap6");
        return lockKeys;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        super.beforeSave(billDatas, logger);
        Iterator<ImportBillData> iterator = billDatas.iterator();
        // The iterator's remove is used so rejected bills can be dropped from the list while
        // walking it; what is left in billDatas is what gets saved.
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            // A row with no org value is taken as a wrong template rather than a data error, so it
            // is logged at index -1 instead of the bill's row.
            if (billData.getData().get("org") != null) {
                if (!validateData(billData, logger)) {
                    iterator.remove();
                    // The failed count is raised by exactly one per rejected bill, however many
                    // messages its checks logged.
                    logger.setFailed(logger.getFailed() + 1);
                }
                // 一条数据处理完成后移除引用值
                clearCache();
            } else {
                logger.log(-1, ResManager.loadKDString("引入模板错误", "WipAdjustBillImportEntryOp_0", SYSTEM_SUB_OPPLUGIN, new Object[0]));
                iterator.remove();
                logger.setFailed(logger.getFailed() + 1);
            }
        }
    }

    /**
     * 数据校验
     */
    private boolean validateData(ImportBillData billData, ImportLogger logger) {
        // After the org check, every check runs even when an earlier one failed, so one pass logs
        // all problems of a bill; the result is false if any check failed.
        boolean checkFlag = true;
        int index = billData.getStartIndex();
        JSONObject rowData = billData.getData();
        // Marks the row as coming from an import before any check runs.
        rowData.put("source", "import");
        try {

            // 核算组织
            if (!checkOrg(index, rowData, logger)) {
                return false;
            }
            // 生产组织
            if (!checkManuOrg(index, rowData, logger)) {
                checkFlag = false;
            }
            // 成本账簿
            if (!checkOrgCostAccount(index, rowData, logger)) {
                checkFlag = false;
            }
            // 成本中心
            if (!checkOrgCostCenter(index, rowData, logger)) {
                checkFlag = false;
            }
            // 成本核算对象
            if (!checkOrgCostObject(index, rowData, logger)) {
                checkFlag = false;
            }
            // 成本子要素
            if (!checkEntryMatProp(index, rowData, logger)) {
                checkFlag = false;
            }

        } catch (Exception e) {
            logger.log(index, ResManager.loadKDString("引入失败。数据解析异常。", "WipAdjustBillImportEntryOp_1", SYSTEM_SUB_OPPLUGIN, new Object[0]));
            log.error("引入失败。数据解析异常", e);
            checkFlag = false;
        }
        return checkFlag;
    }

    private boolean checkEntryMatProp(int index, JSONObject rowData, ImportLogger logger) {
        JSONArray entryEntity = rowData.getJSONArray("entryentity");
        // A bill with no cost lines is rejected outright.
        if (entryEntity== null || entryEntity.size()==0) {
            // 成本分录为非空
            logger.log(index, ResManager.loadKDString("请输入“成本信息”。", "WipAdjustBillImportEntryOp_2", SYSTEM_SUB_OPPLUGIN, new Object[0]));
            return false;
        }
        List<String> existsSubElement = new ArrayList<>(16);
        // Stops at the first bad line, so only one line error is logged per bill.
        for (int i = 0; i < entryEntity.size(); i++) {
            JSONObject jsonObject = entryEntity.getJSONObject(i);
            Map<String, Object> subElementMap = (Map<String, Object>) jsonObject.get("subelement");
            String subElementNum = (String) subElementMap.get(NUMBER);
            QFilter subElementNumFilter = new QFilter(NUMBER, "=", subElementNum);
            DynamicObject subElement = BusinessDataServiceHelper.loadSingleFromCache("cad_subelement", "id,type", new QFilter[]{subElementNumFilter});
            if (subElement == null) {
                logger.log(index, String.format(ResManager.loadKDString("根据成本子要素编码【%s】未找到对应的成本子要素", "WipAdjustBillImportEntryOp_54", SYSTEM_SUB_OPPLUGIN, new Object[0]), subElementNum));
                return false;
            }
            // The existence lookup comes first, so an unknown number is reported as not found even
            // when it is also repeated; for lines with sub-elements A, B, A the third line fails
            // as a duplicate.
            if (existsSubElement.contains(subElementNum)) {
                logger.log(index,String.format(ResManager.loadKDString("存在重复的成本子要素编码【%s】", "WipAdjustBillImportEntryOp_55", SYSTEM_SUB_OPPLUGIN, new Object[0]),subElementNum));
                return false;
            }
            existsSubElement.add(subElementNum);
            long subElementId = subElement.getLong("id");
            QFilter qfSubElement = new QFilter("subelement","=",subElementId);
            //通过成本子要素获取对应的成本要素
            DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
            if (dySubElement == null) {
                logger.log(index, String.format(ResManager.loadKDString("根据成本子要素编码【%s】未找到对应的成本要素", "WipAdjustBillImportEntryOp_59", SYSTEM_SUB_OPPLUGIN, new Object[0]), subElementNum));
                return false;
            }
            // Writes the found cost element id into the same JSON line, so the saved line carries
            // both sub-element and element.
            entryEntity.getJSONObject(i).put("element_id",dySubElement.getLong("element"));
        }
        return true;
    }

    /**
     * 成本核算对象
     */
    private boolean checkOrgCostObject(int index, JSONObject rowData, ImportLogger logger) {
        if (rowData.get("costobject") == null) {
            logger.log(index, ResManager.loadKDString("请输入“成本核算对象编码”。", "WipAdjustBillImportEntryOp_6", SYSTEM_SUB_OPPLUGIN, new Object[0]));
            return false;
        }
        //获取成本核算对象编码
        Map<String, Object> costObjectMap = (Map<String, Object>) rowData.get("costobject");
        // Cost objects are matched on their bill number, not on a number field.
        String costObjectNum = costObjectMap.get("billno").toString();
        DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache("cad_costobject", new QFilter[]{new QFilter("billno", "=", costObjectNum)});
        if (costObject == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本核算对象“%s”未找到对应数据。", "WipAdjustBillImportEntryOp_41", SYSTEM_SUB_OPPLUGIN, new Object[0]), costObjectNum));
            return false;
        }
        if (costObjectSet.contains(costObject)) {
            logger.log(index, String.format(ResManager.loadKDString("成本核算对象“%s”已存在。", "WipAdjustBillImportEntryOp_42", SYSTEM_SUB_OPPLUGIN, new Object[0]), costObjectNum));
            return false;
        }
        // 核算组织
        if (org != null && costObject.getDynamicObject("org").getLong("id") != org.getLong("id")) {
            logger.log(index, String.format(ResManager.loadKDString("成本核算对象编码【%1$s】与核算组织编号【%2$s】不存在关联关系", "WipAdjustBillImportEntryOp_56", SYSTEM_SUB_OPPLUGIN, new Object[0]), costObjectNum, org.getString(NUMBER)));
            return false;
        }
        // 成本中心
        if (costCenter != null && costObject.getDynamicObject("costcenter").getLong("id") != costCenter.getLong("id")) {
            logger.log(index, String.format(ResManager.loadKDString("成本核算对象编码【%1$s】与成本中心编号【%2$s】不存在关联关系", "WipAdjustBillImportEntryOp_57", SYSTEM_SUB_OPPLUGIN, new Object[0]), costObjectNum, costCenter.getString(NUMBER)));
            return false;
        }
        // 产品类型
        if(!"C".equals(costObject.getString("producttype"))){
            logger.log(index,String.format(ResManager.loadKDString("成本核算对象编号【%1$s】产品类型为联副产品时，不支持引入", "WipAdjustBillImportEntryOp_53", SYSTEM_SUB_OPPLUGIN, new Object[0]), costObjectNum));
            return false;
        }
        DynamicObject material = costObject.getDynamicObject("material");
        // Base units are looked up by the material's primary key and read back by its id; if the
        // map is null or empty, no unit is filled and the check still passes.
        Map<Long,Long> matBaseUnit = MatHelper.getMatBaseUnit(Collections.singleton((Long)material.getPkValue()));
        // 填充物料单位
        if(matBaseUnit != null && matBaseUnit.size()>0){
            rowData.put("unit_id", matBaseUnit.get(material.getLong("id")));
        }
        // The auxiliary property and material come from the cost object, so these row values are
        // derived here rather than read from the import file.
        rowData.put("matauxpty_id", costObject.getLong("auxpty.id"));
        rowData.put("material_id", material.getLong("id"));
        return true;
    }

    /**
     * 成本中心
     */
    private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        if (rowData.get("costcenter") == null) {
            logger.log(index, ResManager.loadKDString("请输入“成本中心编码”。", "WipAdjustBillImportEntryOp_8", SYSTEM_SUB_OPPLUGIN, new Object[0]));
            return false;
        }
        //获取成本中心编码
        Map<String,Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get(NUMBER).toString();
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",new QFilter[]{new QFilter(NUMBER,"=",costCenterNumber)});
        if(costCenter==null){
            logger.log(index,String.format(ResManager.loadKDString("成本中心“%s”未找到对应数据。", "WipAdjustBillImportEntryOp_45", SYSTEM_SUB_OPPLUGIN, new Object[0]),costCenterNumber));
            return false;
        }
        // Stored before the duty and org checks, so the cost object check may compare against a
        // cost center that itself failed these checks.
        this.costCenter=costCenter;
        //获取成本中心组织职能
        long orgDuty = costCenter.getLong("orgduty.id");
        // The cost center's org duty must equal the basic production duty id; any other duty fails
        // the bill.
        if(orgDuty!= DutyIdConstants.BASIC_PRODUCT_ID){
            logger.log(index,ResManager.loadKDString("成本中心类型不为“简单生产”。", "WipAdjustBillImportEntryOp_10", SYSTEM_SUB_OPPLUGIN, new Object[0]));
            return false;
        }
        //成本中心所属核算组织
        DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
        // An empty owning org is logged with the same relation message as an org mismatch; org is
        // set here because checkOrg passed before this check ran.
        if(accountOrg==null){
            logger.log(index,String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。", "WipAdjustBillImportEntryOp_46", SYSTEM_SUB_OPPLUGIN, new Object[0]),costCenterNumber,org.getString(NUMBER)));
            return false;
        }
        if(org != null && accountOrg.getLong("id") != org.getLong("id")){
            logger.log(index,String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。", "WipAdjustBillImportEntryOp_46", SYSTEM_SUB_OPPLUGIN, new Object[0]),costCenterNumber,org.getString(NUMBER)));
            return false;
        }
        return true;
    }

    /**
     * 成本账簿
     */
    private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
        if(rowData.get("costaccount")== null){
            logger.log(index,ResManager.loadKDString("请输入“成本账簿编码”。", "WipAdjustBillImportEntryOp_11", SYSTEM_SUB_OPPLUGIN, new Object[0]));
            return false;
        }
        //获取成本账簿编码
        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get(NUMBER).toString();
        // Only the id and the calculation policy currency are loaded, which is all that is used
        // below.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount","id,calpolicy.currency",new QFilter[]{new QFilter(NUMBER,"=",costAccountNumber)});
        if(costAccount==null){
            logger.log(index,String.format(ResManager.loadKDString("成本账簿“%s”下未找到对应数据。", "WipAdjustBillImportEntryOp_47", SYSTEM_SUB_OPPLUGIN, new Object[0]),costAccountNumber));
            return false;
        }
        Long costAccountId = costAccount.getLong("id");
        // 有效的成本账簿集合
        DynamicObjectCollection costAccountCollection = AcaCostAccountHelper.getEndInitCostAccountCollection(org.getLong("id"));
        if(costAccountCollection==null || costAccountCollection.size()==0){
            logger.log(index,String.format(ResManager.loadKDString("核算组织“%s”未找到成本账簿。", "WipAdjustBillImportEntryOp_48", SYSTEM_SUB_OPPLUGIN, new Object[0]),org.getString(NUMBER)));
            return false;
        }
        // Always true at this point, since a null or empty collection already returned above.
        if(costAccountCollection !=null){
            Long count = costAccountCollection.stream().filter(dynamicObject -> costAccountId.equals(dynamicObject.getLong("id"))).count();
            if(!count.equals(1L)){
                logger.log(index,String.format(ResManager.loadKDString("核算组织编号:【%1$s】与成本账簿编码:【%2$s】不存在关联关系", "WipAdjustBillImportEntryOp_58", SYSTEM_SUB_OPPLUGIN, new Object[0]),org.getString(NUMBER),costAccountNumber));
                return false;
            }
        }
        // 填充币种
        JSONObject currencyJson = new JSONObject();
        // The bill's currency is taken from the cost account's calculation policy, not from the
        // file.
        currencyJson.put("id", costAccount.getLong("calpolicy.currency.id"));
        rowData.put("currency", currencyJson);
        // 填充核算期间
        JSONObject periodJson = new JSONObject();
        // The period is the cost account's current period, and the business and book dates both
        // become that period's end date, overwriting any values in the row.
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        periodJson.put("id",curPeriod.getLong("id"));
        rowData.put("period", periodJson);
        // 填充业务日期、入账日期
        Date date = PeriodHelper.getCurrentPeriodenddate(costAccountId);
        rowData.put("bookdate", date);
        rowData.put("bizdate", date);
        return true;
    }

    /**
     * 生产组织
     */
    private boolean checkManuOrg(int index, JSONObject rowData, ImportLogger logger) {
        // A production org is required only when the accounting org has multi-factory enabled;
        // otherwise an empty value is accepted and a given value is not checked.
        long orgId = org.getLong("id");
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            // 未录入生产组织
            if (rowData.get("manuorg") == null) {
                logger.log(index, String.format(ResManager.loadKDString("核算组织“%s”开启多工厂，请录入生产组织。", "WipAdjustBillImportEntryOp_50", SYSTEM_SUB_OPPLUGIN, new Object[0]), org.getString(NUMBER)));
                return false;
            }
        }
        return true;
    }

    /**
     * 核算组织
     */
    private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
        // 未录入核算组织
        if (rowData.get("org") == null) {
            logger.log(index, ResManager.loadKDString("请输入“核算组织编码”。", "WipAdjustBillImportEntryOp_15", SYSTEM_SUB_OPPLUGIN, new Object[0]));
            return false;
        }
        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get(NUMBER).toString();
        // Only the id and the accounting flag are loaded; the lookup is by the org number from the
        // file.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,fisaccounting", new QFilter[]{new QFilter(NUMBER, "=", orgNumber)});
        if (org == null) {
            // 核算组织未找到对应数据
            logger.log(index, String.format(ResManager.loadKDString("核算组织“%s”未找到对应数据。", "WipAdjustBillImportEntryOp_51", SYSTEM_SUB_OPPLUGIN, new Object[0]), orgNumber));
            return false;
        }
        // Stored before the permission checks, so a bill that fails on permission still leaves the
        // org set until clearCache runs.
        this.org = org;
        Long orgId = org.getLong("id");
        // The allowed orgs are those the current user may use for the WIP adjustment bill in the
        // aca app; an empty list and a list without this org give different messages.
        List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("aca_wipadjustbill", "aca");
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            logger.log(index, ResManager.loadKDString("当前账户没有核算组织权限。", "WipAdjustBillImportEntryOp_16", SYSTEM_SUB_OPPLUGIN, new Object[0]));
            return false;
        }
        if (!acctOrgs.contains(orgId)) {
            logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织“%s”的权限。", "WipAdjustBillImportEntryOp_52", SYSTEM_SUB_OPPLUGIN, new Object[0]), orgNumber));
            return false;
        }
        return true;
    }

}
