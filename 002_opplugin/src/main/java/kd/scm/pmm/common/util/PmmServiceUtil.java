/*
 * Two small helpers: one builds a base-data reference from an id without loading it, and the other
 * gives the operate option used by background operations in this module.
 */
package kd.scm.pmm.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务服务的公共取数：引用基础资料、后台执行操作的参数
 */
public final class PmmServiceUtil {

    private PmmServiceUtil() {
    }

    /**
     * 按id引用一条基础资料，id为空或0时不引用
     */
    public static DynamicObject ref(String entityName, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        // Only the id is set, so the object serves as a reference for assigning fields, not as a
        // loaded record.
        DynamicObject basedata = BusinessDataServiceHelper.newDynamicObject(entityName);
        basedata.set("id", id);
        return basedata;
    }

    /**
     * 后台执行操作的参数：不校验权限，非严格模式
     */
    public static OperateOption option() {
        // A new option object is built on each call, so callers never share variable values.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        return option;
    }
}
