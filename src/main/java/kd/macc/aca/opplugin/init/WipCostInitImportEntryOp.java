/*
 * Checks each row of a batch import of work-in-process cost initialization data before it is
 * saved, removing any failing row from the batch and adding it to the logger's failed count.
 * beforeSave loads the subelement-to-element relation once per batch and then calls validateData
 * for each row. validateData runs the checks in a fixed order: checkOrg stores the accounting
 * organization in a field, checkOrgCostAccount and checkOrgCostCenter store the account and
 * center, and the later checks read those fields. The checks also write derived values into the
 * row JSON, such as currency, base unit, auxiliary property, product and parent element. The
 * per-row fields are reset by clearCache, while costObjectList keeps growing across rows so that
 * duplicates within the same import are caught.
 */
package kd.macc.aca.opplugin.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品成本分录引入插件
 */
public class WipCostInitImportEntryOp extends BatchImportPlugin {

    /**
     * Receives the stack trace when validateData catches an exception, while the import logger
     * gets only the user-facing message.
     */
    private Log log = LogFactory.getLog(WipCostInitImportEntryOp.class);
    /**
     * Subelement type codes compared with cad_subelement.type in checkEntryMatProp; a match sets
     * the local flag existsMatProp there.
     */
    private static final String MATTYPE = "001";
    private static final String MATCOST = "002";

    // 全局变量
    private static final String IMPORT_PROP = "importprop";
    /**
     * Set by checkOrg for the current row; checkManuOrg, checkOrgCostAccount, checkOrgCostCenter
     * and checkUnique dereference it, so they only run after checkOrg has succeeded.
     */
    private DynamicObject org;
    /**
     * Each of these three is assigned only after its lookup succeeds and stays null otherwise;
     * checkOrgCostObject tests costAccount and costCenter for null before comparing against them.
     */
    private DynamicObject costAccount;
    private DynamicObject costCenter;
    private DynamicObject costObject;
    /**
     * Holds "accountId@costObjectId" keys for rows that passed checkUnique, for example "100@200"
     * for account 100 and cost object 200. clearCache does not empty it, so a later row in the
     * same import with the same pair is rejected in checkOrgCostObject.
     */
    private List<String> costObjectList = Lists.newArrayList();
    private static final String NUMBER = "number";

    /**
     * Resets the per-row lookups so a row cannot compare against values left by the previous row;
     * beforeSave calls it after every row that has an org, whether the row passed or failed.
     */
    private void clearCache(){
        this.org = null;
        this.costCenter = null;
        this.costObject = null;
        this.costAccount = null;
    }

    /**
     * Only delegates to the framework's own setting.
     */
    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    /**
     * Batch size reported to the import framework for this plugin.
     */
    protected int getBatchImportSize() {
        return 5000;
    }

    /**
     * Default import mode reported to the framework.
     */
    public String getDefaultImportType() {
        return "new";
    }

    /**
     * Returns the UI keys the framework locks during import; here the single panel key
     * flexpanelap6.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("flexpanelap6");
        return lockKeys;
    }

    /**
     * 校验数据正确性
     */
    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        // Lets the base class run its own handling before the rows are checked.
        super.beforeSave(billDatas,logger);
        // Maps subelement id to parent element id from every cad_elementdetail row; if a
        // subelement appears more than once, the last row read wins.
        Map<Long, Long> subelementMap = new HashMap<>(10);
        DataSet dySubElementDs = QueryServiceHelper.queryDataSet(
                "elementRelation", "cad_elementdetail", "element,subelement", null, null);
        for (Row row : dySubElementDs) {
            subelementMap.put(row.getLong("subelement"), row.getLong("element"));
        }
        // Closes the DataSet once the map is built, before any row is checked.
        dySubElementDs.close();

        // 循环校验所有数据
        Iterator<ImportBillData>  iterator = billDatas.iterator();
        // Uses an explicit iterator so failing rows can be removed from billDatas during the loop;
        // removed rows are not saved.
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            // A row without an org value is reported as a template error and is not checked any
            // further.
            if (billData.getData().get("org") != null) {
                if (!validateData(billData, logger, subelementMap)){
                    iterator.remove();
                    logger.setFailed(logger.getFailed()+1);
                }
                clearCache();
            }else {
                logger.log(-1, ResManager.loadKDString("引入模板错误","WipCostInitImportEntryOp_0","macc-aca-opplugin"));
                iterator.remove();
                logger.setFailed(logger.getFailed()+1);
            }
        }
    }

    /**
     * 校验数据
     */
    private boolean validateData(ImportBillData billData, ImportLogger logger, Map<Long, Long> subelementMap) {
        // The checks accumulate into checkFlag instead of returning early, so one pass logs every
        // problem in a row. The exception is a failed checkOrg, which stops at once because the
        // later checks dereference the org field.
        boolean checkFlag = true;
        // 分录起始行号
        int index = billData.getStartIndex();
        JSONObject rowData = billData.getData();
        // Marks the row as coming from import, whether or not it passes.
        rowData.put("source", "import");
        try {
            // 若核算组织校验不通过，则中断所有校验
            if (!checkOrg(index, rowData, logger))
                return false;
            if (!checkManuOrg(index, rowData, logger))
                checkFlag = false;
            if (!checkOrgCostAccount(index, rowData, logger))
                checkFlag = false;
            if (!checkOrgCostCenter(index, rowData, logger))
                checkFlag = false;
            if (!checkOrgCostObject(index, rowData, logger))
                checkFlag = false;
            if (!checkInitQty(index, rowData, logger))
                checkFlag = false;
            if (!checkQtyAmt(index, rowData, logger))
                checkFlag = false;
            if (!checkEntryMatProp(index, rowData, logger, subelementMap))
                checkFlag = false;
            // Runs only when every earlier check passed, because checkUnique dereferences
            // costAccount, costCenter, costObject and the manuorg map, which may be missing
            // otherwise. A pass also records the row's key in costObjectList.
            if (checkFlag && !checkUnique(index, rowData, logger))
                checkFlag = false;
        }catch (Exception e){
            logger.log(index, ResManager.loadKDString("引入失败。数据解析异常。","WipCostInitImportEntryOp_1","macc-aca-opplugin"));
            log.error("引入失败。数据解析异常", e);
            checkFlag = false;
        }
        return checkFlag;
    }

    /**
     * 检查 本年累计投入、完工的数量与金额
     * 需同时录入或不录
     */
    private boolean checkQtyAmt(int index, JSONObject rowData, ImportLogger logger) {
        // Header quantities are compared with amounts found in any entry line. For example,
        // yearinputqty 10 with no entry having yearinputamt fails, and so does an amount in one
        // entry with no quantity. What counts as entered is decided by CadEmptyUtils.isEmpty.
        BigDecimal yearInputQty = rowData.getBigDecimal("yearinputqty");
        BigDecimal yearFinishQty = rowData.getBigDecimal("yearfinishqty");
        // 数量是否录入
        boolean inputQty = !CadEmptyUtils.isEmpty(yearInputQty);
        boolean finishQty = !CadEmptyUtils.isEmpty(yearFinishQty);
        // 分录金额是否录入
        boolean entryInputAmt = false;
        boolean entryFinishAmt = false;

        JSONArray entryEntity = rowData.getJSONArray("entryentity");
        // A missing entryentity array leaves both amount flags false, so the row passes only if
        // both header quantities are also empty.
        for (int i = 0; entryEntity != null && i < entryEntity.size(); i++) {
            JSONObject jsonObject = entryEntity.getJSONObject(i);
            if (jsonObject != null){
                if (!CadEmptyUtils.isEmpty(jsonObject.getBigDecimal("yearinputamt")))
                    entryInputAmt = true;
                if (!CadEmptyUtils.isEmpty(jsonObject.getBigDecimal("yearfinishamt")))
                    entryFinishAmt = true;
            }
        }
        if (inputQty != entryInputAmt){
            logger.log(index, ResManager
                    .loadKDString("引入失败。本年累计投入数量、金额需同时录入或不录。",
                            "WipCostInitImportEntryOp_2",
                            "macc-aca-opplugin"));
            return false;
        }
        if (finishQty != entryFinishAmt){
            logger.log(index, ResManager
                    .loadKDString("引入失败。本年累计完工数量、金额需同时录入或不录。",
                            "WipCostInitImportEntryOp_3",
                            "macc-aca-opplugin"));
            return false;
        }
        return true;
    }

    /**
     * 校验核算组织对应的生产组织
     * @param index 分录行
     * @param rowData 全部数据
     * @param logger 日志导入
     * @return 校验成功 true，否则 false
     */
    private boolean checkManuOrg(int index, JSONObject rowData, ImportLogger logger) {
        // Reads the org field, so it relies on checkOrg having succeeded. When the org uses
        // multiple factories, a production organization must be present; otherwise the row passes
        // regardless of manuorg.
        long orgId = org.getLong("id");
        // 核算组织开启多工厂时，必须录入生产组织
        if (OrgHelper.isOrgEnableMultiFactory(orgId)){
            if (rowData.get("manuorg") == null){
                logger.log(index, String
                        .format(ResManager.loadKDString("核算组织“%s”开启多工厂，请录入生产组织。",
                                "WipCostInitImportEntryOp_49",
                                "macc-aca-opplugin")
                                , org.getString(NUMBER)));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验核算组织、生产组织、成本账簿、成本中心、成本核算对象
     * 不能重复
     */
    private boolean checkUnique(int index, JSONObject rowData, ImportLogger logger) {
        // Builds the key of an existing aca_wipcostinit record. manuorg is added only for
        // multi-factory orgs, so for other orgs two rows that differ only in manuorg are treated
        // as the same combination.
        long orgId = org.getLong("id");
        QFilter qFilter = new QFilter("org", "=", orgId);
        if (OrgHelper.isOrgEnableMultiFactory(orgId)){
            Map<String, Object> manuOrgMap = (Map<String, Object>) rowData.get("manuorg");
            // The cast and get are safe to reach here because checkManuOrg already required
            // manuorg for multi-factory orgs and this method only runs when that check passed.
            String manuOrgNum = manuOrgMap.get(NUMBER).toString();
            qFilter.and("manuorg.number", "=", manuOrgNum);
        }
        qFilter.and("costaccount", "=", costAccount.getLong("id"));
        qFilter.and("costcenter", "=", costCenter.getLong("id"));
        qFilter.and("costobject", "=", costObject.getLong("id"));

        // Looks only at records already stored; rows earlier in the same import are caught through
        // costObjectList instead.
        boolean exists = QueryServiceHelper.exists("aca_wipcostinit", new QFilter[]{qFilter});
        if (exists){
            logger.log(index, ResManager
                    .loadKDString(
                            "系统中已存在相同的“核算组织+生产组织+成本账簿+成本中心+成本核算”对象组合。",
                            "WipCostInitImportEntryOp_5",
                            "macc-aca-opplugin"));
            return false;
        }
        // Records the account and cost object pair after the row passes, so a later row in the
        // same import with the same pair fails in checkOrgCostObject.
        costObjectList.add(costAccount.getLong("id") + "@" + costObject.getLong("id"));
        return true;
    }

    /**
     * 校验期初产品数量
     * 1.不能为空
     * 2.不能为0
     * @param index 分录行
     * @param rowData 全部数据
     * @param logger 日志导入
     * @return 校验成功 true，否则 false
     */
    private boolean checkInitQty(int index, JSONObject rowData, ImportLogger logger) {
        BigDecimal initQty = rowData.getBigDecimal("initqty");
        // Null and zero fail, for example 0 or 0.00 since compareTo ignores scale; negative
        // quantities pass.
        if (initQty == null || initQty.compareTo(BigDecimal.ZERO) == 0){
            logger.log(index, ResManager
                    .loadKDString("期初在产品数量不能为空或0。",
                            "WipCostInitImportEntryOp_6",
                            "macc-aca-opplugin"));
            return false;
        }
        return true;
    }

    /**
     * 校验成本分录 非空
     * 每行的物料子要素在系统中是否有录入，若无，中断校验
     * 1.物料子要素不能重复
     * 2.每个物料子要素一定要有金额
     * @param index 分录行
     * @param rowData 全部数据
     * @param logger 日志导入
     * @return 校验成功 true，否则 false
     */
    private boolean checkEntryMatProp(
            int index, JSONObject rowData, ImportLogger logger, Map<Long, Long> subelementMap) {
        // Returns on the first bad entry line, so later lines are neither checked nor given
        // element_id or importtype.
        JSONArray entryEntity = rowData.getJSONArray("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            logger.log(index,
                    ResManager.loadKDString("请输入“成本信息”。",
                            "WipCostInitImportEntryOp_7",
                            "macc-aca-opplugin"));
            return false;
        }
        // 查询物料子要素
        List<String> existsSubElement = new ArrayList<>(10);
        boolean existsMatProp = false;
        for (int i = 0; i < entryEntity.size(); i++) {
            JSONObject jsonObject = entryEntity.getJSONObject(i);
            // The subelement is given by number and resolved against cad_subelement, loading only
            // id and type.
            Map<String, Object> subElementMap = (Map<String, Object>) jsonObject.get("subelement");
            String subElementNum = (String) subElementMap.get(NUMBER);
            QFilter subElementNumFilter = new QFilter(NUMBER, "=", subElementNum);
            DynamicObject subElement = BusinessDataServiceHelper.loadSingleFromCache(
                    "cad_subelement", "id,type", new QFilter[]{subElementNumFilter});
            if (subElement == null){
                logger.log(index, String
                        .format(ResManager.loadKDString("物料子要素“%s”未找到对应的物料子要素。",
                                "WipCostInitImportEntryOp_50",
                                "macc-aca-opplugin"), subElementNum));
                return false;
            }

            String type = subElement.getString("type");
            if (!StringUtils.isEmpty(type)){
                if (MATTYPE.equals(type) || MATCOST.equals(type)){
                    existsMatProp = true;
                }
            }
            // Duplicates are detected by subelement number within this row only; the same
            // subelement in different rows is allowed.
            if (existsSubElement.contains(subElementNum)){
                logger.log(index, String
                        .format(ResManager.loadKDString("存在重复的物料子要素“%s”。",
                                "WipCostInitImportEntryOp_51",
                                "macc-aca-opplugin"), subElementNum));
                return false;
            }
            existsSubElement.add(subElementNum);

            // 手工设置上级要素
            long subElementId = subElement.getLong("id");
            // Fills in the parent element from the map built in beforeSave; a subelement with no
            // relation is left without element_id.
            if (subelementMap.containsKey(subElementId))
                jsonObject.put("element_id", subelementMap.get(subElementId));

            // 校验子要素，必须有金额
            BigDecimal amount = jsonObject.getBigDecimal("amount");
            // An amount of zero or null fails; a negative amount passes.
            if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0){
                logger.log(index, String
                        .format(ResManager.loadKDString("物料子要素“%s”未维护金额。",
                                "WipCostInitImportEntryOp_52",
                                "macc-aca-opplugin"), subElementNum));
                return false;
            }
            // Tags each entry line that passed every check of this loop.
            jsonObject.put("importtype", "entry");
        }

        return true;
    }

    /**
     * 校验数据源的成本核算对象，若有则正确
     * @param rowData 全部数据
     * @param logger 日志导入
     * @return 校验成功 true，否则 false
     */
    private boolean checkOrgCostObject(int index, JSONObject rowData, ImportLogger logger) {
        // The cost object is given by billno, not number, and is loaded with all of its fields.
        if (rowData.get("costobject") == null){
            logger.log(index, ResManager
                    .loadKDString("请输入“成本核算对象编码”。",
                            "WipCostInitImportEntryOp_11",
                            "macc-aca-opplugin"));
            return false;
        }
        Map<String, Object> costObjectMap = (Map<String, Object>) rowData.get("costobject");
        // Resolves the cost object by its billno through a cached single-object lookup.
        String costObjectNum = costObjectMap.get("billno").toString();
        DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache(
                "cad_costobject",
                new QFilter[]{
                        new QFilter("billno", "=", costObjectNum)
                });

        if (costObject == null) {
            logger.log(index, String
                    .format(ResManager.loadKDString("成本核算对象“%s”未找到对应数据。",
                            "WipCostInitImportEntryOp_53",
                            "macc-aca-opplugin"), costObjectNum));
            return false;
        }
        // Rejects a pair already accepted earlier in this import; this is skipped when the account
        // lookup failed and costAccount is null.
        if (costAccount != null && costObjectList.contains(costAccount.getLong("id") + "@" + costObject.getLong("id"))){
            logger.log(index, String
                    .format(ResManager.loadKDString("成本核算对象“%s”已存在。",
                            "WipCostInitImportEntryOp_54",
                            "macc-aca-opplugin"), costObjectNum));
            return false;
        }

        // Stored before the relation checks, so it stays set even if they fail; clearCache resets
        // it after the row.
        this.costObject = costObject;

        // 校验引入行中的成本核算对象、[核算组织]和[成本中心]其一存在时的对应关系
        if (org != null){
            // Compares ids with != on primitive longs, so the comparison is by value; the cost
            // object's org and costcenter references are expected to be present.
            if (costObject.getDynamicObject("org").getLong("id") != org.getLong("id")) {
                logger.log(index, String.format(
                        ResManager.loadKDString("成本核算对象编码【%1$s】与核算组织编号【%2$s】不存在关联关系",
                                "WipCostInitImportEntryOp_59",
                                "macc-aca-opplugin"),
                        costObjectNum, org.getString(NUMBER)));
                return false;
            }
        }
        if (costCenter != null){
            if (costObject.getDynamicObject("costcenter").getLong("id") != costCenter.getLong("id")) {
                logger.log(index, String.format(
                        ResManager.loadKDString("成本核算对象编码【%1$s】与成本中心编号【%2$s】不存在关联关系",
                                "WipCostInitImportEntryOp_60",
                                "macc-aca-opplugin"),
                        costObjectNum, costCenter.getString(NUMBER)));
                return false;
            }
        }
        DynamicObject material = costObject.getDynamicObject("material");

        // Base unit is looked up for the cost object's material and written only when the helper
        // returns a non-empty map; the map is keyed by material id.
        Map<Long, Long> matBaseUnit = MatHelper.getMatBaseUnit(
                Collections.singleton((Long)material.getPkValue()));
        if (matBaseUnit != null && matBaseUnit.size() > 0){
            rowData.put(
                    "baseunit_id",
                    matBaseUnit.get(material.getLong("id")));
        }

        // 辅助属性
        rowData.put(
                "auxpty_id",
                costObject.getLong("auxpty.id"));
        // 产品
        rowData.put(
                "assignedproduct_id",
                material.getLong("id"));

        return true;
    }

    /**
     * 校验表数据-成本中心核算组织
     * 非空，是否为简单生产，是否存在核算组织
     * @param rowData 全部数据
     * @param logger 日志导入
     * @return 校验成功 true，否则 false
     */
    private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        // The center is resolved by number; it must have the duty
        // DutyIdConstants.BASIC_PRODUCT_ID, reported as "simple production", and its accounting
        // org must be the row's org.
        if (rowData.get("costcenter") == null){
            logger.log(index, ResManager
                    .loadKDString("请输入“成本中心编码”。",
                            "WipCostInitImportEntryOp_12",
                            "macc-aca-opplugin"));
            return false;
        }

        // 根据编码查询成本中心
        Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get(NUMBER).toString();
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_costcenter",
                new QFilter[]{new QFilter(NUMBER, "=", costCenterNumber)});

        if (costCenter == null){
            logger.log(index, String.format(
                    ResManager.loadKDString("成本中心“%s”未找到对应数据。",
                            "WipCostInitImportEntryOp_57",
                            "macc-aca-opplugin"), costCenterNumber));
            return false;
        }
        // Stored before the duty and org checks, so checkOrgCostObject still compares against it
        // even when this check fails.
        this.costCenter = costCenter;
        // 是否为简单生产
        long orgDuty = costCenter.getLong("orgduty.id");
        if (orgDuty == DutyIdConstants.BASIC_PRODUCT_ID) {
            // 成本中心的核算组织
            DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
            // A center with no accounting org fails. The message reads org's number, which is set
            // because validateData only gets here after checkOrg passed.
            if (accountOrg != null) {
                // 引入数据的核算组织是否有
                if (org != null){
                    // 如果成本中心的核算组织与引入数据的核算组织不一致
                    if (accountOrg.getLong("id") != org.getLong("id")){
                        logger.log(index, String.format(
                                ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
                                        "WipCostInitImportEntryOp_58",
                                        "macc-aca-opplugin"),
                                costCenterNumber, org.getString(NUMBER)));
                        return false;
                    }
                }
            }else {
                logger.log(index, String.format(
                        ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
                                "WipCostInitImportEntryOp_58",
                                "macc-aca-opplugin"),
                        costCenterNumber, org.getString(NUMBER)));
                return false;
            }
        }else {
            logger.log(index, ResManager
                    .loadKDString("成本中心类型不为“简单生产”。",
                            "WipCostInitImportEntryOp_14",
                            "macc-aca-opplugin"));
            return false;
        }
        return true;
    }

    /**
     * 校验表数据-成本账簿。
     * 非空，是否存在核算组织+成本账簿
     * @param rowData 全部数据
     * @param logger 日志导入
     * @return 校验成功 true，否则 false
     */
    private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
        // The account is resolved by number, then must appear exactly once in the collection that
        // AcaCostAccountHelper.getUnInitCostAccountCollection returns for the org id.
        if (rowData.get("costaccount") == null){
            logger.log(index, ResManager
                    .loadKDString("请输入“成本账簿编码”。",
                            "WipCostInitImportEntryOp_15",
                            "macc-aca-opplugin"));
            return false;
        }

        Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get(NUMBER).toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(
                "cal_bd_costaccount", "id,calpolicy.currency",
                new QFilter[]{new QFilter(NUMBER, "=", costAccountNumber)});

        if (costAccount == null){
            logger.log(index, String.format(
                    ResManager.loadKDString("成本账簿“%s”下未找到对应数据。",
                            "WipCostInitImportEntryOp_44",
                            "macc-aca-opplugin"), costAccountNumber));
            return false;
        }
        // Stored before the org membership check, so checkOrgCostObject can still use it for the
        // duplicate test even when membership fails.
        this.costAccount = costAccount;

        Long costAccountId = costAccount.getLong("id");
        DynamicObjectCollection costAccountCollection = AcaCostAccountHelper
                .getUnInitCostAccountCollection(String.valueOf(org.getLong("id")));
        // An empty or null collection gets its own message naming the org rather than the account.
        if (costAccountCollection == null || costAccountCollection.size() == 0){
            logger.log(index, String
                    .format(ResManager.loadKDString("核算组织“%s”未找到成本账簿。",
                            "WipCostInitImportEntryOp_45",
                            "macc-aca-opplugin"), org.getString(NUMBER)));
            return false;
        }
        // 核算组织下是否存在该成本账簿
        if (costAccountCollection != null){
            Long count = costAccountCollection.stream()
                    .filter(dynamicObject -> costAccountId.equals(dynamicObject.getLong("id"))).count();
            // A count of 0 (not linked) and a count above 1 both fail.
            if (!(count.equals(1L))){
                logger.log(index, String.format(
                        ResManager.loadKDString("核算组织编号:【%1$s】与成本账簿编码:【%2$s】不存在关联关系",
                                "WipCostInitImportEntryOp_61",
                                "macc-aca-opplugin"),
                        org.getString(NUMBER), costAccountNumber));
                return false;
            }
        }
        // 设置币别
        JSONObject currencyJson = new JSONObject();
        currencyJson.put("id", costAccount.getLong("calpolicy.currency.id"));
        rowData.put("currency", currencyJson);
        return true;
    }

    /**
     * 校验核算组织
     * @param rowData 全部数据
     * @param logger 日志导入
     * @return 校验成功 true，否则 false
     */
    private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
        // Resolves the org by number, loading id, number and fisaccounting, then requires it among
        // the account orgs the current user may use for aca_wipcostinit in the aca app.
        if (rowData.get("org") == null){
            logger.log(index, ResManager
                    .loadKDString("请输入“核算组织编码”。",
                            "WipCostInitImportEntryOp_18",
                            "macc-aca-opplugin"));
            return false;
        }

        Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get(NUMBER).toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_org",
                "id,number,fisaccounting",
                new QFilter[]{new QFilter(NUMBER, "=", orgNumber)});

        if (org == null){
            logger.log(index, String.format(
                    ResManager.loadKDString("核算组织“%s”未找到对应数据。",
                            "WipCostInitImportEntryOp_47",
                            "macc-aca-opplugin"), orgNumber));
            return false;
        }
        // Stored before the permission check, so the org field is set even for a row rejected
        // here; validateData stops anyway and beforeSave clears it.
        this.org = org;

        // 是否有核算组织权限
        Long orgId = org.getLong("id");
        // Fetched again for every row, since nothing caches it between calls.
        List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("aca_wipcostinit", "aca");
        // An empty permission list gets a general message rather than one naming the org.
        if (CadEmptyUtils.isEmpty(acctOrgs)){
            logger.log(index, ResManager
                    .loadKDString("当前账户没有核算组织权限。",
                            "WipCostInitImportEntryOp_19",
                            "macc-aca-opplugin"));
            return false;
        }else {
            if (!acctOrgs.contains(orgId)){
                logger.log(index, String.format(
                        ResManager.loadKDString("当前账户没有核算组织“%s”的权限。",
                                "WipCostInitImportEntryOp_48",
                                "macc-aca-opplugin"), orgNumber));
                return false;
            }
        }
        return true;
    }
}
