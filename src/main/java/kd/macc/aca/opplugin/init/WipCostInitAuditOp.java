/*
 * Runs after the operation's transaction to generate calculation key columns for the processed
 * records. Each record is grouped under its org and cost account pair. A group is kept only when
 * that pair has key columns configured and the record has an entry with at least one subentry row.
 * The helper is then called once per group with the collected record ids and the cached key-column
 * set.
 */
package kd.macc.aca.opplugin.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class WipCostInitAuditOp extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // Adds the org, cost account, cost object, amount and submaterial fields to the properties
    // loaded for the operation.
    List<String> fieldKeys = e.getFieldKeys();
    fieldKeys.add("org");
    fieldKeys.add("costaccount");
    fieldKeys.add("costobject");
    fieldKeys.add("amount");
    fieldKeys.add("submateriel");
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    DynamicObject[] dyns = e.getDataEntities();
    Map<String, List<Long>> costaccountIdMap = new HashMap<String, List<Long>>(10);
    Map<String, Set<String>> costaccountKeyColMap = new HashMap<String, Set<String>>(10);
    for (DynamicObject dyn : dyns) {
      Long orgId = dyn.getLong("org.id");
      Long costaccountId = dyn.getLong("costaccount.id");
      // An org of 100 and a cost account of 200 give the key "100@200".
      String key = String.format("%s@%s", orgId, costaccountId);
      // Caches the helper result per pair, so each pair is queried once unless the helper returns
      // null.
      Set<String> calcKeys = costaccountKeyColMap.get(key);
      if (calcKeys == null) {
        calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costaccountId, "aca");
        costaccountKeyColMap.put(key, calcKeys);
      }
      if (CadEmptyUtils.isEmpty(calcKeys)) {
        continue;
      }
      DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
      for (DynamicObject subDyn : entryentity) {
        DynamicObjectCollection detailDyns = subDyn.getDynamicObjectCollection("subentryentity");
        if (detailDyns == null || detailDyns.isEmpty()) {
          continue;
        }
        // The record id is added once per qualifying entry, so it can appear more than once in a
        // group.
        costaccountIdMap.computeIfAbsent(key, t -> new ArrayList<Long>(10)).add(dyn.getLong("id"));
      }

    }
    if (!costaccountIdMap.isEmpty()) {
      for (Map.Entry<String, List<Long>> entry : costaccountIdMap.entrySet()) {
        // Splits "100@200" back into org 100 and cost account 200.
        String[] arr = entry.getKey().split("@");
        Long orgId = Long.valueOf(arr[0]);
        Long costaccountId = Long.valueOf(arr[1]);
        // The key-column lookup is never null here, because the set was stored before any id was
        // added under that key.
        CalcKeycolHelper.wipCostInitGenKeycol(orgId, costaccountId, entry.getValue(), costaccountKeyColMap.get(entry.getKey()));
      }
    }
  }

}
