/*
 * Validates and carries out the allocate, confirm and unconfirm operations on auxiliary material
 * allocation bills (aca_matalloc) inside the validator itself. validate first drops any bill whose
 * period is not its cost account's current period. It then runs the checks for the operation
 * (close-account state, quantities, entry fields) and builds the bill objects whose status it
 * changes. Unconfirm candidates from the eca app are also checked against downstream cost carry
 * bills that already have vouchers. Confirm and unconfirm end by saving the changed bills, while
 * allocate passes the remaining bills to the allocation engine under a mutex held per cost
 * account.
 */
package kd.macc.aca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.aca.common.helper.AcaCloseAccountHelper;
import kd.macc.cad.common.enums.BillBaseEnum;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 辅助费用分配单操作校验器
 * </p>
 */
public class MatAllocateOpValidator extends AbstractValidator {

    /**
     * Runs in two passes: a per-bill loop that filters and validates, then one batch step chosen
     * by operation key. Each bill is checked against the current period before anything else, so a
     * bill of an earlier period gets an error and takes no further part, even in allocation.
     */
    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.dataEntities;
        // Keys of the form costObjectId@billCostCenterId, filled only by confirm, for cost objects
        // whose own cost center differs from the bill's.
        Set<String> costObjCcSet = Sets.newHashSetWithExpectedSize(16);
        List<ExtendedDataEntity> delBills = new ArrayList<ExtendedDataEntity>(16);

        List<DynamicObject> list = new ArrayList<>();
        // K：核算组织@成本账簿@生产组织@期间，V：是否未关账
        Map<String, Boolean> closeAccountMap = new HashMap<String, Boolean>(10);
        // Cache from cost account id to its current period id, shared by all bills so a found
        // current period is looked up once per account.
        Map<Long, Long> costaccountPeriodMap = new HashMap<>(10);
        // Bills that passed the current-period check; only op_allocate uses this list.
        List<ExtendedDataEntity> curPeriodDatas = new ArrayList<>(datas.length);
        // 校验并收集待保存数据
        for (int i = 0; i < datas.length; i++) {
            ExtendedDataEntity dataEntity = datas[i];
            DynamicObject saveItem = null;
            // isCurPeriod also returns false, with no message, for any operation key other than
            // the three handled here, so such keys do nothing.
            if (!isCurPeriod(dataEntity, this.getOperateKey(), costaccountPeriodMap)) {
                continue;
            }
            curPeriodDatas.add(dataEntity);
            switch (this.getOperateKey()) {
                case "op_confirm":
                    // checkCloseAccount returns true while the combination is still open, so a
                    // closed one stops confirmation before any field validation. The break leaves
                    // the switch, not the loop.
                    if (!checkCloseAccount(dataEntity, closeAccountMap)) {
                        this.addErrorMessage(dataEntity, ResManager
                                .LoadKDString(ResManager
                                        .loadKDString("不能确认，成本账簿、生产组织已关账。", "MatAllocateOpValidator_0",
                                                "macc-aca-opplugin"), "MatAllocateOpValidator_0"));
                        break;
                    }
                    // Only a bill that passes every field check is confirmed, and only such bills
                    // add their cost objects to the multi-part cost center set.
                    if (validateAll(dataEntity)) {
                        saveItem = confirm(dataEntity);
                        checkIfMultiPartCc(dataEntity, costObjCcSet);
                    }
                    break;
                case "op_unconfirm":
                    if (checkCloseAccount(dataEntity, closeAccountMap)) {
                        saveItem = unconfirm(dataEntity);
                    } else {
                        this.addErrorMessage(dataEntity, ResManager
                                .LoadKDString(ResManager.loadKDString("不能反确认，成本账簿、生产组织已关账。",
                                        "MatAllocateOpValidator_1", "macc-aca-opplugin"), "MatAllocateOpValidator_1"));
                    }
                    // Bills from the eca app are queued for the downstream voucher check whether
                    // or not unconfirm just succeeded on them. checkCarryBillVoucher then reports
                    // any that have vouchers and takes them out of the save list.
                    if ("eca".equals(dataEntity.getDataEntity().getString("appnum"))) {
                        delBills.add(dataEntity);
                    }
                    break;
                default:
                    break;
            }
            // A bill that failed a check leaves saveItem null and is not saved.
            if (saveItem != null) {
                list.add(saveItem);
            }

        }

        // 存在下游已生成成本结转凭证, 不允许反确认
        if (!delBills.isEmpty()) {
            // checkCarryBillVoucher returns null when no downstream rows match, and the emptiness
            // check below covers that case.
            List<DynamicObject> notSaveItems = checkCarryBillVoucher(delBills);
            if (!CadEmptyUtils.isEmpty(notSaveItems)) {
                list.removeAll(notSaveItems);
            }
        }

        // 处理成本对象所属成本中心与单据成本中心不同的情况
        MultiPartCcHelper.resolveMultipartCc(costObjCcSet);

        // The batch step runs after the loop, so the errors from all bills are recorded first.
        // allocate gets only the current-period bills, while confirm and unconfirm save only the
        // bills that reached list.
        switch (this.getOperateKey()) {
            case "op_allocate":
                if (!curPeriodDatas.isEmpty()) {
                    allocate(curPeriodDatas.toArray(new ExtendedDataEntity[0]));
                }
                break;
            case "op_confirm":
            case "op_unconfirm":
                save(list);
                break;
            default:
                break;
        }
    }

    /**
     * @description 反确认时，检查分配记录是否在下游单据生成凭证
     */
    private List<DynamicObject> checkCarryBillVoucher(List<ExtendedDataEntity> delBills) {

        // 辅助费用分配单ID
        List<Object> ids = new ArrayList<Object>(delBills.size());
        // Collects the primary keys of the queued bills; the query below matches them against
        // srcbillid of cost carry bills.
        delBills.forEach(p -> ids.add(p.getDataEntity().getPkValue()));
        // 成本结转单的源头单据ID
        QFilter[] filters = {new QFilter("srcbillid", "in", ids),
                // 源单类型为辅助费用分配单
                new QFilter("billtype", "=", "aca_matalloc"),
                new QFilter("vouchernum", "!=", " ")};
        // Fetches the source id and source bill number of cost carry bills sourced from
        // aca_matalloc whose vouchernum differs from a single space.
        DynamicObjectCollection matAllocs =
                QueryServiceHelper.query("eca_costcarrybill", "srcbillid,srcbillno", filters);
        if (matAllocs.isEmpty()) {
            return null;
        }

        // Maps source bill id to source bill number so each queued bill can be looked up by its
        // own primary key.
        Map<Long, String> allocIds = new HashMap<>(matAllocs.size());
        for (DynamicObject matAlloc : matAllocs) {
            allocIds.put(matAlloc.getLong("srcbillid"), matAlloc.getString("srcbillno"));
        }
        List<DynamicObject> notSaveBills = new ArrayList<DynamicObject>(10);
        // Each queued bill found in the map gets an error naming its number. Its data entity is
        // returned so the caller drops it from the save list.
        for (ExtendedDataEntity delBill : delBills) {
            String srcBillNo = allocIds.get(delBill.getBillPkId());
            if (StringUtils.isEmpty(srcBillNo)) {
                continue;
            }
            notSaveBills.add(delBill.getDataEntity());
            addErrorMessage(delBill, String.format(ResManager.loadKDString("单据编号%s下游成本结转单已经生成凭证，不能反确认。", "MatAllocateOpValidator_25", "macc-aca-opplugin"), srcBillNo));
        }
        return notSaveBills;
    }

    /**
     * Adds a key costObjectId@billCostCenterId for each entry whose cost object belongs to a
     * different cost center than the bill header. For example, cost object 100 in cost center 7 on
     * a bill of cost center 5 adds "100@5". Entries without a cost object are skipped, and the set
     * merges duplicate keys across bills.
     */
    private void checkIfMultiPartCc(ExtendedDataEntity dataEntity, Set<String> costObjCcSet) {
        DynamicObject item = dataEntity.getDataEntity();
        long costCenterId = item.getLong("costcenter.id");
        DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
        if (entryentity != null) {
            for (DynamicObject dynamicObject : entryentity) {
                DynamicObject costObject = dynamicObject.getDynamicObject("costobejctentry");
                if (CadEmptyUtils.isEmpty(costObject)) {
                    continue;
                }
                long ccId = costObject.getLong("costcenter.id");
                if (costCenterId != ccId) {
                    costObjCcSet.add(String.valueOf(costObject.getLong("id")).concat("@").concat(String.valueOf(costCenterId)));
                }
            }
        }

    }

    /**
     * Returns true when the bill may be changed, that is, when its org, cost account,
     * manufacturing org and period combination has no closed account. A bill without a
     * manufacturing org is always allowed. Results are cached under a key such as "1@2@3@4" for
     * org 1, account 2, manufacturing org 3 and period 4, so bills sharing a combination query
     * once.
     */
    private boolean checkCloseAccount(ExtendedDataEntity dataEntity, Map<String, Boolean> closeAccountMap) {
        DynamicObject matAlloc = dataEntity.getDataEntity();
        DynamicObject org = matAlloc.getDynamicObject("org");
        DynamicObject costAccount = matAlloc.getDynamicObject("costaccount");
        DynamicObject manuOrg = matAlloc.getDynamicObject("manuorg");
        DynamicObject period = matAlloc.getDynamicObject("period");
        if (manuOrg == null) {
            return true;
        }

        String key = String.format("%s@%s@%s@%s", org.getLong("id"), costAccount.getLong("id"), manuOrg.getLong("id"),
                period.getLong("id"));
        if (closeAccountMap.containsKey(key)) {
            return closeAccountMap.get(key);
        }
        List<Long> closeAccountList =
                AcaCloseAccountHelper.isCloseAccount(org.getLong("id"), costAccount.getLong("id"), manuOrg.getLong("id"),
                        period.getLong("id"), "aca_matalloc");
        // A null or empty list of closed ids means the combination is open, stored as true.
        closeAccountMap.put(key, closeAccountList == null || closeAccountList.size() == 0);
        return closeAccountMap.get(key);
    }

    /**
     * Runs all confirmation checks and returns true only if each one passes. The quantity check
     * and the same-material check share one message slot, so when both fail only the material
     * message is shown. The entry quantity and element checks always run and add their own message
     * for each row.
     */
    private boolean validateAll(ExtendedDataEntity dataEntity) {
        DynamicObject mainData = dataEntity.getDataEntity();
        String tips = null;
        boolean isPass = true;
        if (!this.validateQty(mainData)) {
            tips = ResManager.loadKDString("不能确认。数量合计≠领用数量。", "MatAllocateOpValidator_2",
                    "macc-aca-opplugin");
        }

        // The same-material check is skipped for return items.
        boolean isReturnItem = mainData.getBoolean("isreturnitem");
        if (!isReturnItem) {
            //成本对象分录的物料与抬头不同
            Integer sameRow = this.validateIsSameMaterial(mainData);
            if (sameRow != null) {
                tips = String.format(
                        ResManager.loadKDString(
                                "分配确认失败。分配明细的第%s行所属产品与物料信息.物料名称相同。",
                                "MatAllocateOpValidator_3", "macc-aca-opplugin"),
                        sameRow);
            }
        }

        if (StringUtils.isNotEmpty(tips)) {
            this.addErrorMessage(dataEntity, String.format(tips));
            isPass = false;
        }


        boolean notExistEntryQtyIsZero = this.validateEntryQty(dataEntity);
        boolean notSubelementIsNull = this.validateEntrySubElement(dataEntity);
        return isPass && notExistEntryQtyIsZero && notSubelementIsNull;
    }

    /**
     * Returns false if any entry has a zero quantity and reports each such row by its seq. Bills
     * whose source bill type is cal_costadjust_subentity may keep zero rows.
     */
    private boolean validateEntryQty(ExtendedDataEntity dataEntity) {
        DynamicObject mainData = dataEntity.getDataEntity();
        DynamicObjectCollection rows = mainData
                .getDynamicObjectCollection("entryentity");
        boolean notExistEntryQtyIsZero = true;
        //源单类型
        String srcbilltype = mainData.getString("srcbilltype.number");
        for (DynamicObject row : rows) {
            BigDecimal entryQty = row.getBigDecimal("qty");
            String tips = "";
            //如果分配数量为0 且源单类型不是成本调整生成的，则报错
            if (BigDecimal.ZERO.compareTo(entryQty) == 0 && !"cal_costadjust_subentity".equals(srcbilltype)) {
                tips = String.format(
                        ResManager.loadKDString(
                                "分配确认失败。分配明细的第%s行分配数量不能为空。",
                                "MatAllocateOpValidator_4", "macc-aca-opplugin"),
                        row.getInt("seq"));
                this.addErrorMessage(dataEntity, tips);
                notExistEntryQtyIsZero = false;
            }
        }

        return notExistEntryQtyIsZero;
    }

    /**
     * Checks every entry for both an element and a sub-element. A row missing both gets two
     * messages, and the result is false if any row lacks either.
     */
    private boolean validateEntrySubElement(ExtendedDataEntity dataEntity) {
        DynamicObject mainData = dataEntity.getDataEntity();
        DynamicObjectCollection rows = mainData
                .getDynamicObjectCollection("entryentity");
        boolean flag = true;
        for (DynamicObject row : rows) {
            String tips = "";
            if (row.getDynamicObject("elemententry") == null) {
                tips = String.format(
                        ResManager.loadKDString(
                                "分配确认失败。分配明细的第%s行要素不能为空。",
                                "MatAllocateOpValidator_5", "macc-aca-opplugin"),
                        row.getInt("seq"));
                this.addErrorMessage(dataEntity, tips);
                flag = false;
            }
            if (row.getDynamicObject("subelemententry") == null) {
                tips = String.format(
                        ResManager.loadKDString(
                                "分配确认失败。分配明细的第%s行子要素不能为空。",
                                "MatAllocateOpValidator_6", "macc-aca-opplugin"),
                        row.getInt("seq"));
                this.addErrorMessage(dataEntity, tips);
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Compares the header used quantity with the sum of entry quantities by value. For example,
     * used quantity 10 with rows 4 and 6.00 passes, while rows 4 and 5 fail. With no entries, the
     * used quantity must be zero.
     */
    private boolean validateQty(DynamicObject mainData) {
        DynamicObjectCollection rows = mainData.getDynamicObjectCollection("entryentity");
        BigDecimal useQty = mainData.getBigDecimal("useqty");
        BigDecimal entryQtyTotal = BigDecimal.ZERO;
        if (CadEmptyUtils.isEmpty(rows)) {
            return useQty.compareTo(entryQtyTotal) == 0;
        }

        for (DynamicObject row : rows) {
            BigDecimal entryQty = row.getBigDecimal("qty");
            entryQtyTotal = entryQtyTotal.add(entryQty);
        }
        return useQty.compareTo(entryQtyTotal) == 0;
    }

    /**
     * <p>
     * 保存list中的数据，list为空时不处理
     * </p>
     *
     * @param list
     */
    private void save(List<DynamicObject> list) {
        // The first item decides how the whole list is saved: without an id, the aca_matalloc type
        // is given explicitly; otherwise the objects' own type is used.
        if (CadEmptyUtils.isEmpty(list)) {
            return;
        }
        DynamicObject item = list.get(0);
        Long id = item.getLong("id");
        if (CadEmptyUtils.isEmpty(id)) {
            DynamicObjectType type = EntityMetadataCache
                    .getDataEntityType("aca_matalloc");
            SaveServiceHelper.save(type, list.toArray(new DynamicObject[]{}));
        } else {
            SaveServiceHelper.save(list.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * Allocates the batch as one run. Org, cost account, period and app number are read from the
     * first bill and apply to every bill, so the batch must share them. Bills that fail checkAlloc
     * are skipped with their own error, and the rest are collected by id and bill number for the
     * engine.
     */
    private void allocate(ExtendedDataEntity[] datas) {
        Map<Long, String> commonMap = new HashMap<Long, String>();
        DynamicObject org = datas[0].getDataEntity().getDynamicObject("org");
        Long calOrgId = org.getLong("id");
        DynamicObject costAccount = datas[0].getDataEntity().getDynamicObject("costaccount");
        Long costAccountId = costAccount.getLong("id");
        String costAccountName = costAccount.getString("name");
        DynamicObject period = datas[0].getDataEntity().getDynamicObject("period");
        Long periodId = period.getLong("id");
        String appNum = datas[0].getDataEntity().getString("appnum");
        boolean returnFlag = false;
        Set<Long> manuOrgIdSet = new HashSet<>();
        // Multi-factory matters only outside the eca app; there, every bill needs a manufacturing
        // org.
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(calOrgId);
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject item = dataEntity.getDataEntity();

            if (!this.checkAlloc(dataEntity) || item.get("costobject") != null
                    || ScaAllocEnum.USETYPE_DRIECT.getValue().equals(item.getString("usetype"))) {
                continue;
            }
            commonMap.put(item.getLong("id"), item.getString("billno"));
            if (!"eca".equals(appNum) && orgEnableMultiFactory) {
                DynamicObject manuorg = item.getDynamicObject("manuorg");
                // The first bill that lacks a manufacturing org stops the whole batch: the loop
                // ends and nothing is allocated.
                if (manuorg == null) {
                    this.addErrorMessage(dataEntity, ResManager
                            .loadKDString("生产组织为空", "MatAllocateOpValidator_7", "macc-aca-opplugin"));
                    returnFlag = true;
                    break;
                }
                manuOrgIdSet.add(manuorg.getLong("id"));
            }

        }
        if (returnFlag) {
            return;
        }
        //eca 应用不需要校验“当前期间”
        if (!"eca".equals(appNum)) {
            //校验“当前期间”
            String manuOrgNameTip = null;
            // Returns the ids of the manufacturing orgs whose current period is closed for this
            // org, cost account and period. Their names, joined with ";", go into a single error
            // on the first bill, and allocation is abandoned.
            List<Long> manuOrgIds =
                    AcaCloseAccountHelper.isCloseAccount(calOrgId, costAccountId, manuOrgIdSet, periodId);

            if (CollectionUtils.isNotEmpty(manuOrgIds)) {
                QFilter qfId = new QFilter("id", "in", manuOrgIds);
                DynamicObjectCollection manuOrgNames =
                        QueryServiceHelper.query("bos_org", "name", new QFilter[] {qfId});
                // If the closed ids resolve to no org names, no error is raised and allocation
                // goes ahead.
                if (CollectionUtils.isNotEmpty(manuOrgNames)) {
                    List<String> names =
                            manuOrgNames.stream().map(manuOrgName -> manuOrgName.getString("name"))
                                    .collect(Collectors.toList());
                    manuOrgNameTip = StringUtils.join(names, ";");
                    this.addErrorMessage(datas[0],
                            ResManager
                                    .LoadKDString(String.format(
                                            ResManager.loadKDString(
                                                    "分配失败：成本账簿“%1$s”和生产组织“%2$s”组合下“当前期间”已关账。",
                                                    "MatAllocateOpValidator_24",
                                                    "macc-aca-opplugin"),
                                            costAccountName, manuOrgNameTip),
                                            "MatAllocateOpValidator_0"));
                    return;
                }
            }
        }

        // A non-empty string means the mutex for this cost account could not be taken; the message
        // is formatted with the account name and the batch stops. The finally block releases the
        // mutex even if the engine throws, so later runs on the account are not blocked.
        String lockErrStr =
                AcaMutexHelper.requireMutex(AcaMutexEnum.MATALLOC_ALLOCATE, costAccountId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            this.addErrorMessage(datas[0], String.format(lockErrStr, costAccountName));
            return;
        }
        try {
            // The engine receives only the ids of the bills that passed checkAlloc.
            AllocResult allocResult = AcaMatAllocHelper.doAlloc(commonMap.keySet());
            this.showAfterAlgoxTips4Alloc(datas, allocResult);
        } finally {
            AcaMutexHelper.releaseMutex(AcaMutexEnum.MATALLOC_ALLOCATE, costAccountId);
        }

    }

    /**
     * Moves a bill that has entries from the allocated status to the confirmed status, marks it
     * audited, stamps the audit date and returns it for saving. Any other status, or no entries,
     * gives an error and null.
     */
    private DynamicObject confirm(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();

        DynamicObjectCollection entrys = item.getDynamicObjectCollection("entryentity");
        if (!CadEmptyUtils.isEmpty(entrys)
                && ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()
                .equalsIgnoreCase(item.getString("allocstatus"))) {
            item.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            item.set("billstatus", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
            item.set("auditdate", TimeServiceHelper.now());
            return item;
        } else {
            String aTips = ResManager.loadKDString("不能确认。非分配状态。",
                    "MatAllocateOpValidator_9", "macc-aca-opplugin");
            this.addErrorMessage(dataEntity, String.format(aTips));
        }
        return null;
    }

    /**
     * Checks vouchers before status, so a bill with a voucher is reported for that reason alone. A
     * confirmed bill goes back to the allocated status and the staged bill status; any other
     * status gives an error and null.
     */
    private DynamicObject unconfirm(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        boolean hasVoucher = !this.checkVoucher(dataEntity);
            if (hasVoucher) {
                String aTips = ResManager.loadKDString("不能反确认。已经生成了凭证。",
                        "MatAllocateOpValidator_10", "macc-aca-opplugin");
                this.addErrorMessage(dataEntity, String.format(aTips));
                return null;
            }
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equalsIgnoreCase(
                    item.getString("allocstatus"))) {
                item.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                item.set("billstatus", BillBaseEnum.BILL_STATUS_STAGED.getValue());
                return item;
            } else {
                String aTips = ResManager.loadKDString("不能反确认。非已确认状态。",
                        "MatAllocateOpValidator_11", "macc-aca-opplugin");
                this.addErrorMessage(dataEntity, String.format(aTips));
            }
        return null;
    }

    /**
     * <p>Description:是否未生成凭证 true：未生成凭证 false：已生成凭证
     * </p>
     */
    private boolean checkVoucher(ExtendedDataEntity dataEntity) {
        DynamicObject matAlloc = dataEntity.getDataEntity();
        String voucherNum = matAlloc.getString("vouchernum");
        // Any non-empty voucher number counts as a generated voucher.
        if (!StringUtils.isEmpty(voucherNum)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the bill's period is its cost account's current period; otherwise it
     * reports an error naming the operation. The operation label is resolved first, and an unknown
     * key returns false without a message.
     */
    private boolean isCurPeriod(ExtendedDataEntity dataEntity, String operateKey,
                                Map<Long, Long> costaccountPeriodMap) {
        String operateKeyStr = "";
        boolean flag = true;
        switch (operateKey) {
            case "op_allocate":
                operateKeyStr = ResManager
                        .loadKDString("分配", "MatAllocateOpValidator_13", "macc-aca-opplugin");
                break;
            case "op_confirm":
                operateKeyStr = ResManager
                        .loadKDString("确认", "MatAllocateOpValidator_14", "macc-aca-opplugin");
                break;
            case "op_unconfirm":
                operateKeyStr = ResManager
                        .loadKDString("反确认", "MatAllocateOpValidator_15", "macc-aca-opplugin");
                break;
            default:
                return false;
        }
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObject costaccount = item.getDynamicObject("costaccount");
        DynamicObject period = item.getDynamicObject("period");
        Long curPeriodId = costaccountPeriodMap.get(costaccount.getLong("id"));
        // A missing current period is not cached, so it is looked up again for the next bill of
        // that account, and each such bill fails.
        if (curPeriodId == null) {
            DynamicObject dyn = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            if (dyn != null) {
                curPeriodId = dyn.getLong("id");
                costaccountPeriodMap.put(costaccount.getLong("id"), curPeriodId);
            }
        }
        // longValue makes this a numeric comparison rather than a comparison of Long objects.
        if (curPeriodId == null || period.getLong("id") != curPeriodId.longValue()) {
            flag = false;
            String atips = String.format(ResManager.loadKDString(
                    "“%s”失败：不允许对以前期间的数据进行操作。", "MatAllocateOpValidator_23", "macc-aca-opplugin"),
                    operateKeyStr);
            this.addErrorMessage(dataEntity, atips);
        }
        return flag;
    }

    /**
     * <p>
     * 单据是否可进行辅料分配：
     * </p>
     * <p>
     * 1.未完成分配
     * </p>
     * <p>
     * 2.未确认分配结果
     * </p>
     * <p>
     * 3.分配标准不为空
     * </p>
     * <p>
     * 4.未手工分配
     * </p>
     */
    private boolean checkAlloc(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        // A cost object on the header, or the direct use type, counts as already allocated.
        if (item.getDynamicObject("costobject") != null
                || ScaAllocEnum.USETYPE_DRIECT.getValue().equals(item.getString("usetype"))) {
            String aTips = String.format(
                    ResManager.loadKDString("不能分配。%s单据已完成分配。", "MatAllocateOpValidator_18",
                            "macc-aca-opplugin"),
                    item.getString("billno"));
            this.addErrorMessage(dataEntity, aTips);
            return false;
        }
        // Confirmed bills are rejected before the cost driver and manual type are checked, so each
        // bill gets at most one message here.
        if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()
                .equalsIgnoreCase(item.getString("allocstatus"))) {
            String aTips = ResManager.loadKDString("不能分配。当前记录已经确认分配结果。",
                    "MatAllocateOpValidator_19", "macc-aca-opplugin");
            this.addErrorMessage(dataEntity, aTips);
            return false;
        } else {
            if (item.getString("costdriver") == null) {
                String aTips = ResManager.loadKDString("不能分配。“分配标准”为空。",
                        "MatAllocateOpValidator_20", "macc-aca-opplugin");
                this.addErrorMessage(dataEntity, aTips);
                return false;
            }
            if (ScaAllocEnum.ALLOCTYPE_MANUAL.getValue()
                    .equalsIgnoreCase(item.getString("alloctype"))) {
                String aTips = ResManager.loadKDString("不能分配。当前记录已经进行过手动分配。",
                        "MatAllocateOpValidator_21", "macc-aca-opplugin");
                this.addErrorMessage(dataEntity, aTips);
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the engine result back to the bills. When the report has an error, every bill passed in
     * gets the same message. Otherwise, only the bills whose id, as a string, has a non-empty
     * reason get a message.
     */
    private void showAfterAlgoxTips4Alloc(ExtendedDataEntity[] datas, AllocResult result) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject item = dataEntity.getDataEntity();
            if (result.isReportContainError()) {
                String aTips =
                        ResManager.loadKDString("分配失败，请查看分配报告。", "MatAllocateOpValidator_26", "macc-aca-opplugin");
                this.addErrorMessage(dataEntity, aTips);
            } else {
                for (String number : result.getReasonMap().keySet()) {
                    if (StringUtils.equals(number, item.getString("id"))
                            && StringUtils.isNotEmpty(result.getReasonMap().get(number))) {
                        String aTips =
                                ResManager.loadKDString("分配失败。", "MatAllocateOpValidator_22", "macc-aca-opplugin");
                        this.addErrorMessage(dataEntity, aTips);
                    }
                }

            }

        }
    }

    /**
     * Applies only to the public use type. Returns the 1-based position, not the seq, of the first
     * entry whose cost object material equals the header material, or null when none matches. For
     * example, a match in the third entry returns 3.
     */
    private Integer validateIsSameMaterial(DynamicObject mainData) {

        if (ScaAllocEnum.USETYPE_PUBLIC.getValue().equals(mainData.getString("usetype"))) {
            Long materialId = mainData.getLong("material.id");
            DynamicObjectCollection allocDetails = mainData.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < allocDetails.size(); i++) {
                DynamicObject allocDetail = allocDetails.get(i);
                Long subMaterial = allocDetail.getLong("costobejctentry.material.id");
                if (materialId.longValue() == subMaterial.longValue()) {
                    return i + 1;
                }
            }
        }
        return null;
    }

}
