// Replacement for the SCM common library: saves rows straight to the store.
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

    public static Object[] saveStoreData(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }
}
