/*
 * Checks and finishes the audit of WIP adjustment bills. The extra fields loaded before the
 * operation let the validator read each bill's cost account, period and number. A bill fails the
 * audit if its cost account is empty, its period is empty, or its period differs from the cost
 * account's current period. At the end of the operation transaction, the ids of the processed
 * bills go to WipAdjustBillService.toCalcResult in one batch.
 */
package kd.macc.aca.opplugin.wipadjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.aca.business.wipadjust.WipAdjustBillService;
import kd.macc.cad.common.helper.PeriodHelper;

public class WipAdjustBillAuditOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// The validator below reads these three fields, so they must be loaded here.
		fieldKeys.add("period");
		fieldKeys.add("costaccount");
		fieldKeys.add("billno");
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// The capacity of 10 is only a starting size, and the list grows to hold every bill.
		List<Long> idList = new ArrayList<>(10);
		for (DynamicObject bill : dataEntities) {
			Long billId = bill.getLong("id");
			idList.add(billId);
		}
		WipAdjustBillService service = new WipAdjustBillService();
		service.toCalcResult(idList);
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
        // 校验核算期间 = 当前期间
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                checkWipAdjustBill(dataEntities);
            }
			private void checkWipAdjustBill(ExtendedDataEntity[] dataEntities) {
				// Caches each cost account's current period id so it is fetched once per
				// validation run. A stored null reads the same as an absent key, so an account
				// with no current period is fetched again.
				Map<Long, Long> costaccountMap = new HashMap<>();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject wipAdjustBill = dataEntity.getDataEntity();
					String billno = wipAdjustBill.getString("billno");
					Long costAccountId = wipAdjustBill.getLong("costaccount.id");
					Long periodId = wipAdjustBill.getLong("period.id");
					// An empty reference reads as 0. The account is checked before the period, so
					// a bill missing both gets only the account message.
					if (0L == costAccountId) {
						// 单据%s：成本账簿为空。
						addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("单据%s：成本账簿为空。", "WipAdjustBillAuditOpPlugin_0",
										"macc-aca-opplugin", new Object[0]), billno));
					} else if (0L == periodId) {
						// "单据%s：期间为空。"
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s：期间为空。", "WipAdjustBillAuditOpPlugin_1",
										"macc-aca-opplugin", new Object[0]), billno));
					} else {
						Long currPeriod = costaccountMap.get(costAccountId);
						if (currPeriod == null) {
							DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
							if (curPeriod != null) {
								currPeriod = curPeriod.getLong("id");
							}
							costaccountMap.put(costAccountId, currPeriod);
						}
						// A bill with period 5 whose account's current period is 6 is rejected,
						// and so is a bill whose account has no current period.
						if (periodId == null || currPeriod == null
								|| Long.compare(periodId, currPeriod) != 0) {
							// 单据%s：核算期间 ≠ 账簿当前期间，不允许审核。
							addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("单据%s：核算期间 ≠ 账簿当前期间，不允许审核。",
											"WipAdjustBillAuditOpPlugin_2", "macc-aca-opplugin", new Object[0]), billno));						}
					}
				}
			}
		});

	}
}
