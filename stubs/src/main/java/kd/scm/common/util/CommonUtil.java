// Replacement for the SCM common library: turns a failed operation result into a business error; new rows.
package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class CommonUtil {

    /** Throws a KDBizException with the result's errors (or its message) when it did not succeed. */
    public static void check(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        String details = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
        throw new KDBizException(details.isEmpty() ? String.valueOf(result.getMessage()) : details);
    }

    /** A new row of the entity, stamped with its creator and creation time. */
    public static DynamicObject createDefaultDyn(String entityName) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        dyn.set("creator", RequestContext.getOrCreate().getCurrUserId());
        dyn.set("createtime", TimeServiceHelper.now());
        return dyn;
    }
}
