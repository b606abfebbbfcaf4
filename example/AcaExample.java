import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The host's part: loads a JSON data file into the store, runs one operation or one import on it, prints the
 * result and writes the store back to the data file.
 *
 * <pre>
 * AcaExample data.json op &lt;operation&gt; &lt;entity&gt; &lt;id,id,...|bills.json&gt;
 * AcaExample data.json import &lt;import plug-in class&gt; &lt;entity&gt; &lt;rows.json&gt; [importtype]
 * </pre>
 * A bills file holds a JSON array of bills in the data file's format; a rows file a JSON array of import rows.
 */
public class AcaExample {

    public static void main(String[] args) throws Exception {
        Path dataFile = Paths.get(args[0]);
        DataStore.loadJson(read(dataFile));
        if ("op".equals(args[1])) {
            Object[] bills = args[4].endsWith(".json")
                ? ((JSONArray) JSON.parse(read(Paths.get(args[4])), Feature.OrderedField)).stream()
                    .map(row -> DataStore.fromJson(args[3], (JSONObject) row)).toArray()
                : Arrays.stream(args[4].split(",")).map(Long::valueOf).toArray();
            OperationResult result = OperationServiceHelper.executeOperate(args[2], args[3], bills, OperateOption.create());
            System.out.println("success: " + result.isSuccess());
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                System.out.println("error: " + error.getMessage());
            }
            for (Object id : result.getSuccessPkIds()) {
                DynamicObject bill = DataStore.load(args[3], id);
                System.out.println(bill == null ? args[3] + " " + id + " deleted"
                    : JSON.toJSONString(DataStore.toJson(bill), SerializerFeature.PrettyFormat));
            }
        } else {
            BatchImportPlugin plugIn = (BatchImportPlugin) Class.forName(args[2]).newInstance();
            List<JSONObject> rows = new ArrayList<>();
            ((JSONArray) JSON.parse(read(Paths.get(args[4])), Feature.OrderedField)).forEach(row -> rows.add((JSONObject) row));
            Map<String, Object> option = new HashMap<>();
            if (args.length > 5) {
                option.put("importtype", args[5]);
            }
            ImportLogger logger = plugIn.importRows(args[3], rows, option);
            logger.getMessages().forEach(message -> System.out.println("log: " + message));
            System.out.println("rows: " + rows.size() + ", failed: " + logger.getFailed());
        }
        Files.write(dataFile, DataStore.toJson().getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
