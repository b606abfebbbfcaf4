/*
 * Checks a spreadsheet import of work-in-process cost check rows before the rows are saved, and
 * sets the import screen's defaults. beforeSave works in two passes. The first pass requires a
 * single accounting org and a single cost account across the file, and collects production org,
 * cost center and cost object numbers so their ids can be fetched with one query per type. It then
 * loads the current period and the existing quantities for that org and account. The second pass
 * validates each row, removing and logging failed rows, and fills in the period, modifier and
 * modify time on the rows that pass.
 */
package kd.macc.aca.opplugin.wipcostcheck;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.wipcostcheck.WipCostCheckService;

/**
 * 在产成本盘点单导入插件
 *
 */
public class WipCostCheckImportPlugin extends BatchImportPlugin {

    /**
     * Returns the keys of screen elements the import form locks, so the user cannot change the key
     * fields or the override field panel.
     */
    @Override
    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("keyfields");
        lockKeys.add("flexpanelap6"); // 限制覆盖字段
        return lockKeys;
    }

    /**
     * Sets the default import type to override existing records while still allowing new ones to
     * be added.
     */
    @Override
    public String getDefaultImportType() {
        return "overridenew"; // 默认选择数据覆盖并且允许新增
    }

    /**
     * These six field keys are the same values offered in getOverrideFieldsConfig, so the default
     * match keys and the selectable override fields line up.
     */
    @Override
    public String getDefaultKeyFields() {
        // 存在组织+生产组织+成本中心+成本账簿+期间+成本核算对象
        return "org,manuorg,costcenter,costaccount,period,costobject";
    }

    /**
     * Builds the options list in the same order as the default key fields. Each label comes from
     * the resource bundle of the macc-aca-opplugin project, and each value is a field key.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("核算组织", "WipCostCheckImportPlugin_0", "macc-aca-opplugin")),
            "org"));
        items.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("生产组织", "WipCostCheckImportPlugin_1", "macc-aca-opplugin")),
            "manuorg"));
        items.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("成本中心", "WipCostCheckImportPlugin_2", "macc-aca-opplugin")),
            "costcenter"));
        items.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("成本账簿", "WipCostCheckImportPlugin_3", "macc-aca-opplugin")),
            "costaccount"));
        items.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("核算期间", "WipCostCheckImportPlugin_4", "macc-aca-opplugin")),
            "period"));
        items.add(new ComboItem(
            new LocaleString(
                ResManager.loadKDString("成本核算对象", "WipCostCheckImportPlugin_5", "macc-aca-opplugin")),
            "costobject"));
        return items;
    }

    /**
     * Throws KDBizException, which aborts the whole batch, when the rows mix orgs or cost
     * accounts, when the org or account number matches zero or several records, or when no period
     * is set up. All other problems fail only their own row: the row is logged and removed from
     * billdatas, so it is not saved.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The base class runs before any of the checks below.
        super.beforeSave(billdatas, logger);

        // 获取到前端选择的导入类型
        Map<String, Object> option = this.ctx.getOption();
        // With no options the method returns at once, so no row is checked or changed.
        if (option == null) {
            return;
        }
        Object importType = option.get("importtype");

        // 导入的模板中:核算组织+成本账簿只能有一个
        String orgNumber = null;
        String costaccountNumber = null;

        // 提取出导入文件的所有生产组织,成本中心,成本核算对象
        HashSet<String> manuorgNumSet = new HashSet<>(billdatas.size());
        HashSet<String> costcenterNumSet = new HashSet<>(billdatas.size());
        HashSet<String> costobjectNumSet = new HashSet<>(billdatas.size());

        // In the first pass, a row that has no org or no cost account is skipped here. The second
        // pass logs it as a failure.
        for (ImportBillData billdata : billdatas) {
            JSONObject data = billdata.getData();

            JSONObject org = data.getJSONObject("org");
            if (org == null) {
                // TODO 这里不做校验
                continue;
            }

            JSONObject costaccount = data.getJSONObject("costaccount");
            if (costaccount == null) {
                // TODO 这里不做校验
                continue;
            }

            // 校验核算组织和成本账簿是否一致
            String excelOrgNum = org.getString("number");
            // The first org number seen becomes the reference. Any later row with a different
            // number ends the import. For example, rows with orgs A, A, B throw on the third row.
            if (orgNumber == null) {
                orgNumber = excelOrgNum;
            } else {
                if (!orgNumber.equals(excelOrgNum)) {
                    throw new KDBizException(ResManager.loadKDString("数据的核算组织不是同一个，无法进行引入，请检查。",
                        "WipCostCheckImportPlugin_6", "macc-aca-opplugin"));
                }
            }
            // The excelOrgNum variable is reused here to hold the cost account number.
            excelOrgNum = costaccount.getString("number");
            if (costaccountNumber == null) {
                costaccountNumber = excelOrgNum;
            } else {
                if (!costaccountNumber.equals(excelOrgNum)) {
                    throw new KDBizException(ResManager.loadKDString("数据的成本账簿不是同一个，无法进行引入，请检查。",
                        "WipCostCheckImportPlugin_7", "macc-aca-opplugin"));
                }
            }
            JSONObject manuorg = data.getJSONObject("manuorg");
            if (manuorg == null) {
                // TODO 这里不做校验
            } else {
                manuorgNumSet.add(manuorg.getString("number"));
            }
            JSONObject costcenter = data.getJSONObject("costcenter");
            if (costcenter == null) {
                // TODO 这里不做校验
            } else {
                costcenterNumSet.add(costcenter.getString("number"));
            }
            JSONObject costobject = data.getJSONObject("costobject");
            if (costobject == null) {
                // TODO 这里不做校验
            } else {
                // Cost objects are identified by billno, not by number, in both the query and the
                // row key.
                costobjectNumSet.add(costobject.getString("billno"));
            }
        }

        // 将导入数据中存在的生产组织/成本中心/成本核算对象关联的数据全部查出
        HashMap<String, Long> numToIds = new HashMap<>(billdatas.size() * 2);

        // 生产组织
        DataSet orgDataSet = QueryServiceHelper.queryDataSet("WipCostCheckImportPlugin", "bos_org",
            "id,number", new QFilter[] {new QFilter("number", "in", manuorgNumSet)}, null);
        orgDataSet.forEach(row -> {
            String numKey = row.getString("number");
            // An empty number becomes just the suffix. The second pass builds lookup keys with the
            // same rule.
            numKey = StringUtils.isEmpty(numKey) ? "manuorg" : numKey + "manuorg";
            numToIds.put(numKey, row.getLong("id"));
        });
        // Each DataSet is closed as soon as its rows are copied into numToIds.
        orgDataSet.close();

        // 成本中心
        DataSet costcenterDataSet = QueryServiceHelper.queryDataSet("WipCostCheckImportPlugin", "bos_costcenter",
            "id,number", new QFilter[] {new QFilter("number", "in", costcenterNumSet)}, null);
        costcenterDataSet.forEach(row -> {
            String numKey = row.getString("number");
            numKey = StringUtils.isEmpty(numKey) ? "center" : numKey + "center";
            numToIds.put(numKey, row.getLong("id"));
        });
        costcenterDataSet.close();

        // 成本核算对象
        DataSet costobjectDataSet =
            QueryServiceHelper.queryDataSet("WipCostCheckImportPlugin", "cad_costobjectf7", "id,billno",
                new QFilter[] {new QFilter("billno", "in", costobjectNumSet)}, null);
        costobjectDataSet.forEach(row -> {
            String numKey = row.getString("billno");
            numKey = StringUtils.isEmpty(numKey) ? "cost" : numKey + "cost";
            numToIds.put(numKey, row.getLong("id"));
        });
        costobjectDataSet.close();

        // 判断核算组织和成本账簿的编号是否唯一
        List<Object> orgList = QueryServiceHelper.queryPrimaryKeys("bos_org",
            new QFilter[] {new QFilter("number", "=", orgNumber)}, null, 2);
        // Asking for at most 2 keys is enough to tell a unique number from a repeated one. Zero
        // matches also fails this check, with the same message.
        if (orgList.size() != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算组织编号为 %s 的编号不唯一,请检查。",
                "WipCostCheckImportPlugin_8", "macc-aca-opplugin"), orgNumber));
        }
        Long orgId = (Long) orgList.get(0);

        List<Object> costaccountList = QueryServiceHelper.queryPrimaryKeys(
            "cal_bd_costaccount", new QFilter[] {new QFilter("number", "=", costaccountNumber)},
            null, 2);
        if (costaccountList.size() != 1) {
            throw new KDBizException(
                String.format(
                    ResManager.loadKDString("成本账簿编码为 %s 的编号不唯一,请检查。",
                        "WipCostCheckImportPlugin_22", "macc-aca-opplugin"),
                    costaccountNumber));
        }
        Long costAccountId = (Long) costaccountList.get(0);

        // 判断核算组织和成本账簿,是否维护了核算期间
        DynamicObject period = getPeriod(orgId, costAccountId);
        if (period == null) {
            throw new KDBizException(
                ResManager.loadKDString("“核算组织”和“成本账簿”未维护核算期间信息，请检查。", "WipCostCheckImportPlugin_10", "macc-aca-opplugin"));
        }

        WipCostCheckService wipCostCheckService = new WipCostCheckService();
        // 先把当前组织+生产组织+成本账簿+成本中心+期间对应的所有数据行全部加载出来
        DataSet fullDataSet =
            wipCostCheckService.loadDataByCondition(orgId, 0L, costAccountId, new HashSet<>(), period);
        // 转换为一个 map 数据结构
        Map<String, BigDecimal> checkNumMap = wipCostCheckService.loadDataDataSetConvertMap(fullDataSet);
        // Only the map is used after this point, so the DataSet is closed right away.
        fullDataSet.close();

        // 开始逐行校验
        Iterator<ImportBillData> iterator = billdatas.iterator();
        StringBuilder keyBuilder = new StringBuilder();
        HashSet<String> sameData = new HashSet<>();
        while (iterator.hasNext()) {
            // The builder is reused and cleared for each row. The key has the form
            // manuorgId@costcenterId@costobjectId.
            keyBuilder.setLength(0);
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();

            // 核算组织一定是非空的
            JSONObject org = data.getJSONObject("org");
            if (org == null) {
                logger.log(billdata.getStartIndex(),
                    String.format(ResManager.loadKDString("请填写核算组织信息。", "WipCostCheckImportPlugin_11", "macc-aca-opplugin")))
                        .fail();
                // Removing the row stops it from being saved. The logger entry keeps the row's
                // start index for the error report.
                iterator.remove();
                continue;
            }
            // 编号非空校验
            String orgnum = org.getString("number");
            if (StringUtils.isEmpty(orgnum)) {
                logger
                    .log(billdata.getStartIndex(),
                        String.format(ResManager.loadKDString("请填写核算组织编号。", "WipCostCheckImportPlugin_12",
                            "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }

            // 生产组织为空时,赋默认值
            JSONObject manuorg = data.getJSONObject("manuorg");
            if (manuorg == null) {
                // A row with no production org uses 0 in the first key segment. For example, cost
                // center id 200 and cost object id 300 give the key 0@200@300.
                keyBuilder.append("0").append("@");
            } else {
                String number = manuorg.getString("number");
                number = StringUtils.isEmpty(number) ? "manuorg" : number + "manuorg";
                // If the number was not found in the first pass, the map returns null and the text
                // null goes into the key.
                keyBuilder.append(numToIds.get(number)).append("@");
            }
            // 校验成本账簿是否输入
            JSONObject costaccount = data.getJSONObject("costaccount");
            if (costaccount == null) {
                logger
                    .log(billdata.getStartIndex(),
                        String.format(ResManager.loadKDString("请填写成本账簿信息。", "WipCostCheckImportPlugin_13",
                            "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }
            // 校验成本账簿编码是否非空
            String costaccountnum = costaccount.getString("number");
            if (StringUtils.isEmpty(costaccountnum)) {
                logger
                    .log(billdata.getStartIndex(),
                        String.format(ResManager.loadKDString("请填写成本账簿编码。", "WipCostCheckImportPlugin_23",
                            "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }

            // 校验核算组织和成本账簿的期间维护
            if (period == null) {
                logger
                    .log(billdata.getStartIndex(),
                        String.format(
                            ResManager.loadKDString("“核算组织”和“成本账簿”未维护核算期间信息，请检查。",
                                "WipCostCheckImportPlugin_10", "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }
            // 期间暂时以核算期间作为导入的进行值
            JSONObject periodObj = new JSONObject();
            periodObj.put("importprop", "id");
            // The period from the file is always replaced with the current period's id, with
            // importprop set to id to mark the value as an id.
            periodObj.put("id", period.getLong("currentperiod"));
            data.put("period", periodObj);

            // 校验成本中心是否非空
            JSONObject costcenter = data.getJSONObject("costcenter");
            if (costcenter == null) {
                logger
                    .log(billdata.getStartIndex(),
                        String.format(ResManager.loadKDString("请填写成本中心信息。", "WipCostCheckImportPlugin_15",
                            "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }
            // 成本中心的编码非空校验
            String costcenterNum = costcenter.getString("number");
            if (StringUtils.isEmpty(costcenterNum)) {
                logger
                    .log(billdata.getStartIndex(),
                        String.format(ResManager.loadKDString("请填写成本中心编号。", "WipCostCheckImportPlugin_16",
                            "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }
            // This appends the cost center id. For example, C02 is looked up as C02center, and id
            // 200 gives the segment 200@.
            keyBuilder.append(numToIds.get(costcenterNum + "center")).append("@");

            // 校验成本核算对象是否输入
            JSONObject costobject = data.getJSONObject("costobject");
            if (costobject == null) {
                logger
                    .log(billdata.getStartIndex(),
                        String.format(
                            ResManager.loadKDString("请填写成本核算对象信息。", "WipCostCheckImportPlugin_17",
                                "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }
            // 成本核算对象的编码非空校验
            String costobjectNum = costobject.getString("billno");
            if (StringUtils.isEmpty(costobjectNum)) {
                logger
                    .log(billdata.getStartIndex(),
                        String.format(
                            ResManager.loadKDString("请填写成本核算对象编码。", "WipCostCheckImportPlugin_24",
                                "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }
            // The last segment has no trailing separator. For example, 100, 200 and 300 give the
            // key 100@200@300.
            keyBuilder.append(numToIds.get(costobjectNum + "cost"));
            // 判断重复录入的数据
            String key = keyBuilder.toString();
            // Compares the key against rows already handled in this import. The key includes
            // neither the org nor the cost account, because the first pass already required both
            // to be the same on every row.
            if (sameData.contains(key)) {
                logger
                    .log(billdata.getStartIndex(), String.format(ResManager.loadKDString(
                        "在本次保存中,存在与本条数据相同的,核算组织,生产组织,成本中心,账簿,成本核算对象的数据。", "WipCostCheckImportPlugin_19",
                        "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }
            // The key is recorded before the existing-data lookup below. A second row with the
            // same key therefore fails as a duplicate even when the first row failed that lookup.
            sameData.add(key);
            // The key must match the key format of checkNumMap for a row to be found. A missing
            // key fails the row.
            BigDecimal checkNum = checkNumMap.get(key);
            // 在原有数据中没有找到对应的数据
            if (checkNum == null) {
                logger
                    .log(billdata.getStartIndex(),
                        String.format(ResManager.loadKDString(
                            "未找到该核算组织,成本中心,成本账簿本期对应的成本核算对象的数据,无法引入请检查。", "WipCostCheckImportPlugin_20",
                            "macc-aca-opplugin")))
                    .fail();
                iterator.remove();
                continue;
            }

            // 对比数量是否和之前的一致
            BigDecimal importCheckNum = data.getBigDecimal("checknum");
            // A row fails only when its quantity equals the existing one. For example, an existing
            // quantity of 5 and an imported 5.00 compare as equal and the row is dropped. A
            // missing checknum passes this check.
            if (importCheckNum != null && checkNum.compareTo(importCheckNum) == 0) {
                logger
                    .log(billdata.getStartIndex(),
                        (String.format(ResManager.loadKDString("引入的实盘数量和计算结果一致,无需引入。",
                            "WipCostCheckImportPlugin_21", "macc-aca-opplugin"))))
                    .fail();
                iterator.remove();
                continue;
            }

            // 以当前用户作为修改人
            JSONObject modifierObj = new JSONObject();
            modifierObj.put("importprop", "id");
            modifierObj.put("id", RequestContext.get().getUserId());
            data.put("modifier", modifierObj);
            data.put("modifytime", new Date());
        }
    }

    /**
     * 查询当前期间和起始结束日期
     * 
     * @param orgId 核算组织id
     * @param costaccountId 成本账簿id
     * @return 返回当前期间，起始和结束日期
     */
    private DynamicObject getPeriod(Long orgId, Long costaccountId) {
        // Finds the system control entry for the org whose entry cost account matches. When
        // several rows match, only the first one returned is used, and null means no period is set
        // up.
        QFilter periodfilter = new QFilter("org", "=", orgId);
        periodfilter.and(new QFilter("entry.costaccount", "=", costaccountId));
        DynamicObjectCollection periodRows = QueryServiceHelper.query("cal_sysctrlentity",
            "id,entry.currentperiod.id currentperiod,entry.currentperiod.begindate as begindate,"
                + "entry.currentperiod.enddate as enddate",
            periodfilter.toArray());
        if (periodRows.size() > 0) {
            return periodRows.get(0);
        }
        return null;
    }
}
