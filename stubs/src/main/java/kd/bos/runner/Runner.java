/*
 * Reads the UTF-8 JSON file named by the third argument, keeping field order, and runs the class
 * named by the first argument with the second as key. It prints each message, then each saved row
 * as its entity name and JSON. Store rows are loaded before the bills are copied. An operation
 * plug-in is initialized and collects validators, each of which sees all bills, and the bills any
 * of them fails are dropped. The remaining bills go through beginOperationTransaction and save,
 * and a KDBizException is reported while the store is restored to its snapshot.
 */
package kd.bos.runner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform's start: runs one plug-in or validator on the bills of a JSON file
 * ({"store": {entity: [rows]}, "entity": bill entity, "bills": [bills]}), prints its messages and
 * then every row saved during the run. An import plug-in with key "import" takes the bills as rows.
 */
public class Runner {

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        for (String message : run(args[0], args[1], JSON.parseObject(text, Feature.OrderedField))) {
            System.out.println(message);
        }
        for (DynamicObject row : DataStore.saved()) {
            System.out.println(row.getDataEntityType().getName() + " " + JSON.toJSONStringWithDateFormat(toJson(row),
                    "yyyy-MM-dd HH:mm:ss.SSS", SerializerFeature.WriteMapNullValue));
        }
    }

    /** Loads the file's store rows, runs the class on its bills and gives back the messages. */
    public static List<String> run(String className, String key, JSONObject input) throws Exception {
        JSONObject store = input.getJSONObject("store");
        if (store != null) {
            store.forEach((entity, rows) -> DataStore.rows(entity).addAll((DynamicObjectCollection) DataStore.copy(entity, rows)));
        }
        String entity = input.getString("entity");
        JSONArray bills = input.getJSONArray("bills") == null ? new JSONArray() : input.getJSONArray("bills");
        DynamicObject[] dataEntities = ((DynamicObjectCollection) DataStore.copy(entity, bills)).toArray(new DynamicObject[0]);
        Object plugIn = Class.forName(className).getDeclaredConstructor().newInstance();
        List<String> messages = new ArrayList<>();
        if (plugIn instanceof IImportPlugin && "import".equals(key)) {
            IImportPlugin importPlugIn = (IImportPlugin) plugIn;
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("entity", entity);
            for (int i = 0; i < bills.size(); i++) {
                List<ImportLogger.ImportLog> logs = new ArrayList<>();
                if (importPlugIn.beforeImportData(bills.getJSONObject(i), option, logs)) {
                    importPlugIn.afterImportData(importPlugIn.importData(bills.getJSONObject(i), option, logs), logs);
                }
                for (ImportLogger.ImportLog log : logs) {
                    messages.add("row " + (i + 1) + ": " + log.getMsg());
                }
            }
            return messages;
        }
        if (plugIn instanceof AbstractValidator) {
            validate((AbstractValidator) plugIn, dataEntities, messages);
            return messages;
        }
        AbstractOperationServicePlugIn operation = (AbstractOperationServicePlugIn) plugIn;
        Map<String, Object> operateMeta = new LinkedHashMap<>();
        operateMeta.put("key", key);
        operation.initialize(operateMeta, dataEntities.length > 0 ? dataEntities[0].getDataEntityType()
                : new DynamicObjectType(entity, Collections.emptyList()));
        operation.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        operation.onAddValidators(validatorsArgs);
        List<DynamicObject> passed = new ArrayList<>(java.util.Arrays.asList(dataEntities));
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            passed.removeAll(validate(validator, dataEntities, messages));
        }
        Object[] snapshot = DataStore.snapshot();
        try {
            DynamicObject[] rest = passed.toArray(new DynamicObject[0]);
            operation.beginOperationTransaction(new BeginOperationTransactionArgs(rest));
            SaveServiceHelper.save(rest);
        } catch (KDBizException e) {
            messages.add(e.getMessage());
            DataStore.restore(snapshot);
        }
        return messages;
    }

    /** Runs one validator, adds "billno: message" per error and gives back the bills in error. */
    private static List<DynamicObject> validate(AbstractValidator validator, DynamicObject[] bills, List<String> messages) {
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        validator.setDataEntities(dataEntities);
        validator.validate();
        List<DynamicObject> failed = new ArrayList<>();
        validator.getErrors().forEach((dataEntity, errors) -> {
            failed.add(dataEntity.getDataEntity());
            errors.forEach(error -> messages.add(dataEntity.getDataEntity().getString("billno") + ": " + error));
        });
        return failed;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            object.getDataEntityType().getProperties().keySet().forEach(key -> map.put(key, toJson(object.get(key))));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> list.add(toJson(row)));
            return list;
        }
        return value;
    }
}
