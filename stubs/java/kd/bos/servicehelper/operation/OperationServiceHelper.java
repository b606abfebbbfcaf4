/* Stand-in for the Kingdee Cosmic platform (kd.bos): the operation service. It creates the plug-ins and validators
 * that the entity's metadata binds to the operation and runs them in the platform's order: onPreparePropertys,
 * onAddValidators, each validator (bills with errors drop out), beforeExecuteOperationTransaction (a cancel stops
 * the operation), beginOperationTransaction, the operation's own work, endOperationTransaction,
 * afterExecuteOperationTransaction. Own work: save stores (status A when blank), submit sets status B, audit C
 * (auditor, audit date), unaudit A, delete removes, copy stores its copies as new bills; other operations have
 * none. Copy takes a bill given by id as a copy of the stored bill before the validators and plug-ins see it: new
 * ids for the bill and its rows, a new bill number, status A, audit fields empty; a bill given as an object is taken
 * as the copy itself. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.TimeServiceHelper;

public class OperationServiceHelper {

    /** Runs the operation on bills (objects) or on stored bills given by their ids. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] billsOrPks,
        OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        List<AbstractValidator> boundValidators = new ArrayList<>();
        for (String className : EntityMetadataCache.getOperationClasses(entityNumber, operationKey)) {
            Object instance = newInstance(className);
            if (instance instanceof AbstractValidator) {
                boundValidators.add((AbstractValidator) instance);
            } else {
                ((AbstractOperationServicePlugIn) instance).setOperationResult(result);
                plugIns.add((AbstractOperationServicePlugIn) instance);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepare));
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validators));
        validators.getValidators().addAll(boundValidators);

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (Object billOrPk : billsOrPks) {
            DynamicObject bill = billOrPk instanceof DynamicObject ? (DynamicObject) billOrPk
                : DataStore.load(entityNumber, billOrPk);
            if (bill != null && "copy".equals(operationKey) && !(billOrPk instanceof DynamicObject)) {
                bill = (DynamicObject) new CloneUtils(false, true).clone(bill);
                setDeclared(bill, "billno", null);
                setDeclared(bill, "billstatus", "A");
                setDeclared(bill, "auditor", null);
                setDeclared(bill, "auditdate", null);
            }
            if (bill != null) {
                valid.add(new ExtendedDataEntity(bill, valid.size()));
            }
        }
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setOperateKey(operationKey);
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> errors : validator.getErrorMessages().entrySet()) {
                valid.remove(errors.getKey());
                errors.getValue().forEach(message -> addError(result, errors.getKey(), message));
            }
        }
        if (valid.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                addError(result, null, before.getCancelMessage());
                return result;
            }
        }
        DynamicObject[] bills = before.getDataEntities();
        // This stub wraps these steps in no transaction, so an exception while storing one bill
        // leaves the bills already stored as they are. The platform runs beginOperationTransaction
        // to endOperationTransaction inside one transaction and rolls it back on failure.
        plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills)));
        for (DynamicObject bill : bills) {
            execute(operationKey, entityNumber, bill);
        }
        plugIns.forEach(plugIn -> plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills)));
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills)));
        for (DynamicObject bill : bills) {
            if (result.getAllErrorInfo().stream().noneMatch(error -> bill.getPkValue().equals(error.getPkValue()))) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
        }
        return result;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static void addError(OperationResult result, ExtendedDataEntity bill, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        if (bill != null) {
            error.setPkValue(bill.getBillPkId());
            error.setDataEntityIndex(bill.getDataEntityIndex());
        }
        error.setMessage(message);
        result.addErrorInfo(error);
    }

    private static void execute(String operationKey, String entityNumber, DynamicObject bill) {
        switch (operationKey) {
            case "save":
                if (bill.getString("billstatus") == null || bill.getString("billstatus").trim().isEmpty()) {
                    setDeclared(bill, "billstatus", "A");
                }
                break;
            case "submit":
                setDeclared(bill, "billstatus", "B");
                break;
            case "audit":
                setDeclared(bill, "billstatus", "C");
                setDeclared(bill, "auditor", RequestContext.get().getCurrUserId());
                setDeclared(bill, "auditdate", TimeServiceHelper.now());
                break;
            case "unaudit":
                setDeclared(bill, "billstatus", "A");
                setDeclared(bill, "auditor", null);
                setDeclared(bill, "auditdate", null);
                break;
            case "copy":
                break;
            case "delete":
                DataStore.delete(entityNumber, bill.getPkValue());
                return;
            default:
                return;
        }
        DataStore.save(bill);
    }

    private static void setDeclared(DynamicObject bill, String field, Object value) {
        if (bill.getDataEntityType().getProperty(field) != null) {
            bill.set(field, value);
        }
    }
}
