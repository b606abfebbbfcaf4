/*
 * Rejects a save when another aca_proextraprice record with a different id has the same
 * combination of org, cost account, production org, cost center and material. Material version and
 * price-affecting auxiliary property are added when they apply. For each entity it builds query
 * filters and a "+"-joined tip naming the combination, then runs an existence query. Effective
 * dates are not part of the filters, so any matching record counts, whatever its period.
 */
package kd.macc.aca.opplugin.basedata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.opplugin.AcaCommonOp;

public class ProductExtraPriceUniqeValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The filter list and tip builder are shared across the loop and are cleared at the start
        // of every entity.
        List<QFilter> qFilters = new ArrayList<>(10);
        StringBuilder tipBuilder = new StringBuilder();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            qFilters.clear();
            tipBuilder.setLength(0);
            DynamicObject dataEntityDy = dataEntity.getDataEntity();
            DynamicObject org = dataEntityDy.getDynamicObject("org");
            DynamicObject costaccount = dataEntityDy.getDynamicObject("costaccount");
            // Entities missing org or cost account are skipped here without any query.
            if (org != null && costaccount != null) {
                qFilters.add(new QFilter("org", "=", org.getPkValue()));
                qFilters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));
                tipBuilder.append(org.getString("name")).append("+");
                tipBuilder.append(costaccount.getString("name")).append("+");
                DynamicObject manuorg = dataEntityDy.getDynamicObject("manuorg");
                // A missing production org or cost center is matched as id 0, so empty values only
                // collide with empty values.
                if (manuorg == null) {
                    qFilters.add(new QFilter("manuorg", "=", 0L));
                } else {
                    qFilters.add(new QFilter("manuorg", "=", manuorg.getPkValue()));
                    tipBuilder.append(manuorg.getString("name")).append("+");
                }

                DynamicObject costcenter = dataEntityDy.getDynamicObject("costcenter");
                if (costcenter == null) {
                    qFilters.add(new QFilter("costcenter", "=", 0L));
                } else {
                    qFilters.add(new QFilter("costcenter", "=", costcenter.getPkValue()));
                    tipBuilder.append(costcenter.getString("name")).append("+");
                }

                DynamicObject material = dataEntityDy.getDynamicObject("material");
                // Without a material no existence query runs for the entity.
                if (material != null) {
                    qFilters.add(new QFilter("material", "=", material.getPkValue()));
                    tipBuilder.append(material.getString("name"));
                    Long materialId = material.getLong("id");
                    qFilters.add(new QFilter("material.id", "=", materialId));
                    boolean enableVersion = material.getBoolean("isenablematerialversion");
                    DynamicObject matVersion = dataEntityDy.getDynamicObject("matversion");
                    // Version filters only when the material uses versions and a version is
                    // chosen.
                    if (enableVersion && matVersion != null) {
                        Long matVersionId = matVersion.getLong("id");
                        tipBuilder.append("+").append(matVersion.getString("name"));
                        qFilters.add(new QFilter("matversion.id", "=", matVersionId));
                    }

                    boolean isUseAuxpty = material.getBoolean("isuseauxpty");
                    if (isUseAuxpty) {
                        boolean isaffectprice = false;
                        DynamicObjectCollection auxptyentry = material.getDynamicObjectCollection("auxptyentry");
                        Iterator<DynamicObject> iterator = auxptyentry.iterator();

                        while(iterator.hasNext()) {
                            DynamicObject aux = iterator.next();
                            if (aux.getBoolean("isaffectprice")) {
                                isaffectprice = true;
                                break;
                            }
                        }

                        DynamicObject auxpty = dataEntityDy.getDynamicObject("auxpty");
                        // The auxiliary property filters only when it affects price and one is
                        // chosen; the tip then shows its text from AcaCommonOp.getAuxptyInfo.
                        if (isaffectprice && auxpty != null) {
                            Set<Long> auxptyIdSet = material.getDynamicObjectCollection("auxptyentry").stream().map((dynamicObject) -> {
                                return dynamicObject.getLong("auxpty.id");
                            }).collect(Collectors.toSet());
                            Long auxptyId = auxpty.getLong("id");
                            tipBuilder.append("+").append(AcaCommonOp.getAuxptyInfo(auxptyIdSet, (String)auxpty.get(1)));
                            qFilters.add(new QFilter("auxpty.id", "=", auxptyId));
                        }
                    }

                    // The record's own id is excluded so that re-saving it does not report itself.
                    qFilters.add(new QFilter("id", "!=", dataEntityDy.getPkValue()));
                    boolean exists = QueryServiceHelper.exists("aca_proextraprice", qFilters.toArray(new QFilter[0]));
                    if (exists) {
                        // For example, org O1, book B1 and material M1 with no production org or
                        // cost center give the tip "O1+B1+M1".
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败：已经存在“%s”组合的数据。", "ProductExtraPriceUniqeValidator_0", "macc-aca-opplugin", new Object[0]), tipBuilder.toString()));
                    }

                    tipBuilder.setLength(0);
                }
            }
        }

    }
}
