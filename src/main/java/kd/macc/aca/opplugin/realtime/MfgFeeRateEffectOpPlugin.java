/*
 * Effect operation for aca_mfgplanfeerate bills, carried out entirely inside a validator. Each
 * bill in status A is given effect and expiry dates, set to E, and saved at once with
 * SaveServiceHelper.update. getQFilter builds the shared match: same org, cost book, cost center
 * and calculation type, status E, and not the bill itself. Both getMaxExpDateBill and
 * existsEffectData query through it. When the org's effect parameter is on, the matching effective
 * bill with the latest expiry is expired in favour of the new one. When it is off, any matching
 * effective bill blocks the new one with a fatal error.
 */
package kd.macc.aca.opplugin.realtime;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.DateUtils;

public class MfgFeeRateEffectOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator and getQFilter read these fields. costcenter and calctype are part of the
        // duplicate match, and name is read from org, costaccount and costcenter for the error
        // text.
        List<String> fieldKeys = e.getFieldKeys();
        //单据编号
        fieldKeys.add("billno");
        //核算组织
        fieldKeys.add("org");
        //成本账簿
        fieldKeys.add("costaccount");
        //成本中心
        fieldKeys.add("costcenter");
        //生效日期
        fieldKeys.add("effectdate");
        //过期日期
        fieldKeys.add("expdate");
        //生效状态
        fieldKeys.add("effectstatus");
        //计算公式
        fieldKeys.add("calctype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity refExtendedDataEntity : dataEntities) {
                    DynamicObject refDataEntity = refExtendedDataEntity.getDataEntity();
                    //生效日期
                    Date effectDate = refDataEntity.getDate("effectdate");
                    // A bill without its own effect date falls back to DateUtils' default. In the
                    // parameter-on path this value is replaced by the current time when an older
                    // bill is expired.
                    if (effectDate == null) {
                        effectDate = DateUtils.getDefaultEffectDate();
                    }
                    //过期日期
                    Date expDate = DateUtils.getDeFaultExpDate();
                    //生效状态
                    String effectStatus = "E";
                    DynamicObject accountOrg = (DynamicObject) refDataEntity.get("org");
                    DynamicObject costAccount = (DynamicObject) refDataEntity.get("costaccount");
                    // Bills missing an org or cost book are skipped with no error and no update.
                    // This also guarantees getQFilter never returns null further down this loop.
                    if (accountOrg == null || costAccount == null) {
                        continue;
                    }
                    //单据状态
                    String status = refDataEntity.getString("effectstatus");
                    // Only status A can be made effective. Bills in any other status get a fatal
                    // error and are left unchanged.
                    if (!"A".equals(status)) {  //非未生效
                        this.addFatalErrorMessage(refExtendedDataEntity,
                            ResManager.loadKDString("生效失败，单据状态不为“未生效”。",
                                "MfgFeeRateEffectOpPlugin_0", "macc-aca-opplugin"));
                        continue;
                    }
                    //更新原有单据状态

                    //校验是否已存在同样的费用分摊单据生效。如果需要更新生效，则直接生效
                    if (isEnableEffectByOrg(accountOrg.getLong("id"))) {
                        // Example: two effective bills P and Q match, and Q has the later expiry.
                        // Q gets expdate set to now and status F, and the new bill takes now as
                        // its effect date, so Q's period ends where the new one starts. P is not
                        // touched and stays E.
                        DynamicObject maxExpDateBill = getMaxExpDateBill(refDataEntity);
                        if (maxExpDateBill != null) {
                            effectDate = new Date();
                            maxExpDateBill.set("expdate", effectDate);
                            maxExpDateBill.set("effectstatus", "F");
                            // The older bill is written in its own save call, before the current
                            // bill is updated below.
                            SaveServiceHelper.update(maxExpDateBill);
                        }
                    } else {
                        // With the parameter off, any other effective bill with the same key
                        // blocks activation instead of being expired.
                        if (existsEffectData(refDataEntity)) {
                            DynamicObject costCenter = refDataEntity.getDynamicObject("costcenter");
                            StringBuilder sbTip = new StringBuilder();
                            sbTip.append(String.format(ResManager.loadKDString("已存在核算组织“%1$s”与成本账簿“%2$s”组合数据",
                                    "MfgFeeRateEffectOpPlugin_1", "macc-aca-opplugin"),
                                accountOrg.getString("name"), costAccount.getString("name")));
                            // Cost center is optional, so the message mentions it only when the
                            // bill has one.
                            if (costCenter != null) {
                                sbTip.append(String.format(ResManager.loadKDString("+【%s】成本中心",
                                    "MfgFeeRateEffectOpPlugin_2", "macc-aca-opplugin"), costCenter.getString("name")));
                            }

                            String calcType = refDataEntity.getString("calctype");
                            String calcTypeName = "";
                            // Only calctype F (by output) and R (by resource hours) have display
                            // names. Any other code leaves the name empty in the message.
                            if ("F".equals(calcType)) {
                                calcTypeName = ResManager.loadKDString("按产量计算",
                                    "MfgFeeRateEffectOpPlugin_3", "macc-aca-opplugin");
                            } else if ("R".equals(calcType)) {
                                calcTypeName = ResManager.loadKDString("按资源工时计算",
                                    "MfgFeeRateEffectOpPlugin_4", "macc-aca-opplugin");
                            }

                            sbTip.append(String.format(ResManager.loadKDString("+下【%s】的生效数据，当前单据不能生效",
                                    "MfgFeeRateEffectOpPlugin_5", "macc-aca-opplugin"), calcTypeName));

                            // After the fatal error, continue skips the update, so the bill stays
                            // in status A.
                            this.addFatalErrorMessage(refExtendedDataEntity, sbTip.toString());
                            continue;

                        }
                    }

                    //生效更新当前单据
                    refDataEntity.set("effectdate", effectDate);
                    refDataEntity.set("expdate", expDate);
                    refDataEntity.set("effectstatus", effectStatus);

                    // The current bill is persisted here, directly from the validator, with its
                    // new dates and status.
                    SaveServiceHelper.update(refDataEntity);
                }
            }
        });
    }

    /**
     * 获取同核算组织+成本账簿+成本中心+计算公式+过期日期最大的（为null不考虑）单据
     */
    private DynamicObject getMaxExpDateBill(DynamicObject dataEntity) {
        // getQFilter returns null only when org or cost book is missing. The validator skips such
        // bills before calling this, so the array is non-null here.
        QFilter[] qFilter = getQFilter(dataEntity);
        DynamicObject[] sourceDataArr = BusinessDataServiceHelper.load("aca_mfgplanfeerate", "id,effectdate,expdate,effectstatus", qFilter);
        DynamicObject maxExpDateBill = null;
        // Matches with a null expdate are ignored. If nothing matches, or every match has a null
        // expdate, null is returned and nothing is expired. On equal dates the first loaded bill
        // is kept, because only a strictly later date replaces it.
        for (DynamicObject source : sourceDataArr) {
            //取过期日期最大的
            Date expDate = source.getDate("expdate");
            if (expDate != null) {
                if (maxExpDateBill == null) {
                    maxExpDateBill = source;
                } else {
                    Date maxExpDate = maxExpDateBill.getDate("expdate");
                    if (expDate.compareTo(maxExpDate) > 0) {
                        maxExpDateBill = source;
                    }
                }
            }
        }
        return maxExpDateBill;
    }

    /**
     * 校验是否已存在同样的费用分摊单据生效
     */
    private boolean existsEffectData(DynamicObject dataEntity) {
        QFilter[] filters = getQFilter(dataEntity);
        // Null filters, from a bill without org or cost book, are treated as no conflict.
        if (filters == null) {
            return false;
        }

        return QueryServiceHelper.exists("aca_mfgplanfeerate", filters);
    }

    /**
     * 条件：核算组织+成本账簿+成本中心+计算公式+已生效
     */
    private QFilter[] getQFilter(DynamicObject dataEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        if (org == null || costAccount == null) {
            return null;
        }

        String calcType = dataEntity.getString("calctype");
        // The id filter keeps the bill from matching its own stored row. When the bill has no cost
        // center, the value is compared against 0L, so it matches stored bills whose cost center
        // value is 0.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "!=", dataEntity.getPkValue()),
                new QFilter("org", "=", org.getPkValue()),
                new QFilter("costaccount", "=", costAccount.getPkValue()),
                new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue()),
                new QFilter("calctype", "=", calcType),
                new QFilter("effectstatus", "=", "E")
        };

        return filters;
    }

    /**
     * 判定核算组织是否开启生效参数
     */
    private boolean isEnableEffectByOrg(Long orgId) {
        // This is the same parameter lookup the delete plugin uses, keyed by org id, app aca and
        // entity aca_mfgplanfeerate.
        return SysParamHelper.getEnableEffectByOrg(orgId, "aca", "aca_mfgplanfeerate");
    }
}
