/*
 * Prepares product quota cost price records (aca_proextraprice) on save, so that records with the
 * same organisation, cost account, production org, cost center, material, version and
 * price-affecting auxiliary property get back-to-back effective date ranges. Before the
 * transaction, each entity is checked against the record in effect at the start of the cost
 * account's current period. If that record started in the current period, the operation is
 * cancelled. Otherwise the old record is cut off at the current period start, and the new one
 * takes over its end date and end period. When no record is in effect, the new one ends where the
 * next later record starts, or at the maximum date. After the transaction, audit fields are reset,
 * and an open-ended end date clears endperiod.
 */
package kd.macc.aca.opplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.opplugin.AcaCommonOp;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class ProductExtraPriceOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Asks for these fields to be loaded with the operation's entities; the validator and the
     * hooks below read them.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("material");
        fieldKeys.add("matversion");
        fieldKeys.add("auxpty");
        fieldKeys.add("subelement");
        fieldKeys.add("price");
        fieldKeys.add("startperiod");
        fieldKeys.add("manuorg");
        fieldKeys.add("costcenter");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProductExtraPriceOpValidator());
    }

    /**
     * Cancelling goes through e, the operation's args, so it stops the whole operation rather than
     * only the current entity.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String dataSrc = dataEntity.getString("datasrc");
            // A blank data source is defaulted to manual before the save.
            if (StringUtils.isBlank(dataSrc)) {
                dataEntity.set("datasrc", "manual");
            }

            // The message grows as each filter is added, so it names the exact combination; it is
            // only shown when a same-period duplicate cancels the operation.
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("当前核算组织下", "ProductExtraPriceOpPlugin_0", "macc-aca-opplugin", new Object[0]));

            // These filters define "the same combination"; they are reused for the second query
            // after the date filters are swapped.
            List<QFilter> qFilters = new ArrayList<>(6);

            Long orgId = dataEntity.getDynamicObject("org").getLong("id");
            qFilters.add(new QFilter("org.id", "=", orgId));

            DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
            stringBuilder.append(String.format(ResManager.loadKDString(" 成本账簿：【%s】", "ProductExtraPriceOpPlugin_11", "macc-aca-opplugin", new Object[0]), costAccount.getString("name")));

            Long costAccountId = costAccount.getLong("id");
            qFilters.add(new QFilter("costaccount.id", "=", costAccountId));

            DynamicObject manuorg = dataEntity.getDynamicObject("manuorg");
            // A missing production org is matched as id 0, so records without one are compared
            // only with each other; the same holds for the cost center below.
            if (manuorg == null) {
                qFilters.add(new QFilter("manuorg", "=", 0L));
            } else {
                qFilters.add(new QFilter("manuorg", "=", manuorg.getPkValue()));
                stringBuilder.append(String.format(ResManager.loadKDString(" 生产组织：【%s】", "ProductExtraPriceOpPlugin_12", "macc-aca-opplugin", new Object[0]), manuorg.getString("name")));
            }

            DynamicObject costcenter = dataEntity.getDynamicObject("costcenter");
            if (costcenter == null) {
                qFilters.add(new QFilter("costcenter", "=", 0L));
            } else {
                qFilters.add(new QFilter("costcenter", "=", costcenter.getPkValue()));
                stringBuilder.append(String.format(ResManager.loadKDString(" 成本中心：【%s】", "ProductExtraPriceOpPlugin_13", "macc-aca-opplugin", new Object[0]), costcenter.getString("name")));
            }


            // When re-saving an existing record, it is excluded so it cannot match itself.
            Object pkValue = dataEntity.getPkValue();
            if (pkValue != null) {
                qFilters.add(new QFilter("id", "!=", pkValue));
            }

            DynamicObject material = dataEntity.getDynamicObject("material");
            Long materialId = material.getLong("id");
            stringBuilder.append(String.format(ResManager.loadKDString(" 物料：【%1$s/%2$s】", "ProductExtraPriceOpPlugin_14", "macc-aca-opplugin", new Object[0]), material.getString("number"), material.getString("name")));
            qFilters.add(new QFilter("material.id", "=", materialId));

            // Version narrows the match only when the material uses versions and one is chosen;
            // otherwise records of any version match.
            boolean enableVersion = material.getBoolean("isenablematerialversion");
            if (enableVersion) {
                DynamicObject matVersion = dataEntity.getDynamicObject("matversion");
                if (matVersion != null) {
                    Long matVersionId = matVersion.getLong("id");
                    stringBuilder.append(String.format(ResManager.loadKDString(" 物料版本：【%1$s/%2$s】", "ProductExtraPriceOpPlugin_15", "macc-aca-opplugin", new Object[0]), matVersion.getString("number"), matVersion.getString("name")));
                    qFilters.add(new QFilter("matversion.id", "=", matVersionId));
                }
            }
            boolean isUseAuxpty = material.getBoolean("isuseauxpty");
            if (isUseAuxpty) {
                // The auxiliary property joins the key only if at least one of the material's
                // auxiliary entries is flagged isaffectprice.
                boolean isaffectprice = false;
                DynamicObjectCollection auxptyentry = material.getDynamicObjectCollection("auxptyentry");
                for (DynamicObject aux : auxptyentry) {
                    if (aux.getBoolean("isaffectprice")) {
                        isaffectprice = true;
                        break;
                    }
                }
                if (isaffectprice) {
                    DynamicObject auxpty = dataEntity.getDynamicObject("auxpty");
                    // The ids of all the material's auxiliary properties, together with
                    // auxpty.get(1), are passed to AcaCommonOp.getAuxptyInfo to build the display
                    // text.
                    Set<Long> auxptyIdSet = material.getDynamicObjectCollection("auxptyentry").stream().map((dynamicObject) -> {
                        return dynamicObject.getLong("auxpty.id");
                    }).collect(Collectors.toSet());
                    Long auxptyId = auxpty.getLong("id");
                    stringBuilder.append(String.format(ResManager.loadKDString(" 辅助属性【%s】", "ProductExtraPriceOpPlugin_16", "macc-aca-opplugin", new Object[0]), AcaCommonOp.getAuxptyInfo(auxptyIdSet, (String)auxpty.get(1))));
                    qFilters.add(new QFilter("auxpty.id", "=", auxptyId));
                }
            }
            // look for a price list already in effect at the start of the current period
            Date beginDate = AcaCostAccountHelper.getCurrentPeriodStartDateByCostAccountId(costAccountId);
            // Together these match a record whose range covers beginDate: startdate <= beginDate
            // <= enddate.
            QFilter startDate = new QFilter("startdate", "<=", beginDate);
            QFilter endDate = new QFilter("enddate", ">=", beginDate);
            qFilters.add(startDate);
            qFilters.add(endDate);
            // Sorting on startdate descending with a limit of 1 takes the latest-starting record
            // among those in effect.
            DynamicObject[] collection = BusinessDataServiceHelper.load("aca_proextraprice", "id,startperiod,endperiod,startdate,enddate", qFilters.toArray(new QFilter[0]), "startdate desc", 1);
            Long currentPeriodId = AcaCostAccountHelper.getCurrentPeriodByCostAccountId(String.valueOf(costAccountId));

            if (currentPeriodId == null) {
                e.setCancelMessage(ResManager.loadKDString("通过核算组织未获取到当前期间，请检查核算组织期间设置。", "ProductExtraPriceOpPlugin_7", "macc-aca-opplugin", new Object[0]));
                e.setCancel(true);
            } else if (collection != null && collection.length != 0) {
                DynamicObject existsData = collection[0];
                Long existsStartPeriodId = existsData.getDynamicObject("startperiod").getLong("id");
                // The record in effect already started in the current period, so a second one for
                // the same period is refused.
                if (existsStartPeriodId.equals(currentPeriodId)) {
                    stringBuilder.append(String.format(ResManager.loadKDString("在“%s”生效期间内已经设置了物料定额成本价目表，不允许重复设置。", "ProductExtraPriceOpPlugin_17", "macc-aca-opplugin", new Object[0]), existsData.getDynamicObject("startperiod").getString("name")));
                    e.setCancelMessage(stringBuilder.toString());
                    e.setCancel(true);
                } else {
                    // the new one takes over where the one in effect ended
                    Long oldId = existsData.getLong("id");
                    // updatePreBill ends the old record at beginDate and returns its previous end
                    // period, which the new record inherits.
                    if (!CadEmptyUtils.isEmpty(oldId)) {
                        dataEntity.set("endperiod", updatePreBill(oldId, currentPeriodId, beginDate));
                    }

                    // For example, if an old record runs from an earlier period to the maximum
                    // date, then after this save the old one ends at the current period start, and
                    // the new one runs from there to the maximum date.
                    dataEntity.set("startperiod_id", currentPeriodId);
                    dataEntity.set("startdate", beginDate);
                    dataEntity.set("enddate", existsData.getDate("enddate"));
                }
            } else {
                // nothing in effect: end the new one where the next later price list starts
                qFilters.remove(startDate);
                qFilters.remove(endDate);
                qFilters.add(new QFilter("startdate", ">=", beginDate));
                dataEntity.set("startperiod_id", currentPeriodId);
                dataEntity.set("startdate", beginDate);
                DynamicObject[] biggerStartBills = BusinessDataServiceHelper.load("aca_proextraprice", "id,startperiod,endperiod,startdate,enddate", qFilters.toArray(new QFilter[0]), "startdate asc", 1);
                if (biggerStartBills != null && biggerStartBills.length != 0) {
                    DynamicObject biggerBill = biggerStartBills[0];
                    dataEntity.set("endperiod_id", biggerBill.getDynamicObject("startperiod").getLong("id"));
                    dataEntity.set("enddate", biggerBill.getDate("startdate"));
                } else {
                    // With no later record the new one is open-ended; endperiod stays unset, and
                    // endOperationTransaction clears it for max-date records.
                    dataEntity.set("enddate", DateUtils.getMaxDate());
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject productExtraPrice : dataEntities) {
            // Every saved entity gets its modify fields cleared and a fresh createtime.
            productExtraPrice.set("modifytime", null);
            productExtraPrice.set("modifier", null);
            productExtraPrice.set("createtime", new Date());
            // The maximum end date means open-ended, so no end period is kept.
            if (DateUtils.getMaxDate().equals(productExtraPrice.getDate("enddate"))) {
                productExtraPrice.set("endperiod", null);
            }
            // Only for the copy operation are these changes written back explicitly with
            // SaveServiceHelper.update.
            if (operationKey.equals("copy")) {
                SaveServiceHelper.update(productExtraPrice);
            }
        }
    }

    /**
     * Loads the full stored record and sets its end period to periodId and its end date to
     * endDate, the current period start. It stamps modifier and modifytime, saves at once, and
     * returns the endperiod value as it was before the change. The two records then share endDate
     * as their boundary.
     */
    private DynamicObject updatePreBill(Long oldId, Long periodId, Date endDate) {
        DynamicObject productExtraPrice = BusinessDataServiceHelper.loadSingle(oldId, "aca_proextraprice");
        DynamicObject endPeriod = productExtraPrice.getDynamicObject("endperiod");
        productExtraPrice.set("endperiod", periodId);
        productExtraPrice.set("modifytime", new Date());
        productExtraPrice.set("modifier", UserServiceHelper.getCurrentUserId());
        productExtraPrice.set("enddate", endDate);
        SaveServiceHelper.update(productExtraPrice);
        return endPeriod;
    }
}
