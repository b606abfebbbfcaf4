/*
 * Save operation for WIP cost initialization bills: it loads the fields the save needs, attaches
 * WipCostInitOpValidator, and cancels the save before the transaction when a matching record
 * already exists. For each bill, the duplicate check builds filters from its accounting org,
 * production org, cost book, cost center and cost object. It then runs one existence query against
 * aca_wipcostinit.
 */
package kd.macc.aca.opplugin.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WipCostInitSaveOp extends AbstractOperationServicePlugIn {


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields listed here are loaded onto the data entities before validators and transaction
		// events run, so anything read later through getLong or getDynamicObject has to appear in
		// this list.
		List<String> fieldKeys = e.getFieldKeys();

		// 核算组织
		fieldKeys.add("org");
		// 生产组织
		fieldKeys.add("manuorg");
		// 成本账簿
		fieldKeys.add("costaccount");
		// 成本中心
		fieldKeys.add("costcenter");
		// 成本核算对象
		fieldKeys.add("costobject");

		// 委外类型
		fieldKeys.add("outsourcetype");

		// 成本项目
		fieldKeys.add("element");
		// 费用项目
		fieldKeys.add("subelement");

		// 数据来源
		fieldKeys.add("source");
		// 导入类型
		fieldKeys.add("importtype");

		// 投料物料
		fieldKeys.add("submateriel");
		//  投料物料版本号
		fieldKeys.add("submatversion");
		//  投料物料辅助属性
		fieldKeys.add("subauxpty");
		//  期初投料总数量
		fieldKeys.add("subqty");
		//  期初投料总成本
		fieldKeys.add("subamount");

		//  成本项目包含费用项目 保存在该字段中
		fieldKeys.add("subitemjson");

		// 投料成本项目
		fieldKeys.add("subitemjson_tag");

		// 本年累计投入数量
		fieldKeys.add("yearinputqty");
		// 本年累计投入成本
		fieldKeys.add("yearinputamt");
		// 本年累计完工数量
		fieldKeys.add("yearfinishqty");
		// 本年累计完工成本
		fieldKeys.add("yearfinishamt");

		// 本年累计投料数量
		fieldKeys.add("matyearinputqty");
		// 本年累计投料成本
		fieldKeys.add("matyearinputamt");
		// 本年累计投料完工数量
		fieldKeys.add("matyearfinishqty");
		// 本年累计投料完工成本
		fieldKeys.add("matyearfinishamt");

		// 总账金额
		fieldKeys.add("amount");

		//   期初成本
		fieldKeys.add("initamt");

		// 分录序号
		fieldKeys.add("entryentity.seq");

	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new WipCostInitOpValidator());
	}


	/**
	 * Notes: 唯一性校验
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();

		for (DynamicObject dataEntity : dataEntities) {
			// 组织
			QFilter orgQf = new QFilter("org", "=", dataEntity.getLong("org.id"));
			// Production org is optional. When the bill has none, no manuorg condition is added,
			// so stored records match whatever their production org is.
			if (null != dataEntity.getDynamicObject("manuorg")) {
				orgQf.and("manuorg", "=", dataEntity.getLong("manuorg.id"));
			}
			// 成本账簿
			QFilter costAccountQf = new QFilter("costaccount", "=", dataEntity.getLong("costaccount.id"));
			// 成本中心
			QFilter costCenterQf = new QFilter("costcenter", "=", dataEntity.getLong("costcenter.id"));
			// 成本对象
			QFilter costObjectQf = new QFilter("costobject", "=", dataEntity.getLong("costobject.id"));
			// 非导初
			QFilter sourceQf = new QFilter("source", "!=", "importmftstock");
			// 状态
			QFilter statusQf = new QFilter("billstatus", "=", "C");
			// The OR is attached inside statusQf, so status B or C stays one condition that is
			// ANDed with the rest. Records whose source is importmftstock are excluded by
			// sourceQf.
			statusQf.or("billstatus", "=", "B");

			// All six filters are ANDed. For example, a bill with org 100, no production org, cost
			// book 5, cost center 7 and cost object 9 is blocked when any stored record in status
			// B or C, not sourced from importmftstock, carries those same four ids.
			boolean flag = QueryServiceHelper.exists("aca_wipcostinit",
					new QFilter[]{orgQf, costAccountQf, costCenterQf, costObjectQf, statusQf, sourceQf});
			if (flag) {
				e.setCancelMessage(
						ResManager.loadKDString("系统中已存在相同的“核算组织+生产组织+成本账簿+成本中心+成本核算”对象组合。",
								"WipCostInitSaveOp_0", "macc-aca-opplugin"));
				// A match on any single bill cancels the whole operation, not just that bill.
				e.setCancel(true);
			}
		}
	}
}
