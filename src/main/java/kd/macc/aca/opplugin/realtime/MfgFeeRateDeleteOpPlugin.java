/*
 * Delete operation for manufacturing overhead plan rate bills, checked by one inline validator per
 * bill. A bill is rejected when a result in aca_mfgplanfeeresult points to it through planrateid.
 * When its org has the effect parameter enabled for aca_mfgplanfeerate, the bill is also rejected
 * if its effect status is E or F.
 */
package kd.macc.aca.opplugin.realtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;

import org.apache.commons.lang3.StringUtils;

public class MfgFeeRateDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The validator reads org to look up the effect parameter and effectstatus to decide
        // whether deletion is allowed.
        fieldKeys.add("org");
        fieldKeys.add("effectstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity refDataEntity : dataEntities) {
                    // Both checks run on every bill without stopping early, so one bill can
                    // receive two error messages.
                    DynamicObject checkData = refDataEntity.getDataEntity();
                    // 如果已经生成了制造费用计划费率计算结果，则不允许删除
                    QFilter idQFilter = new QFilter("planrateid", "=", checkData.getLong("id"));
                    // A single result row whose planrateid equals this bill's id is enough to
                    // block the delete.
                    if (QueryServiceHelper.exists("aca_mfgplanfeeresult", idQFilter.toArray())) {
                        this.addErrorMessage(refDataEntity,
                            ResManager.loadKDString("当前单据已经生成了制造费用计划费率计算结果单，不允许删除。",
                                "MfgFeeRateDeleteOpPlugin_0", "macc-aca-opplugin"));
                    }

                    // The status check applies only when the bill's org has effect control
                    // switched on. Otherwise this validator accepts any effect status.
                    if (SysParamHelper.getEnableEffectByOrg(checkData.getLong("org.id"), "aca", "aca_mfgplanfeerate")) {
                        String effectStatus = checkData.getString("effectstatus");
                        if (StringUtils.equalsAny(effectStatus,"E", "F")){
                            // The status word inserted into the message depends on the code: E
                            // gives 已生效 (effective) and F gives 已失效 (expired).
                            String errorMsg = String.format(ResManager.loadKDString("单据状态为%s，不允许删除单据。",
                                    "MfgFeeRateDeleteOpPlugin_1", "macc-aca-opplugin"),
                                    "E".equals(effectStatus) ? ResManager.loadKDString("已生效",
                                            "MfgFeeRateDeleteOpPlugin_2", "macc-aca-opplugin") : ResManager.loadKDString("已失效",
                                            "MfgFeeRateDeleteOpPlugin_3", "macc-aca-opplugin"));

                            this.addErrorMessage(refDataEntity, ResManager.loadKDString(
                                    errorMsg,"DiyCostDriverDeleteOpPlugin_2",
                                    "MfgFeeRateDeleteOpPlugin_4"));
                        }
                    }
                }
            }
        });
    }

}
