/*
 * The host's part: runs an operation plug-in as the platform does. The validators it registers get
 * the operation key, the option and the bills; any error stops the operation. Then
 * beforeExecuteOperationTransaction (a cancel stops it), beginOperationTransaction, the
 * operation's own write of the bills (enable / disable set the flag first),
 * endOperationTransaction and afterExecuteOperationTransaction.
 */
package kd.hr.homs.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationHost {

    /** Runs the operation on the bills; gives the validators' messages, empty when it went on. */
    public static List<String> runOperation(AbstractOperationServicePlugIn plugIn, String operateKey,
        OperateOption option, DynamicObject... bills) {
        plugIn.setOption(option);
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorArgs);
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            messages.addAll(runValidator(validator, operateKey, option, bills));
        }
        if (!messages.isEmpty()) {
            return messages;
        }
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs();
        plugIn.beforeExecuteOperationTransaction(beforeArgs);
        if (beforeArgs.isCancel()) {
            return messages;
        }
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(bills));
        if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            Arrays.stream(bills).forEach(bill -> bill.set("enable", "enable".equals(operateKey) ? "1" : "0"));
        }
        new HRBaseServiceHelper(bills[0].getDataEntityType().getName()).save(bills);
        plugIn.endOperationTransaction(new EndOperationTransactionArgs(bills));
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
        return messages;
    }

    /** Runs one validator on the bills and gives the messages it added. */
    public static List<String> runValidator(AbstractValidator validator, String operateKey, OperateOption option,
        DynamicObject... bills) {
        validator.initialize(operateKey, option,
            Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
        validator.validate();
        return validator.getErrorMessages();
    }
}
