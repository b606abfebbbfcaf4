/*
 * Reverses the approval of in-process product adjustment bills and undoes the work linked to them.
 * A validator rejects a bill that already has a voucher, is not in status C, lacks a cost account
 * or period, or whose period is not its cost account's current period. It also rejects a bill when
 * any linked adjustment bill in either entry collection is flagged as having a voucher. Before the
 * transaction, bills of adjust type END have their linked cost adjustment bills un-approved
 * through the service, and bills whose un-approval fails are dropped. At the end of the
 * transaction, linked cost audit data is deleted, bills whose deletion fails are reported and
 * dropped, and calculation results and adjustment info are updated for the rest.
 */
package kd.macc.aca.opplugin.wipadjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.aca.business.wipadjust.WipAdjustBillService;
import kd.macc.aca.common.helper.WipAdjustHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * @Description 在产品调整单-反审核操作插件
 */
public class WipAdjustBillUnAuditOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Used only to log how many bills got through the end-of-transaction step.
     */
    private static final Log logger = LogFactory.getLog(WipAdjustBillUnAuditOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only properties added here are loaded into the bill objects that the validator and the
        // transaction hooks read, so every field read below must be listed, including the link id
        // fields of both entry collections.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("costobject");
        fieldKeys.add("period");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("costcenter");
        fieldKeys.add("billno");
        fieldKeys.add("adjusttype");
        fieldKeys.add("entryentity.subadjustid");
        fieldKeys.add("entryentity.subadjustbillno");
        fieldKeys.add("source");
        fieldKeys.add("vouchernum");
        // 分录二
        fieldKeys.add("subitementry.sitemadjustid");
        fieldKeys.add("subitementry.sitemadjustbillno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The two checks run in order on each batch, and the voucher check on linked adjustment
        // bills only sees bills that passed the header check.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Reassigning the array means a bill that fails the header checks gets only that
                // error and is never looked at for linked vouchers.
                dataEntities = checkWipAdjustBill(dataEntities);
                if (dataEntities.length > 0) {
                    checkFinishDiff(dataEntities);
                }
            }

            // Works in two passes so that the linked adjustment bills of every bill in the batch
            // are fetched with one lookup and not one per entry. Each linked bill with a voucher
            // adds its own error. The array it returns holds only the bills without such a link.
            private ExtendedDataEntity[] checkFinishDiff(ExtendedDataEntity[] dataEntities) {
                Set<Long> costAdjustIds = new HashSet<>(16);
                List<ExtendedDataEntity> list = new ArrayList<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObjectCollection entryEntity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryEntity) {
                        Long costAdjustId = entry.getLong("subadjustid");
                        // Long.compare(0L, id) is nonzero exactly when the id is not 0, so entries
                        // with id 0 are skipped as having no link. The set removes ids shared by
                        // several entries or bills.
                        if (costAdjustId != null && 0L != Long.compare(0L, costAdjustId)) {
                            costAdjustIds.add(costAdjustId);
                        }
                    }
                    // 分录二
                    DynamicObjectCollection subitementry = dataEntity.getDataEntity().getDynamicObjectCollection("subitementry");
                    for (DynamicObject entry : subitementry) {
                        Long costAdjustId = entry.getLong("sitemadjustid");
                        if (costAdjustId != null && 0L != Long.compare(0L, costAdjustId)) {
                            costAdjustIds.add(costAdjustId);
                        }
                    }
                    list.add(dataEntity);
                }
                // Keyed by adjustment bill id. An id with no matching bill is simply absent, and
                // its lookup below yields null.
                Map<Long, DynamicObject> idAndAdjustMap = WipAdjustHelper.getIdAndAdjustMap(costAdjustIds);
                List<ExtendedDataEntity> passList = new ArrayList<>(list.size());
                for (ExtendedDataEntity dataEntity : list) {
                    DynamicObjectCollection entryEntity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                    boolean isSuccess = true;
                    // The loop does not stop at the first failure. For example, two entries that
                    // each link a bill with a voucher give the same bill two error messages.
                    for (DynamicObject entry : entryEntity) {
                        Long costAdjustId = entry.getLong("subadjustid");
                        if (costAdjustId != null && 0L != Long.compare(0L, costAdjustId)) {
                            DynamicObject obj = idAndAdjustMap.get(costAdjustId);
                            if (!checkAdjustBill(obj, dataEntity)) {
                                isSuccess = false;
                            }
                        }
                    }
                    // 分录二
                    DynamicObjectCollection subitementry = dataEntity.getDataEntity().getDynamicObjectCollection("subitementry");
                    for (DynamicObject entry : subitementry) {
                        Long costAdjustId = entry.getLong("sitemadjustid");
                        if (costAdjustId != null && 0L != Long.compare(0L, costAdjustId)) {
                            DynamicObject obj = idAndAdjustMap.get(costAdjustId);
                            if (!checkAdjustBill(obj, dataEntity)) {
                                isSuccess = false;
                            }
                        }
                    }
                    if (isSuccess) {
                        passList.add(dataEntity);
                    }
                }
                return passList.toArray(new ExtendedDataEntity[0]);
            }

            // Returns false and records an error only when the linked bill exists and its
            // isvoucher flag is true. A null bill, meaning no record was found for the id, counts
            // as passing.
            private boolean checkAdjustBill(DynamicObject adjustBill, ExtendedDataEntity dataEntity) {
                if (adjustBill != null) {
                    boolean isvoucher = adjustBill.getBoolean("isvoucher");
                    String wipBillno = dataEntity.getDataEntity().getString("billno");
                    if (isvoucher) {
                        String voucher = adjustBill.getString("vouchernum");
                        String adjustBillNo = adjustBill.getString("billno");
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("反审核失败，%1$s：关联的成本调节单%2$s，"
                                                + "已生成凭证%3$s。",
                                        "WipAdjustBillUnAuditOpPlugin_9",
                                        "macc-aca-opplugin", new Object[0]), wipBillno,
                                        adjustBillNo, voucher));
                        return false;
                    }
                }
                return true;
            }

            // Checks are tried in a fixed order, and the first failure records one message and
            // skips the rest for that bill. Only bills that clear every check are returned.
            private ExtendedDataEntity[] checkWipAdjustBill(ExtendedDataEntity[] dataEntities) {
                List<ExtendedDataEntity> passList = new ArrayList<>(dataEntities.length);
                // Caches the current period id per cost account, so PeriodHelper is queried once
                // per account in a batch. When no current period is found, null is stored, and the
                // next bill with that account queries again.
                Map<Long, Long> costaccountMap = new HashMap<>();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject wipAdjustBill = dataEntity.getDataEntity();
                    String billstatus = wipAdjustBill.getString("billstatus");
                    String billno = wipAdjustBill.getString("billno");
                    String voucherNum = wipAdjustBill.getString("vouchernum");
                    // StringUtils.isBlank treats null, empty and whitespace-only voucher numbers
                    // alike, so only a real voucher number stops the bill here.
                    if (!StringUtils.isBlank(voucherNum)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "单据“%s”已生成凭证，无法反审核。",
                                "WipAdjustBillUnAuditOpPlugin_1", "macc-aca-opplugin", new Object[0]), billno));
                    } else if (!"C".equalsIgnoreCase(billstatus)) {
                        // Compared case-insensitively. Going by its message, C is the approved
                        // status, and any other status blocks the reversal.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "单据“%s”不是已审核状态，无法反审核。",
                                "WipAdjustBillUnAuditOpPlugin_2", "macc-aca-opplugin", new Object[0]), billno));
                    } else {
                        Long costAccountId = wipAdjustBill.getLong("costaccount.id");
                        Long periodId = wipAdjustBill.getLong("period.id");
                        // A zero id counts as empty. For example, costaccount id 0 produces the
                        // empty cost account message below.
                        if (costAccountId != null && 0L != Long.compare(0L, costAccountId)) {
                            if (periodId != null && 0L != Long.compare(0L, periodId)) {
                                Long currPeriod = costaccountMap.get(costAccountId);
                                if (currPeriod == null) {
                                    DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                                    if (curPeriod != null) {
                                        currPeriod = curPeriod.getLong("id");
                                    }
                                    costaccountMap.put(costAccountId, currPeriod);
                                }
                                // 过滤设置当前期间和期间不相等的单据
                                if (periodId != null && currPeriod != null
                                        && 0L == Long.compare(periodId, currPeriod)) {
                                    // Passes only when both ids are present and equal. For
                                    // example, bill period 101 with current period 102 gives the
                                    // period mismatch error. So does an account whose current
                                    // period lookup returned nothing.
                                    passList.add(dataEntity);
                                } else {
                                    addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString(
                                                    "单据%s：核算期间 ≠ 账簿当前期间，不允许反审核。",
                                                    "WipAdjustBillUnAuditOpPlugin_5",
                                                    "macc-aca-opplugin", new Object[0]),
                                                    billno));
                                }
                            } else {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "单据%s：期间为空。",
                                        "WipAdjustBillUnAuditOpPlugin_4",
                                        "macc-aca-opplugin", new Object[0]), billno));
                            }
                        } else {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "单据%s：成本账簿为空。",
                                    "WipAdjustBillUnAuditOpPlugin_3",
                                    "macc-aca-opplugin", new Object[0]), billno));
                        }
                    }
                }
                return passList.toArray(new ExtendedDataEntity[0]);
            }
        });
    }

    /**
     * Gets the bills that reached the transaction. deleteCostAudit returns the ids of bills whose
     * linked inventory cost adjustment bill could not be deleted, going by the error text. Those
     * bills are reported and kept out of the updates that follow.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {
            Set<Long> failWipIds = getService().deleteCostAudit(dataEntities);
            dataEntities = getSuccessList(failWipIds, dataEntities);
            for (DynamicObject dy : dataEntities) {
                // Each bill is sent alone together with its own adjusttype, because the type can
                // differ between bills in the same batch.
                getService().updateCalcResultBill(new DynamicObject[] {dy}, dy.getString("adjusttype"));
            }
            // Only bills that survived the deletion step reach this update.
            getService().updateWipAdjustInfo(dataEntities);
            logger.info("反审核成功 {} 张", dataEntities.length);
        }
    }

    /**
     * Splits the bills by primary key, which is cast to Long, so a key of another type throws
     * ClassCastException. Each failed bill gets an Error-level entry, keyed by its primary key and
     * showing its bill number, in the operation result. The rest are returned in their original
     * order.
     */
    private DynamicObject[] getSuccessList(Set<Long> failWipIds, DynamicObject[] dataEntities) {
        List<DynamicObject> successList = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            Long wipId = (Long) bill.getPkValue();
            if (failWipIds.contains(wipId)) {
                String wipBillno = bill.getString("billno");
                OperateErrorInfo errInfo = new OperateErrorInfo();
                errInfo.setPkValue(wipId);
                errInfo.setLevel(ErrorLevel.Error);
                errInfo.setMessage(String.format(ResManager.loadKDString(
                        "%s，反审核失败：关联的存货核算成本调整单删除失败，请手工删除。",
                        "WipAdjustBillUnAuditOpPlugin_7",
                        "macc-aca-opplugin", new Object[0]), wipBillno));
                this.getOperationResult().addErrorInfo(errInfo);
            } else {
                successList.add(bill);
            }
        }
        return successList.toArray(new DynamicObject[0]);
    }

    /**
     * Only bills whose adjusttype equals END, ignoring case, have linked cost adjustment bills to
     * un-approve. When there are none, the valid list is left as it is. Otherwise it is replaced
     * by the bills that survived, so failed bills never enter the transaction.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
        if (dataEntities.size() > 0) {
            List<ExtendedDataEntity> endBills = dataEntities.stream()
                .filter(data -> "END".equalsIgnoreCase(data.getDataEntity().getString("adjusttype")))
                .collect(Collectors.toList());
            if (!endBills.isEmpty()) {
                List<ExtendedDataEntity> successDataEntities = unAuditCostAdjustBill(dataEntities, endBills);
                // This is safe only because the list being added is a separate object from the one
                // being cleared. Clearing the live valid list first would otherwise empty the
                // source as well.
                e.getValidExtDataEntities().clear();
                e.getValidExtDataEntities().addAll(successDataEntities);
            }
        }
    }

    /**
     * Only END bills go to the service, but every valid bill is filtered against the failed ids it
     * returns. For example, with three valid bills and one failing END bill, two are returned and
     * one error is recorded.
     */
    private List<ExtendedDataEntity> unAuditCostAdjustBill(List<ExtendedDataEntity> dataEntities,
        List<ExtendedDataEntity> endBills) {
        List<ExtendedDataEntity> successList = new ArrayList<>(dataEntities.size());
        Set<Long> srcFailWipIds = getService().unauditCostAdjustBill(endBills);
        if (srcFailWipIds.isEmpty()) {
            // A fresh copy is returned rather than the argument itself, because the caller clears
            // the original list before adding these bills back.
            return new ArrayList<>(dataEntities);
        }

        Map<Long, DynamicObject> wipAdjustIdAndBillMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long dataId = (Long) dataEntity.getDataEntity().getPkValue();
            // Keyed by the bill's id field, so that a failed id returned by the service can be
            // turned back into a bill number for its message.
            wipAdjustIdAndBillMap.put(bill.getLong("id"), bill);
            if (!srcFailWipIds.contains(dataId)) {
                // 成功的
                successList.add(dataEntity);
            }
        }
        // 处理失败的
        for (Long wipId : srcFailWipIds) {
            DynamicObject dy = wipAdjustIdAndBillMap.get(wipId);
            // A failed id that matches no valid bill still gets an error, with an empty bill
            // number.
            String wipBillno = "";
            if (dy != null) {
                wipBillno = dy.getString("billno");
            }
            OperateErrorInfo errInfo = new OperateErrorInfo();
            errInfo.setPkValue(wipId);
            errInfo.setLevel(ErrorLevel.Error);
            errInfo.setMessage(String.format(ResManager.loadKDString(
                    "%s，反审核失败：关联的存货核算成本调整单反审核失败，请手工反审核。",
                    "WipAdjustBillUnAuditOpPlugin_8",
                    "macc-aca-opplugin", new Object[0]), wipBillno));
            this.getOperationResult().addErrorInfo(errInfo);
        }
        return successList;
    }

    /**
     * Each call builds a new service, so no state is carried between the calls made through it.
     */
    private WipAdjustBillService getService() {
        return new WipAdjustBillService();
    }
}
