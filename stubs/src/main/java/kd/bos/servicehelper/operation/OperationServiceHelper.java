// Stand-in for the business platform: runs an operation as the platform does, with the plug-ins and
// validators its metadata binds to the entity and operation, and the effect of the operation's type.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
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
import kd.bos.stub.Bindings;
import kd.bos.stub.Events;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkIds, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject row = Store.row(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return executeOperate(operationKey, entityName, rows.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkIds) {
        return executeOperate(operationKey, entityName, pkIds, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<String[]> lines = Bindings.find("op", entityName, operationKey);
        String type = lines.isEmpty() ? operationKey : lines.get(0)[3];
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        for (Object o : Bindings.instances(lines, 4)) {
            if (o instanceof AbstractValidator) {
                validatorArgs.addValidator((AbstractValidator) o);
            } else {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) o;
                plugIn.initialize(operationKey, option, result);
                plugIns.add(plugIn);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(p -> p.onPreparePropertys(prepareArgs));
        plugIns.forEach(p -> p.onAddValidators(validatorArgs));

        ExtendedDataEntity[] all = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < all.length; i++) {
            all[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initialize(all, operationKey, option);
            validator.validate();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
            }
            failed.addAll(validator.getFailedIndexes());
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity e : all) {
            if (!failed.contains(e.getDataEntityIndex())) {
                valid.add(e);
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        if (valid.isEmpty()) {
            return result;
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, valid);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.beforeExecuteOperationTransaction(beforeArgs);
            if (beforeArgs.isCancel()) {
                return fail(result, beforeArgs.getCancelMessage());
            }
        }
        DynamicObject[] rows = beforeArgs.getDataEntities();
        Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            // A save gives new rows their ids before the transaction's plug-ins run.
            for (DynamicObject row : "save".equals(type) ? rows : new DynamicObject[0]) {
                if (DynamicObject.toLong(row.getPkValue()) == 0L) {
                    row.set("id", Store.newId());
                }
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, rows);
            plugIns.forEach(p -> p.beginOperationTransaction(beginArgs));
            applyEffect(type, entityName, operationKey, rows);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(rows);
            plugIns.forEach(p -> p.endOperationTransaction(endArgs));
        } catch (RuntimeException ex) {
            Store.restore(snapshot);
            return fail(result, ex.getMessage());
        }
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        try {
            AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, rows);
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(afterArgs));
        } catch (RuntimeException ex) {
            return fail(result, ex.getMessage());
        }
        // The business events the metadata ties to the operation ("opevent <entity> <operation key> <event number>"),
        // with the ids of the rows that went through as business keys.
        for (String[] line : Bindings.find("opevent", entityName, operationKey)) {
            List<String> keys = new ArrayList<>();
            result.getSuccessPkIds().forEach(id -> keys.add(String.valueOf(id)));
            Events.publish(line[3], new EntityEvent(entityName, keys));
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        IOperateInfo info = new OperateErrorInfo(null, message);
        result.addErrorInfo(info);
        return result;
    }

    private static void applyEffect(String type, String entityName, String operationKey, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            // Bills keep their state in billstatus, base data (a "basedata <entity>" binding) in status.
            boolean baseData = row.values().containsKey("status") || !Bindings.find("basedata", entityName).isEmpty();
            String status = baseData && !row.values().containsKey("billstatus") ? "status" : "billstatus";
            switch (type) {
                case "save":
                    break;
                case "submit":
                    row.set(status, "B");
                    break;
                case "audit":
                    row.set(status, "C");
                    break;
                case "unaudit":
                case "unsubmit":
                    row.set(status, "A");
                    break;
                case "enable":
                    row.set("enable", "1");
                    break;
                case "disable":
                    row.set("enable", "0");
                    break;
                case "delete":
                    Store.delete(entityName, row.getPkValue());
                    continue;
                case "statusconvert":
                    // A status conversion sets the field its metadata names to the value it names:
                    // "statusconvert <entity> <operation key> <field> <value>"
                    for (String[] line : Bindings.find("statusconvert", entityName, operationKey)) {
                        row.set(line[3], line[4]);
                    }
                    break;
                default:
                    continue;
            }
            Store.save(row);
        }
    }
}
