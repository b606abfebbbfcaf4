/*
 * Validates the save of a comprehensive equivalent-coefficient bill, one record at a time, and
 * gives each failing record exactly one error message. validate needs org, cost account and
 * period. It then reads the cost account's current period from cal_sysctrlentity and goes on only
 * when the bill's period matches it. Next it requires an enabled initial setting in
 * sca_startstdcost, enforces a permitted production org for multi-factory accounts, and rejects a
 * duplicate bill in aca_equivalent. Only then are the entry rows checked: first by
 * checkCostcenter, and by checkEntryRepeat only when checkCostcenter reports nothing.
 */
package kd.macc.aca.opplugin.equivalent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description: 综合约当系数保存校验
 */
public class EquivalentSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each record is checked on its own. Every failure path adds one message and then either
        // continues or falls through to the loop end, so later checks never add a second message
        // for the same record.
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity data : datas) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");
            DynamicObject manuorg = dataEntity.getDynamicObject("manuorg");
            DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
            DynamicObject period = dataEntity.getDynamicObject("period");
            ArrayList<QFilter> qfilters = new ArrayList<>();
            // Excludes the record's own id, so re-saving an existing bill does not match itself.
            // It is only used in the duplicate query further down.
            QFilter idQf = new QFilter("id","!=",dataEntity.getPkValue());
            if(org != null && costaccount != null && period != null) {
                // 根据核算组织, 没有做数据权限控制
                QFilter qfOrg = new QFilter("org", "=", org.getPkValue());
                QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costaccount.getPkValue());
                QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
                // Reads the current period of the enabled entry for this org and cost account. If
                // no row matches, currentperiod stays null and the record fails with the
                // not-current-period message.
                DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod" , new QFilter[]{qfOrg, qfCostAccount, isInitFilter});

                Long currentperiod = null;
                if(res!=null){
                    currentperiod = res.getLong("currentperiod");
                }
                // The period check passes only when the period's primary key equals the current
                // period. A null currentperiod always goes to the else branch.
                if(currentperiod!=null&&currentperiod.compareTo((Long)period.getPkValue())==0){
                    // The filters are rebuilt because sca_startstdcost stores these fields under
                    // entryentity rather than entry. qfOrg is reused unchanged.
                    qfCostAccount = new QFilter("entryentity.costaccount", "=", costaccount.getPkValue());
                    isInitFilter = new QFilter("entryentity.isinit", "=", true);
                    QFilter isenabledQf = new QFilter("entryentity.isenabled", "=", true);
                    boolean startStdCostExists = QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{qfOrg, qfCostAccount, isInitFilter, isenabledQf});
                    if(!startStdCostExists){
                        addErrorMessage(data, String.format(ResManager.loadKDString("保存失败：核算组织“%1$s”、成本账簿“%2$s”的启用实际成本核算设置错误。", "EquivalentSaveValidator_17", "macc-aca-opplugin", new Object[0]), org.getString("name"), costaccount.getString("name")));
                        continue;
                    }else{
                        // 是否是多工厂账簿（启用实际成本核算）
                        boolean enableMulFactory = CostAccountHelper.isEnableMulFactory((Long) costaccount.getPkValue());
                        if(enableMulFactory){
                            // 多工厂账簿，生产组织必填
                            if(manuorg == null){
                                addErrorMessage(data, ResManager.loadKDString("保存失败。核算组织开启多工厂，生产组织必录。", "EquivalentSaveValidator_18", "macc-aca-opplugin", new Object[0]));
                                continue;
                            }

                            // Gets the ids of production orgs the user may use for aca_equivalent
                            // under this accounting org. An empty list gets its own message,
                            // separate from the case where the chosen org is just not in the list.
                            List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)org.getPkValue(), "aca_equivalent", "aca");
                            if (manuOrg.isEmpty()) {
                                addErrorMessage(data, String.format(ResManager.loadKDString("保存失败。该用户没有 %s 生产组织的权限。", "EquivalentSaveValidator_8", "macc-aca-opplugin", new Object[0]), manuorg.getString("name")));
                                continue;
                            }

                            if (!manuOrg.contains(manuorg.getPkValue())) {
                                addErrorMessage(data, String.format(ResManager.loadKDString("保存失败。该用户没有 %s 生产组织的权限 或者 该生产组织与核算组织间的委托关系不正确。", "EquivalentSaveValidator_9", "macc-aca-opplugin", new Object[0]), manuorg.getString("name")));
                                continue;
                            }
                        }

                        QFilter orgQf = new QFilter("org", "=", org.getPkValue());
                        QFilter costaccountQf = new QFilter("costaccount", "=", costaccount.getPkValue());
                        QFilter periodQf = new QFilter("period", "=", period.getPkValue());

                        qfilters.add(idQf);
                        qfilters.add(orgQf);
                        qfilters.add(costaccountQf);
                        qfilters.add(periodQf);
                        // Stays empty unless a production org is set. In that case the org is
                        // added to the filter and the suffix is added to the duplicate message, so
                        // the wording matches the fields actually compared.
                        String flag = "";
                        if(manuorg != null){
                            QFilter manuorgQf = new QFilter("manuorg", "=", manuorg.getPkValue());
                            qfilters.add(manuorgQf);
                            flag = ResManager.loadKDString("-生产组织", "EquivalentSaveValidator_22", "macc-aca-opplugin", new Object[0]);
                        }
                        // Searches on id, org, cost account, period and, when present, production
                        // org. A hit means another bill already uses this combination.
                        boolean equivalentExists = QueryServiceHelper.exists("aca_equivalent", qfilters.toArray(new QFilter[0]));
                        if (equivalentExists) {
                            addErrorMessage(data, String.format(ResManager.loadKDString("保存失败。存在核算组织+成本账簿+核算期间%s相同的数据，请检查。", "EquivalentSaveValidator_11", "macc-aca-opplugin", new Object[0]), flag));
                            continue;
                        }
                    }

                    // 综合约当系数分录校验
                    DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                    // 组织关系
                    String tips = checkCostcenter(entryentity, org.getLong("id"));
                    if(tips != null){
                        addErrorMessage(data, tips);

                    } else {
                        // Runs only when the relationship check returned null, so at most one of
                        // the two entry messages is reported.
                        String errorMsg = checkEntryRepeat(entryentity);
                        if (!CadEmptyUtils.isEmpty(errorMsg)) {
                            addErrorMessage(data, errorMsg);
                        }
                    }

                } else {
                    addErrorMessage(data, ResManager.loadKDString("保存失败。核算期间不是当前成本账簿的当前期间，请检查。", "EquivalentSaveValidator_5", "macc-aca-opplugin", new Object[0]));
                }
            } else {
                addErrorMessage(data, ResManager.loadKDString("核算组织 或 成本账簿 或 期间 未填写，请检查。", "EquivalentSaveValidator_4", "macc-aca-opplugin", new Object[0]));
            }
        }
    }

    /**
     *  @Description 检查重复录入的数据
     *  @return '综合约当系数第{1$}行与第{2$}行存在相同组合，请检查。'
     */
    private String checkEntryRepeat(DynamicObjectCollection entryEntity) {
        String errorMsg = "";
        // Maps each combination key to the index of the first row that used it.
        Map <String, Integer> keys = new HashMap<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++ ) {
            DynamicObject entry = entryEntity.get(i);
            Long costCenterId = entry.getLong("costcenter.id");
            Long costObjectId = entry.getLong("costobject.id");
            // The key is the two ids joined as text. For example, cost center 12 and cost object 3
            // give "123", and a missing id becomes "null".
            String key = String.valueOf(costCenterId).concat(String.valueOf(costObjectId));
            if (keys.containsKey(key)) {
                Integer existRow = keys.get(key);
                // Rows are shown 1-based. With a first match at index 0 and i = 2, the message
                // names rows 1 and 3. Every further repeat appends another message, so the result
                // can hold several messages in a row.
                String message = String.format(ResManager.loadKDString("综合约当系数第%1$s行与第%2$s行存在相同组合，请检查。", "EquivalentSaveValidator_20", "macc-aca-opplugin", new Object[0]), existRow+1, i+1);
                errorMsg = errorMsg.concat(message);
            } else {
                keys.put(key, i);
            }
        }

        return errorMsg;
    }

    /**
     * Returns the message for the first failing row, or null when all rows pass. The argument id
     * is the accounting org id.
     */
    private String checkCostcenter(DynamicObjectCollection entryentity, Long id) {
        // 存放成本核算对象，防止重复
        HashMap<Long, Character> idMap = new HashMap<>(entryentity.size()*2);
        for (DynamicObject dynamicObject: entryentity) {
            DynamicObject costcenter = dynamicObject.getDynamicObject("costcenter");
            DynamicObject costobject = dynamicObject.getDynamicObject("costobject");
            // Rows missing either the cost center or the cost object are skipped, so they pass
            // every check in this method.
            if(costcenter ==null ||costobject==null){
                continue;
            }
            if (costobject == null && costcenter == null) {
                continue;
            } else {
                // 判断成本核算对象的成本中心 是否与 分录的成本中心一致
                Long costobjectId = costobject.getLong("id");
                // Takes the cost center stored on the cost object itself. If it is null or differs
                // from the row's cost center, the result is message 0.
                Long costcenterId = costobject.getLong("costcenter.id");
                if (costcenterId != null && costcenterId.compareTo((Long) (costcenter != null ? costcenter.getPkValue() : (-1L))) == 0) {
                    // 成本中心的组织职能必须是基本生产组织
                    Long orgDutyId = costcenter != null ? costcenter.getLong("orgduty.id"): null;
                    // Requires the cost center's org duty to be the basic production duty;
                    // otherwise the result is message 1.
                    if(orgDutyId == null || Long.compare(orgDutyId, DutyIdConstants.BASIC_PRODUCT_ID)!=0){
                        return getTips(1);
                    } else {
                        // 判断核算组织和成本中心的 对应关系
                        Long accOrgId = costcenter.getLong("accountorg.id");
                        // The cost center must belong to the same accounting org as the bill;
                        // otherwise the result is message 2.
                        if(accOrgId.compareTo(id)!=0){
                            return getTips(2);
                        } else{
                            // The second row that uses the same cost object returns message 3,
                            // even when the two rows differ in other fields.
                            if(idMap.get(costobjectId) == null) {
                                idMap.put(costobjectId, 'Y');
                            } else {
                                return getTips(3);
                            }
                        }
                    }
                } else {
                    return getTips(0);
                }
            }
        }
        return null;
    }

    /**
     * Turns indexes 0 to 3 into localized messages. Any other index gives an empty string.
     */
    private String getTips(int indexTips) {
        String tips = "";
        switch (indexTips) {
            case 0:
                tips = ResManager.loadKDString("保存失败。成本中心与成本核算对象之间的关系不正确，请检查。", "EquivalentSaveValidator_13", "macc-aca-opplugin", new Object[0]);
                break;
            case 1:
                tips = ResManager.loadKDString("保存失败。不是基本生产的成本中心，请检查。", "EquivalentSaveValidator_14", "macc-aca-opplugin", new Object[0]);
                break;
            case 2:
                tips = ResManager.loadKDString("保存失败。核算组织与成本中心的对应关系不正确，请检查。", "EquivalentSaveValidator_15", "macc-aca-opplugin", new Object[0]);
                break;
            case 3:
                tips = ResManager.loadKDString("同一个核算组织+生产组织+成本账簿+核算期间，成本核算对象不允许重复，请检查。", "EquivalentSaveValidator_16", "macc-aca-opplugin", new Object[0]);
                break;
            default:
        }
        return tips;
    }
}
