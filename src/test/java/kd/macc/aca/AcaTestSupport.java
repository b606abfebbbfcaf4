package kd.macc.aca;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.junit.jupiter.api.BeforeEach;

/**
 * Starts every test on the example data (example/data.json) and runs operations and imports as the host does.
 * JSON in tests may use single quotes.
 */
public abstract class AcaTestSupport {

    @BeforeEach
    void loadExampleData() throws IOException {
        // Clearing first keeps rows stored by one test out of the next one.
        DataStore.clear();
        // The path is relative, so it resolves against the working directory the tests run in.
        DataStore.loadJson(new String(Files.readAllBytes(Paths.get("example/data.json")), StandardCharsets.UTF_8));
    }

    /** Adds stored rows in the data file's format: {'entity': [rows]}. */
    protected static void given(String json) {
        DataStore.loadJson(json);
    }

    /** A bill in the data file's format, not stored yet unless it names an id. */
    protected static DynamicObject bill(String entity, String json) {
        // OrderedField keeps key order, so fields and entry rows are built in the order written.
        return DataStore.fromJson(entity, JSON.parseObject(json, Feature.OrderedField));
    }

    protected static DynamicObject load(String entity, long id) {
        return DataStore.load(entity, id);
    }

    protected static OperationResult operate(String operation, String entity, Object... billsOrIds) {
        // Every call gets a new OperateOption. billsOrIds takes unsaved bills or stored ids.
        return OperationServiceHelper.executeOperate(operation, entity, billsOrIds, OperateOption.create());
    }

    protected static List<String> errors(OperationResult result) {
        // Messages in the order the result lists them; empty when there is no error.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /** Imports rows (a JSON array) through the plug-in; a null import type takes the plug-in's default. */
    protected static ImportLogger importRows(BatchImportPlugin plugIn, String entity, String rowsJson, String importType) {
        List<JSONObject> rows = new ArrayList<>();
        ((JSONArray) JSON.parse(rowsJson, Feature.OrderedField)).forEach(row -> rows.add((JSONObject) row));
        Map<String, Object> option = new HashMap<>();
        // Without an import type the option map stays empty.
        if (importType != null) {
            option.put("importtype", importType);
        }
        return plugIn.importRows(entity, rows, option);
    }
}
