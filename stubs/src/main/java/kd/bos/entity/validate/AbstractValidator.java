// Stands in for the platform's AbstractValidator: what the operation service sets, and the messages a validator records.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private String entityKey;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities;
    private final List<ValidateMessage> validateResult = new ArrayList<>();

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.add(new ValidateMessage("Error", dataEntity, message));
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.add(new ValidateMessage("Warning", dataEntity, message));
    }

    /** The messages in the order they were recorded, for the operation to show. */
    public List<ValidateMessage> getValidateResult() {
        return validateResult;
    }

    /** One message: its level, the bill it is about and its text. */
    public static class ValidateMessage {
        public final String level;
        public final ExtendedDataEntity dataEntity;
        public final String message;

        ValidateMessage(String level, ExtendedDataEntity dataEntity, String message) {
            this.level = level;
            this.dataEntity = dataEntity;
            this.message = message;
        }
    }
}
