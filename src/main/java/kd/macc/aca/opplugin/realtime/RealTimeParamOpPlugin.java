/*
 * Operation plugin that loads the org field and registers RealTimeParamOpValidator, which blocks
 * the operation when another audited real-time cost parameter exists for the same org.
 */
package kd.macc.aca.opplugin.realtime;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class RealTimeParamOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new RealTimeParamOpValidator());
    }


    /**
     * 加载操作需要的字段属性
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
    }


}
