/* Stand-in for the Kingdee Cosmic platform (kd.bos): the base of import plug-ins, with the host's import behind it.
 * importRows turns each row (references as {"number":..}, {"billno":..}, {"id":..} or x_id) into a bill, batch by
 * batch after beforeSave: "new" makes new bills; "override" / "overridenew" find the stored bill by the key fields,
 * overwrite its header values and merge each entry row into the stored row whose references named in the row
 * match (its sub-entry rows replace that row's), else append it ("overridenew" makes a new bill when none
 * matches). Then the entity's save operation runs. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    protected ImportContext ctx;
    private String entityNumber;

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    public String getDefaultImportType() {
        return "new";
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    public String getDefaultKeyFields() {
        return "id";
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    /** The host's import of rows (numbered from 1) into the entity; the option "importtype" defaults to the plug-in's. */
    public ImportLogger importRows(String entityNumber, List<JSONObject> rows, Map<String, Object> option) {
        this.entityNumber = entityNumber;
        option.putIfAbsent("importtype", getDefaultImportType());
        this.ctx = new ImportContext(option);
        ImportLogger logger = new ImportLogger();
        for (int start = 0; start < rows.size(); start += getBatchImportSize()) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = start; i < Math.min(rows.size(), start + getBatchImportSize()); i++) {
                batch.add(new ImportBillData(rows.get(i), i + 1));
            }
            try {
                beforeSave(batch, logger);
            } catch (KDBizException e) {
                logger.log(-1, e.getMessage());
                logger.setFailed(logger.getFailed() + rows.size() - start);
                return logger;
            }
            if (!batch.isEmpty()) {
                save(batch, logger);
            }
        }
        return logger;
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String importType = String.valueOf(ctx.getOption().get("importtype"));
        List<DynamicObject> bills = new ArrayList<>();
        List<ImportBillData> billRows = new ArrayList<>();
        for (ImportBillData rowdata : rowdatas) {
            try {
                DynamicObject bill = DataStore.fromJson(entityNumber, rowdata.getData());
                if (!"new".equals(importType)) {
                    DynamicObject stored = findStored(bill);
                    if (stored == null && "override".equals(importType)) {
                        logger.log(rowdata.getStartIndex(), "No stored data matches the key fields.").fail();
                        continue;
                    }
                    bill = stored == null ? bill : merge(stored, bill, rowdata.getData());
                }
                bills.add(bill);
                billRows.add(rowdata);
            } catch (IllegalArgumentException e) {
                logger.log(rowdata.getStartIndex(), e.getMessage()).fail();
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber,
            bills.toArray(new DynamicObject[0]), OperateOption.create());
        Set<Integer> failed = new HashSet<>();
        StringBuilder messages = new StringBuilder();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            for (int i = 0; i < bills.size(); i++) {
                boolean billError = error.getDataEntityIndex() >= 0 ? error.getDataEntityIndex() == i
                    : error.getPkValue() == null || error.getPkValue().equals(bills.get(i).getPkValue());
                if (billError) {
                    logger.log(billRows.get(i).getStartIndex(), error.getMessage());
                    failed.add(i);
                }
            }
            messages.append(error.getMessage()).append('\n');
        }
        logger.setFailed(logger.getFailed() + failed.size());
        List<Map<String, Object>> saved = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            if (!failed.contains(i)) {
                Map<String, Object> id = new HashMap<>();
                id.put("id", bills.get(i).getPkValue());
                saved.add(id);
            }
        }
        return new ApiResult(true, saved, messages.toString());
    }

    private DynamicObject findStored(DynamicObject bill) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : getDefaultKeyFields().split(",")) {
            IDataEntityProperty prop = bill.getDataEntityType().getProperty(key);
            filters.add(new QFilter(key, "=", prop instanceof BasedataProp ? bill.getLong(key + "_id") : bill.get(key)));
        }
        DynamicObject[] stored = BusinessDataServiceHelper.load(entityNumber, "id", filters.toArray(new QFilter[0]));
        return stored.length == 0 ? null : stored[0];
    }

    /** Writes the imported header values over the stored bill and merges the imported entry rows into its own. */
    private static DynamicObject merge(DynamicObject stored, DynamicObject imported, JSONObject json) {
        for (String key : json.keySet()) {
            IDataEntityProperty prop = stored.getDataEntityType().getProperty(key);
            if (!(prop instanceof EntryProp)) {
                stored.set(key, imported.get(key));
                continue;
            }
            DynamicObjectCollection storedRows = stored.getDynamicObjectCollection(key);
            List<DynamicObject> rows = new ArrayList<>(storedRows);
            JSONArray jsonRows = json.getJSONArray(key);
            DynamicObjectCollection importedRows = imported.getDynamicObjectCollection(key);
            for (int i = 0; i < importedRows.size(); i++) {
                DynamicObject match = matchingRow(storedRows, importedRows.get(i), jsonRows.getJSONObject(i));
                if (match == null) {
                    rows.add(importedRows.get(i));
                } else {
                    mergeRow(match, importedRows.get(i), jsonRows.getJSONObject(i));
                }
            }
            stored.set(key, rows);
        }
        return stored;
    }

    private static DynamicObject matchingRow(List<DynamicObject> storedRows, DynamicObject row, JSONObject json) {
        List<String> references = new ArrayList<>();
        for (String key : json.keySet()) {
            if (row.getDataEntityType().getProperty(key) instanceof BasedataProp) {
                references.add(key);
            }
        }
        for (DynamicObject storedRow : storedRows) {
            if (!references.isEmpty() && references.stream()
                .allMatch(key -> storedRow.getLong(key + "_id") == row.getLong(key + "_id"))) {
                return storedRow;
            }
        }
        return null;
    }

    private static void mergeRow(DynamicObject storedRow, DynamicObject row, JSONObject json) {
        for (String key : json.keySet()) {
            storedRow.set(key, row.get(key));
        }
    }
}
