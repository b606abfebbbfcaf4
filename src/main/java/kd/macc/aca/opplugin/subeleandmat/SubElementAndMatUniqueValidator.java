/*
 * Checks subelement-and-material records before they are saved. Each entry row must name exactly
 * one of a material or a material group, with no repeats inside the record. The record must also
 * not overlap an existing aca_subelementandmat record of the same org in the validity window on a
 * shared material or group. For each entity, the row checks fill id sets, which become query
 * filters together with org, manufacturing-org and date conditions. Rows from the query are then
 * compared with the entries, and the first clash is reported. The working collections are shared
 * across entities and are cleared at the end of each pass.
 */
package kd.macc.aca.opplugin.subeleandmat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

public class SubElementAndMatUniqueValidator extends AbstractValidator {

	@Override
	public void validate() {
		//物料和物料分类+既有效期存在不唯一
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Holds the distinct material ids of the current entity's rows. After the row loop it
        // feeds the material part of the query filter.
        HashSet<Long> materialIdToFlag = new HashSet<>(16);
        HashSet<Long> groupMaterialIdToFlag = new HashSet<>(16);
        ArrayList<QFilter> qFilters = new ArrayList<>(10);
        // These names are set only when multi-factory is enabled and a manufacturing org is filled
        // in. They are used only for message text and are reset after each entity.
        String manuorgName = "";
        String manuorgNumber = "";
        // One builder is reused to turn ids into string keys. setLength(0) after each use keeps
        // one key from leaking into the next.
        StringBuilder keyBuilder = new StringBuilder();
        HashSet<String> materialIdSameSet = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject subElementAndMat = dataEntity.getDataEntity();
			String number = subElementAndMat.getString("number");
			DynamicObject org = subElementAndMat.getDynamicObject("org");
			String orgNumber = org.getString("number");
            String orgName = org.getString("name");
			DynamicObjectCollection entrys = subElementAndMat.getDynamicObjectCollection("entryentity");
			//明细分录未填写提示
			if(CollectionUtils.isEmpty(entrys)){
				// Records the error but keeps going, so the date, org and existing-record checks
				// still run for this entity.
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，编号为 %s 的数据，明细信息未填写，请先填写明细信息。", "SubElementAndMatUniqueValidator_0", "macc-aca-opplugin",
						new Object[0]), number));
			}
			for(int i= 0;i<entrys.size();i++) {
				DynamicObject entry = entrys.get(i);
				//物料字段和物料分类字段不能同时为空或同时不为空
				Long materialId = entry.getLong("material.id");
				Long materialgroupId = entry.getLong("materialgroup.id");
				//物料 和 物料分类编码 不能同时为空或同时不为空
				if((checkLongIsNotNull(materialId) && checkLongIsNotNull(materialgroupId))
						|| (!checkLongIsNotNull(materialId) && !checkLongIsNotNull(materialgroupId))) {
					// This is an exclusive-or rule. A row with material 1001 and group 0 passes.
					// Rows where both are set, or both are null or 0, fail and are reported with a
					// 1-based row number.
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，编号为 %1$s 的数据，第 %2$s 行，不符合规范， 物料 和 物料分类编码 ，请选择一个填写。", "SubElementAndMatUniqueValidator_16", "macc-aca-opplugin",
							new Object[0]), number,i+1));
				}else {
					//分录物料编码重复校验
					if(materialId != null && 0 != materialId) {
                        // The key is the id's decimal text, so id 1001 becomes "1001".
                        String key = keyBuilder.append(materialId).toString();
                        keyBuilder.setLength(0);
                        if (materialIdSameSet.contains(key)) {
                            //物料编码重复校验
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，编号为 %1$s 的数据，第 %2$s 行， 物料编码组合重复 ，请检查。", "SubElementAndMatUniqueValidator_17", "macc-aca-opplugin",
                                             new Object[0]), number, (i + 1)));
							// Skips the rest of this row. Only the first occurrence of a material
							// is added to the sets.
							continue;
                        }
                        materialIdToFlag.add(materialId);
                        materialIdSameSet.add(key);
                    }
					//分录物料分类重复校验
					if(materialgroupId != null && 0 != materialgroupId ) {
						// The first sighting of a group id is kept. Later rows with the same id
						// are flagged.
						if(!groupMaterialIdToFlag.contains(materialgroupId)) {
							groupMaterialIdToFlag.add(materialgroupId);
						}else {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，编号为 %1$s 的数据，第 %2$s 行， 物料分类编码重复，请检查。", "SubElementAndMatUniqueValidator_18", "macc-aca-opplugin",
									new Object[0]), number,i+1));
						}
					}
				}
			}
			// Multi-factory mode decides whether the manufacturing org becomes part of the
			// uniqueness scope.
			boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id")); //判断核算组织是否开启多工厂
			DynamicObject manuorg = subElementAndMat.getDynamicObject("manuorg");
            //核算组织条件
            QFilter orgIdQf = new QFilter("org", "=", org.getPkValue());
            // Excludes the record being saved itself, so an edit does not clash with its own
            // stored version.
            QFilter idQf = new QFilter("id", "!=", subElementAndMat.getPkValue());
            qFilters.add(orgIdQf);
            qFilters.add(idQf);
            // Also excludes the record whose id is in sourceid.
            qFilters.add(new QFilter("id", "!=", subElementAndMat.getLong("sourceid")));
            //生效和失效日期条件
            Date effectDate = subElementAndMat.getDate("effectdate");
			Date expDate = subElementAndMat.getDate("expdate");
			Date date = new Date();
			// A period that is already over is checked for overlap with existing periods. For
			// example, this record runs from day 10 to day 20 and an existing one from day 15 to
			// day 30. Since 15 <= 20 and 30 >= 10, they overlap. Otherwise only existing records
			// valid right now, or with both dates null, are matched.
			if(effectDate != null && expDate != null && expDate.compareTo(date) <= 0) {
				qFilters.add(new QFilter("effectdate", "<=", expDate));
				qFilters.add(new QFilter("expdate", ">=", effectDate));
			}else {
				QFilter dateQFilter = new QFilter("effectdate", "<=", date).and(new QFilter("expdate", ">=", date));
				QFilter nullDateQFilter = new QFilter("effectdate", "is null", null).and(new QFilter("expdate", "is null", null));
				qFilters.add(dateQFilter.or(nullDateQFilter));
			}
            if (isOrgEnableMultiFactory) {
                if (manuorg != null) {
                    manuorgName = manuorg.getString("name");
                    manuorgNumber = manuorg.getString("number");
                    QFilter manuorgQf = new QFilter("manuorg", "=", manuorg.getPkValue());
                    qFilters.add(manuorgQf);
                } else {
                    // An id of 0 is matched, meaning existing records that have no manufacturing
                    // org.
                    QFilter manuorgQf = new QFilter("manuorg", "=", 0L);
                    qFilters.add(manuorgQf);
                }
            } else {
                // Filling in a manufacturing org without multi-factory is an error. In that branch
                // no manufacturing-org filter is added.
                if (manuorg != null) {
                    //保存失败，编号为-的数据未开启多工厂，请勿填写生产组织
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，编号为 %s 的数据未开启多工厂，请勿填写生产组织。", "SubElementAndMatUniqueValidator_6", "macc-aca-opplugin",
                            new Object[0]), number));
                } else {
                    QFilter manuorgQf = new QFilter("manuorg", "=", 0L);
                    qFilters.add(manuorgQf);
                }
            }
            // Existing records that share either a material or a group are fetched. If both sets
            // are empty, no material condition is added.
            if (materialIdToFlag.size() > 0 && groupMaterialIdToFlag.size() > 0) {
                qFilters.add(new QFilter("entryentity.material", "in", materialIdToFlag)
                        .or("entryentity.materialgroup", "in", groupMaterialIdToFlag));
            } else if (materialIdToFlag.size() > 0) {
                qFilters.add(new QFilter("entryentity.material", "in", materialIdToFlag));
            } else if (groupMaterialIdToFlag.size() > 0) {
                qFilters.add(new QFilter("entryentity.materialgroup", "in", groupMaterialIdToFlag));
            }
            // The query returns one row per entry of each matching record, newest effect date
            // first, so any reported clash comes from the latest-effective record.
            DataSet exists = QueryServiceHelper.queryDataSet("SubElementAndMatSaveValidatorQuery",
                    "aca_subelementandmat",

                    "number," +
                            "entryentity.material as materialId," +
                            "entryentity.matversion as matversion," +
                            "entryentity.auxpty as auxpty," +
                            "entryentity.materialgroup as materialgroupId," +
                            "effectdate",
                    qFilters.toArray(new QFilter[0]), "effectdate desc");
            //与已有单据的物料或物料分类重复校验，发现第一处重复即停止
            existLoop:
            for (Row exist : exists) {
				// A null id is appended as the text "null". The not-null check below keeps such
				// rows from matching.
				Long existMaterialId = exist.getLong("materialId");
                String existKey = keyBuilder.append(existMaterialId).toString();
                keyBuilder.setLength(0);
                Long existMaterialGroupId = exist.getLong("materialgroupId");
                // Each returned row is compared with every entry. A material match is tried first;
                // only if it fails is the group match tried.
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    Long materialId = entry.getLong("material.id");
                    String entryKey = keyBuilder.append(materialId).toString();
                    keyBuilder.setLength(0);
                    Long materialgroupId = entry.getLong("materialgroup.id");
                    if (checkLongIsNotNull(existMaterialId) && checkLongIsNotNull(materialId)
                            && existKey.equals(entryKey)) {
                        // The parts shown as "number/name" become empty when both values are
                        // empty. For example, org 01 named Plant A gives "01/Plant A".
                        String manuOrgStr = StringUtils.isEmpty(manuorgName) && StringUtils.isEmpty(manuorgNumber) ? "" : String.format("%s/%s", manuorgNumber, manuorgName);
                        String orgStr = StringUtils.isEmpty(orgName) && StringUtils.isEmpty(orgNumber) ? "" : String.format("%s/%s", orgNumber, orgName);
                        String materialNumber = entry.getString("material.number");
                        String materialName = entry.getString("material.name");
                        String materialStr = StringUtils.isEmpty(materialNumber) && StringUtils.isEmpty(materialName) ? "" : String.format("%s/%s", materialNumber, materialName);
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s单据已存在 %2$s%3$s+%4$s 组合，不允许重复设置。", "SubElementAndMatUniqueValidator_13",
                                "macc-aca-opplugin", new Object[0]), exist.getString("number"), orgStr, manuOrgStr, materialStr));
                        // Stops at the first conflict, so each entity gets at most one
                        // existing-record message.
                        break existLoop;
                    } else if (checkLongIsNotNull(existMaterialGroupId) && checkLongIsNotNull(materialgroupId)
                            && existMaterialGroupId.compareTo(materialgroupId) == 0) {
                        String manuOrgStr = StringUtils.isEmpty(manuorgName) && StringUtils.isEmpty(manuorgNumber) ? "" : String.format("%s/%s", manuorgNumber, manuorgName);
                        String orgStr = StringUtils.isEmpty(orgName) && StringUtils.isEmpty(orgNumber) ? "" : String.format("%s/%s", orgNumber, orgName);
                        String materialNumber = entry.getString("materialgroup.number");
                        String materialName = entry.getString("materialgroup.name");
                        String materialStr = StringUtils.isEmpty(materialNumber) && StringUtils.isEmpty(materialName) ? "" : String.format("%s/%s", materialNumber, materialName);
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s单据已存在 %2$s%3$s+%4$s 组合，不允许重复设置。", "SubElementAndMatUniqueValidator_14",
                                "macc-aca-opplugin", new Object[0]), exist.getString("number"), orgStr, manuOrgStr, materialStr));
                        break existLoop;
                    }
                }
            }
            // Releases the query result before the next entity builds its own.
            exists.close();
            // The filter list and id sets are shared across entities. Without clearing, the next
            // record would be queried with this record's conditions and ids.
            qFilters.clear();
            materialIdToFlag.clear();
            groupMaterialIdToFlag.clear();
            materialIdSameSet.clear();
            manuorgName = null;
            manuorgNumber = null;
		}
	}
	
    /**
     * Treats both null and 0 as "no id". For example, material 0 with group 2002 counts as only
     * the group being filled.
     */
    private boolean checkLongIsNotNull(Long id) {
        if (id != null && id.longValue() != 0) {
            return true;
        }
        return false;
    }


}
