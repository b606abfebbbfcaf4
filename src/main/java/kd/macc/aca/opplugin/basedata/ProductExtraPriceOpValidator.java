/*
 * Checks each entity before a save and adds an error message for every failed rule instead of
 * stopping at the first one. Org, cost account and material are required, and an auxiliary
 * property is required when any of the material's auxiliary entries affects price. At least one
 * entry row is needed, each with a sub-element and a price above zero. The header amount must
 * equal the sum of the positive prices, and its integer part may have at most 13 digits.
 */
package kd.macc.aca.opplugin.basedata;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProductExtraPriceOpValidator extends AbstractValidator {

    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.validateSave(dataEntity);
        }

    }

    private void validateSave(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObject org = item.getDynamicObject("org");
        if (org == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择核算组织。", "ProductExtraPriceOpValidator_0", "macc-aca-opplugin", new Object[0]));
        }

        DynamicObject costAccount = item.getDynamicObject("costaccount");
        if (costAccount == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择成本账簿。", "ProductExtraPriceOpValidator_1", "macc-aca-opplugin", new Object[0]));
        }

        DynamicObject material = item.getDynamicObject("material");
        if (material == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择物料编码", "ProductExtraPriceOpValidator_14", "macc-aca-opplugin", new Object[0]));
        } else {
            boolean isUseAuxpty = material.getBoolean("isuseauxpty");
            // This stays false unless the material uses auxiliary properties and some entry is
            // flagged isaffectprice; only then is auxpty required.
            boolean isaffectprice = false;
            if (isUseAuxpty) {
                DynamicObjectCollection auxptyentry = material.getDynamicObjectCollection("auxptyentry");
                Iterator<DynamicObject> iterator = auxptyentry.iterator();

                while(iterator.hasNext()) {
                    DynamicObject aux = iterator.next();
                    if (aux.getBoolean("isaffectprice")) {
                        isaffectprice = true;
                        break;
                    }
                }
            }

            if (isaffectprice) {
                DynamicObject auxptyObj = item.getDynamicObject("auxpty");
                if (auxptyObj == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择辅助属性。", "ProductExtraPriceOpValidator_4", "macc-aca-opplugin", new Object[0]));
                }
            }
        }

        DynamicObjectCollection entryTable = item.getDynamicObjectCollection("entryentity");
        // A null or empty entry collection produces only the single "at least one row" error.
        if (entryTable != null && entryTable.size() != 0) {
            BigDecimal total = BigDecimal.ZERO;

            // Row numbers in messages are 1-based (i + 1), matching what the user sees.
            for (int i = 0; i < entryTable.size(); ++i) {
                DynamicObject row = entryTable.get(i);
                DynamicObject subElement = row.getDynamicObject("subelement");
                if (subElement == null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请录入分录第%s行成本子要素。", "ProductExtraPriceOpValidator_12", "macc-aca-opplugin", new Object[0]), i + 1));
                }

                BigDecimal price = row.getBigDecimal("price");
                // Prices of zero or below are reported and left out of total, so they also count
                // against the amount check.
                if (price.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行定额单价必须大于0。", "ProductExtraPriceOpValidator_13", "macc-aca-opplugin", new Object[0]), i + 1));
                } else {
                    total = total.add(price);
                }
            }

            BigDecimal amount = item.getBigDecimal("amount");
            // compareTo ignores scale, so 5 and 5.00 are equal; for example, prices 3.20 and 1.80
            // give a total of 5.00, which passes against an amount of 5.
            if (total.compareTo(amount) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("定额成本计算错误。", "ProductExtraPriceOpValidator_8", "macc-aca-opplugin", new Object[0]));
            }

            // the integer part of the amount may have at most 13 digits
            String amountStr = amount.toString();
            // For example, 12345678901234.5 has the integer part "12345678901234", which is 14
            // digits and is reported.
            String[] amountInfos = amountStr.split("\\.");
            if (amountInfos.length > 0) {
                int size = amountInfos[0].length();
                if (size > 13) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("“定额成本”已超过可存储的数据范围，请调整子要素单价信息。", "ProductExtraPriceOpValidator_9", "macc-aca-opplugin", new Object[0]));
                }
            }
        } else {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请最少录入一条分录信息。", "ProductExtraPriceOpValidator_5", "macc-aca-opplugin", new Object[0]));
        }

    }
}
