// Replacement for the SCM common library: releases a data lock, kept as a row of bos_datamutex.
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class MutexUtil {

    /** Rows {dataid, entity, action}: a lock taken on one row of an entity for one action. */
    private static final String ENTITY = "bos_datamutex";

    /** Drops the lock on the row for the action; true when there was one. */
    public static boolean release(String dataId, String entityName, String action) {
        QFilter filter = new QFilter("dataid", "=", dataId).and(new QFilter("entity", "=", entityName))
                .and(new QFilter("action", "=", action));
        return DeleteServiceHelper.delete(ENTITY, filter.toArray()) > 0;
    }
}
