// Stand-in for the business platform: a validator of an operation; its errors keep rows out of the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final Set<Integer> failedIndexes = new HashSet<>();

    public abstract void validate();

    /** The fields this validator reads; the stand-in loads whole rows, so they only name what is read. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** Called by the operation before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), message));
        failedIndexes.add(dataEntity.getDataEntityIndex());
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /** A warning stops the row as an error does, unless the option says ignorewarn (the user went on past it). */
    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        if (option == null || !"true".equals(option.getVariableValue("ignorewarn"))) {
            addErrorMessage(dataEntity, message);
        }
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    /** The rows of the batch that this validator rejected, by index. */
    public Set<Integer> getFailedIndexes() {
        return failedIndexes;
    }
}
