/*
 * Validates manufacturing fee rate bills on save and trims their attached-rate rows.
 * onPreparePropertys loads the header fields that the validator and the query filter read. The
 * validator checks each bill in turn. It requires detail rows, and each row needs a resource when
 * calctype is "R" or a material otherwise. It rejects repeated item and sub-element pairs and
 * requires an effect date. When org-level effect control is on and another effective bill matches
 * on org, cost account, cost center and calc type, the effect date may not be before today. Inside
 * the operation transaction, incomplete rows of attentryentity are then removed.
 */
package kd.macc.aca.opplugin.realtime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class MfgFeeRateSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These header fields are added so the validator and getQFilter can read them even when
        // the operation would not load them otherwise.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("costcenter");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("effectstatus");
        fieldKeys.add("calctype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject mfgRateBill = dataEntity.getDataEntity();
                    String calcType = mfgRateBill.getString("calctype");
                    List<DynamicObject> entryEntity = mfgRateBill.getDynamicObjectCollection("entryentity");
                    // Any calctype other than "R", including null, takes the product branch, so
                    // rows are checked for material instead of resource.
                    boolean isResource = "R".equals(calcType);
                    // With no detail rows, only this one error is raised, and the duplicate and
                    // effect-date checks are skipped for this bill.
                    if (CadEmptyUtils.isEmpty(entryEntity)) {
                        if (isResource) {
                            addErrorMessage(dataEntity,ResManager.loadKDString("保存失败。计算方式为按资源工时计算，资源为必录。", "MfgFeeRateSaveOpPlugin_1", "macc-aca-opplugin", new Object[0]));
                        } else {
                            addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。计算方式为按产量计算，产品为必录。", "MfgFeeRateSaveOpPlugin_0", "macc-aca-opplugin", new Object[0]));
                        }
                    } else {
                        for (int i = 0; i < entryEntity.size(); i++) {
                            DynamicObject entity = entryEntity.get(i);
                            // Null rows are skipped, but their position still counts, so the
                            // reported row number i+1 keeps matching the grid's one-based row
                            // order.
                            if (entity != null){
                                if (isResource){
                                    if (entity.get("resource") == null) {
                                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("请填写“明细信息”第%s行：“资源”。","MfgFeeRateSaveOpPlugin_4","macc-aca-opplugin"),i+1));
                                    }
                                } else {
                                    if (entity.get("material") == null){
                                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("请填写“明细信息”第%s行：“产品”。","MfgFeeRateSaveOpPlugin_5","macc-aca-opplugin"),i+1));
                                    }
                                }
                            }
                        }
                        // The duplicate check runs even when some rows already failed the
                        // required-field check, so one save can report both kinds of error.
                        checkRepeatData(dataEntity,isResource);

                        Date effectDate = mfgRateBill.getDate("effectdate");
                        if (effectDate == null) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，请填写生效日期。","MfgFeeRateSaveOpPlugin_2","macc-aca-opplugin",new Object[0])));
                            continue;
                        } else {
                            DynamicObject accountOrg = (DynamicObject) mfgRateBill.get("org");
                            if (accountOrg == null) {
                                // Without an org there is no parameter to read, so the effect-date
                                // rule is skipped and the bill passes this part.
                                continue;
                            }
                            // The org-level parameter decides whether changing an already
                            // effective rate is restricted to dates from today on.
                            boolean enableEffectByOrg = MfgFeeRateSaveOpPlugin.this.isEnableEffectByOrg(accountOrg.getLong("id"));
                            if (enableEffectByOrg) {
                                // The filter excludes the bill itself, so only another effective
                                // bill with the same org, cost account, cost center and calc type
                                // makes this a change bill.
                                QFilter[] qFilter = MfgFeeRateSaveOpPlugin.this.getQFilter(mfgRateBill);
                                boolean exists = QueryServiceHelper.exists("aca_mfgplanfeerate", qFilter);
                                if (exists) {
                                    // The effect date is compared with the start of today, so any
                                    // time today passes. Example: saving on the 10th with an
                                    // effect date of the 9th fails, and a date of the 10th passes.
                                    if (effectDate.getTime() < DateUtils.getDayStartTime(new Date()).getTime()) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，变更单据的生效日期不能小于当天日期。", "MfgFeeRateSaveOpPlugin_3", "macc-aca-opplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Groups rows by item id plus sub-element id and reports, in one message, every row
            // number that belongs to a group of two or more.
            private void checkRepeatData(ExtendedDataEntity data,boolean isResource) {
                DynamicObject dataEntity = data.getDataEntity();
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                if (entryEntity == null) {
                    return;
                }
                // Each key maps to the one-based row numbers that share it, in row order.
                final Map<String,List<String>> entryMapIndex = new HashMap<>(16);
                int indexRow = 1;
                for (DynamicObject entry:entryEntity) {
                    String entryKey;
                    if (isResource){
                        // The key joins the resource id and sub-element id with "@". Rows are
                        // compared only by this pair, so other columns do not matter.
                        entryKey = String.format("%s@%s",entry.getString("resource.id"),entry.getLong("subelement.id"));
                    } else {
                        entryKey = String.format("%s@%s",entry.getString("material.id"),entry.getLong("subelement.id"));
                    }
                    // Example: four rows where rows 1 and 3 share resource and sub-element gives
                    // one key with the list ["1","3"], and the other keys each get one entry.
                    entryMapIndex.computeIfAbsent(entryKey, s -> new ArrayList<>()).add(String.valueOf(indexRow));
                    indexRow ++;
                }
                StringBuffer sb = new StringBuffer();
                if (entryMapIndex.size() > 0) {
                    Iterator<List<String>> iterator = entryMapIndex.values().iterator();
                    while (iterator.hasNext()) {
                        List<String> indexList = iterator.next();
                        // Only groups with more than one row are written out. Continuing the
                        // example, sb becomes "1，3，".
                        if (indexList.size() > 1) {
                            indexList.forEach(s -> sb.append(s).append("，"));
                        }
                    }
                }
                // The trailing "，" is cut off before formatting, so the example reports rows
                // "1，3". Rows from different duplicate groups all appear in the same list.
                if (StringUtils.isNotBlank(sb.toString())) {
                    if (isResource){
                        addErrorMessage(data,
                                String.format(ResManager.loadKDString("保存失败。明细信息中第 %s 行资源+成本子要素组合重复，请重新选择。",
                                        "MfgFeeRateSaveOpPlugin_6", "macc-aca-opplugin", new Object[0]), sb.substring(0,sb.length()-1)));
                    } else {
                        addErrorMessage(data, String.format(ResManager.loadKDString("保存失败。明细信息中第 %s 行产品+成本子要素组合重复，请重新选择。",
                                "MfgFeeRateSaveOpPlugin_7", "macc-aca-opplugin", new Object[0]), sb.substring(0,sb.length()-1)));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("attentryentity");
            Iterator<DynamicObject> iterator = entrys.iterator();
            while (iterator.hasNext()){
                DynamicObject entry = iterator.next();
                // A row is kept only when attelement and attsubelement are set and attrate is not
                // empty by CadEmptyUtils.isEmpty. All other rows are removed through the iterator,
                // which avoids a concurrent-modification error.
                if (!(entry.get("attelement") != null && entry.get("attsubelement") != null && !CadEmptyUtils.isEmpty(entry.getBigDecimal("attrate")))) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Reads the org-level effect-control parameter for app "aca" and entity aca_mfgplanfeerate.
     */
    private boolean isEnableEffectByOrg(Long orgId) {
        return SysParamHelper.getEnableEffectByOrg(orgId,"aca", "aca_mfgplanfeerate");
    }

    private QFilter[] getQFilter(DynamicObject dataEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        if (org == null || costAccount == null)
            return null;
        String calcType = dataEntity.getString("calctype");
        // A null cost center is matched as 0L, so bills without a cost center are compared only
        // with other bills without one. Only effect status "E" records count.
        QFilter[] filters = {new QFilter("id", "!=", dataEntity.getPkValue()), new QFilter("org", "=", org.getPkValue()),
                new QFilter("costaccount", "=", costAccount.getPkValue()), new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue()),
                new QFilter("calctype","=",calcType),new QFilter("effectstatus", "=", "E")};

        return filters;
    }
}
