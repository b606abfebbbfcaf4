/*
 * Guards saving of entered work-in-process records. It loads the fields the save needs and adds a
 * validator. Before the transaction it checks the database for an existing record with the same
 * org, cost account, period and cost object, and cancels the save when one is found.
 */
package kd.macc.aca.opplugin.cal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EwipEnterSaveOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		// Fields the save and validator read, including the sub-entry material, quantity and
		// amount columns.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("manuorg");
		fieldKeys.add("costaccount");
		fieldKeys.add("costcenter");
		fieldKeys.add("costobject");
		fieldKeys.add("outsourcetype");
		fieldKeys.add("element");
		fieldKeys.add("subelement");
		fieldKeys.add("source");
		fieldKeys.add("importtype");
		fieldKeys.add("submateriel");
		fieldKeys.add("submatversion");
		fieldKeys.add("subauxpty");
		fieldKeys.add("subqty");
		fieldKeys.add("subamount");
		fieldKeys.add("period");
		fieldKeys.add("seq");
		fieldKeys.add("amount");
		
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new EwipEnterSaveOpValidator());
		
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {

			// The manufacturing org narrows the match only when it is set; when it is empty, any
			// record of the org matches whatever its manuorg.
			QFilter orgQf = new QFilter("org", "=", dataEntity.getLong("org.id"));
			if (dataEntity.getDynamicObject("manuorg") != null) {
				orgQf.and("manuorg", "=", dataEntity.getLong("manuorg.id"));
			}
			QFilter costAccountQf = new QFilter("costaccount", "=", dataEntity.getLong("costaccount.id"));
			QFilter periodQf = new QFilter("period", "=", dataEntity.getLong("period.id"));
			QFilter costObjectQf = new QFilter("costobject", "=", dataEntity.getLong("costobject.id"));
			// Only stored records in status C or B count as conflicts.
			QFilter statusQf = new QFilter("billstatus", "in", new String[] { "C", "B" });

			boolean flag = QueryServiceHelper.exists("aca_ewipenter",
					new QFilter[] { orgQf, costAccountQf, periodQf, costObjectQf, statusQf });

			// One matching record cancels the whole operation; later matches only set the same
			// message again.
			if (flag) {
				e.setCancelMessage(ResManager.loadKDString("系统中已存在相同的“核算组织+成本账簿+期间+成本核算”对象组合。",
						"EwipEnterSaveOp_0", "macc-aca-opplugin", new Object[0]));
				e.setCancel(true);
			}
		}

	}
	
}
