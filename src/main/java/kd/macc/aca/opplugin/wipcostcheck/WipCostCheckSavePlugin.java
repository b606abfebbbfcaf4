/*
 * Save-operation plugin for the aca_wipcostchecksave entity. It loads that entity's properties and
 * validates each row's production organization, cost center, cost object and cost account against
 * the row's accounting organization. The same validator flags rows that repeat another row in the
 * same save batch. Before the operation transaction, it fills in the modifier and modify time when
 * they are empty.
 */
package kd.macc.aca.opplugin.wipcostcheck;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 在产品成本核算保存操作插件
 *
 */
public class WipCostCheckSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every property of the entity so the fields read later (org, manuorg, costcenter,
        // costobject, costaccount, modifier, modifytime) are loaded with each row.
        fieldKeys.addAll(EntityPropertyHelper.getPropertys("aca_wipcostchecksave"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Holds one key per row that passed all checks, and only for this batch, so
                // duplicates are detected among the rows being saved together, not against stored
                // data.
                HashSet<String> keyStrSet = new HashSet<>();
                StringBuilder keyBuilder = new StringBuilder();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // One builder is reused across rows, so it must be cleared here or each key
                    // would carry the previous row's parts.
                    keyBuilder.setLength(0);
                    DynamicObject data = dataEntity.getDataEntity();
                    DynamicObject manuorg = data.getDynamicObject("manuorg");
                    Long orgId = data.getLong("org.id");
                    // A row with no accounting organization gets no checks and adds no key, so it
                    // can never be reported as a duplicate.
                    if (CadEmptyUtils.isEmpty(orgId)) {
                        continue;
                    }
                    // 校验用户是否有核算组织下有权限的生产组织。
                    if (Objects.nonNull(manuorg)) {
                        // The permitted production organizations are looked up again for every row
                        // that has a production organization, using the row's accounting
                        // organization and the aca_wipcostchecksave entity.
                        List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "aca_wipcostchecksave", "aca");
                        if (manuOrg.isEmpty()) {
                            // 保存失败：该用户没有核算组织下没有有权限的生产组织。
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败：该用户没有核算组织下没有有权限的生产组织。", "WipCostCheckSavePlugin_0", "macc-aca-opplugin")));
                            // Each continue stops the row at its first error, and the row's key is
                            // never added, so a failing row cannot make a later row count as a
                            // duplicate.
                            continue;
                        }
                        if (!manuOrg.contains(manuorg.getLong("id"))) {
                            // 保存失败：该用户没有生产组织“%s”的权限或者该生产组织与核算组织间的委托关系不正确。
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败：该用户没有生产组织“%s”的权限或者该生产组织与核算组织间的委托关系不正确。", "WipCostCheckSavePlugin_1", "macc-aca-opplugin"), manuorg.getString("name")));
                            continue;
                        }
                        // Key parts are appended in a fixed order (production organization, cost
                        // center, cost object, cost account), then the accounting organization.
                        // Each present part is followed by "@". For example, production
                        // organization 10, no cost center, cost object 30, cost account 40 and
                        // accounting organization 1 give "10@30@40@1".
                        keyBuilder.append(manuorg.getLong("id")).append("@");
                    }

                    // 校验成本中心 字段必须与核算组织是对应关系
                    DynamicObject costcenter = data.getDynamicObject("costcenter");
                    if (Objects.nonNull(costcenter)) {
                        Long accountorgId = costcenter.getLong("accountorg.id");
                        if (orgId.compareTo(accountorgId) != 0) {
                            // 保存失败：该成本中心与核算组织间的对应关系不正确。
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败：该成本中心与核算组织间的对应关系不正确。", "WipCostCheckSavePlugin_2", "macc-aca-opplugin")));
                            continue;
                        }
                        keyBuilder.append(costcenter.getLong("id")).append("@");
                    }

                    DynamicObject costobject = data.getDynamicObject("costobject");
                    if(Objects.nonNull(costobject)){
                        Long accountorgId = costobject.getLong("org.id");
                        if (orgId.compareTo(accountorgId) != 0) {
                            // 保存失败：该成本核算对象与核算组织间的对应关系不正确。
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败：该成本核算对象与核算组织间的对应关系不正确。", "WipCostCheckSavePlugin_3", "macc-aca-opplugin")));
                            continue;
                        } else if( Objects.nonNull(costcenter)) {
                            Long costcenterId = costobject.getLong("costcenter.id");
                            if (Long.compare(costcenterId, costcenter.getLong("id")) != 0) {
                                // 保存失败：该成本核算对象与成本中心的对应关系不正确。
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败：该成本核算对象与成本中心的对应关系不正确。", "WipCostCheckSavePlugin_4", "macc-aca-opplugin")));
                                continue;
                            }
                        }

                        // The cost object id is appended before the production organization check.
                        // If that check fails, the row is skipped, so the partial key is
                        // discarded.
                        keyBuilder.append(costobject.getLong("id")).append("@");

                        if( Objects.nonNull(manuorg)) {
                            Long manuorgId = costobject.getLong("manuorg.id");
                            if (Long.compare(manuorgId, manuorg.getLong("id")) != 0) {
                                // 保存失败：该成本核算对象与生产组织的对应关系不正确。
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败：该成本核算对象与生产组织的对应关系不正确。", "WipCostCheckSavePlugin_5", "macc-aca-opplugin")));
                                continue;
                            }
                        }
                    }

                    DynamicObject costaccount = data.getDynamicObject("costaccount");
                    if(Objects.nonNull(costaccount)){
                        keyBuilder.append(costaccount.getLong("id")).append("@");
                    }

                    // 数据重复性判断 生产组织、成本中心、核算组织、成本核算对象、账簿
                    String key = keyBuilder.append(orgId).toString();
                    // The first row with a given key is accepted, and each later row with the same
                    // key in the batch gets this error.
                    if( keyStrSet.contains(key)){
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，在本次保存中,存在与本条数据相同的,核算组织,生产组织,成本中心,账簿,成本核算对象的数据。", "WipCostCheckSavePlugin_6", "macc-aca-opplugin")));
                    }else {
                        keyStrSet.add(key);
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 设置修改人与修改时间
            Object modifier = dataEntity.get("modifier");
            // Only empty values are filled, so a modifier already set on the row is kept.
            if (modifier == null) {
                // The modifier becomes the id of the user making the current request.
                dataEntity.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
            }

            Date modifytime = dataEntity.getDate("modifytime");
            if (modifytime == null) {
                dataEntity.set("modifytime", new Date());
            }
        }
    }
}
