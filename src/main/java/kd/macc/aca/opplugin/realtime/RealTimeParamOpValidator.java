/*
 * Rejects a real-time cost parameter when aca_realtimeparam already has another record with the
 * same org and billstatus "C". The error text gets a prefix that depends on the current operation
 * key.
 */
package kd.macc.aca.opplugin.realtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RealTimeParamOpValidator extends AbstractValidator {

    /**
     * 校验
     */
    @Override
    public void validate() {
        final ExtendedDataEntity[] datas = this.dataEntities;
        for (final ExtendedDataEntity dataEntity : datas) {
            final DynamicObject realTimeParam = dataEntity.getDataEntity();
            final long id = realTimeParam.getLong("id");
            // The org id is read through the org reference, which RealTimeParamOpPlugin loads in
            // onPreparePropertys.
            final long orgId = realTimeParam.getLong("org.id");
            final QFilter orgFilter = new QFilter("org", "=", orgId);
            // Excluding the bill's own id lets an already audited record be saved or audited again
            // without matching itself.
            orgFilter.and("id", "!=", id);
            orgFilter.and("billstatus", "=", "C");

            // 根据核算组织过滤重复的已审核实时成本参数
            final boolean isExist = QueryServiceHelper.exists("aca_realtimeparam", orgFilter.toArray());
            if (isExist) {
                String operate = "";
                // Only the keys save, submit and audit get a prefix. Any other operation key
                // leaves operate empty, so the message is just the info text.
                switch (getOperateKey()) {
                    case "save":
                        operate = ResManager.loadKDString("保存失败。", "RealTimeParamOpValidator_4", "macc-aca-opplugin", new Object[0]);
                        break;
                    case "submit":
                        operate = ResManager.loadKDString("提交失败。", "RealTimeParamOpValidator_5", "macc-aca-opplugin", new Object[0]);
                        break;
                    case "audit":
                        operate = ResManager.loadKDString("审核失败。", "RealTimeParamOpValidator_6", "macc-aca-opplugin", new Object[0]);
                        break;
                }

                final String info = ResManager.loadKDString("当前核算组织下已存在实时成本参数设置。", "RealTimeParamOpValidator_3", "macc-aca-opplugin", new Object[0]);
                addErrorMessage(dataEntity, operate + info);
            }
        }
    }
}
