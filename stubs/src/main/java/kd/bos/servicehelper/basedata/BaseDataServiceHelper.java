// Stand-in for the business platform: base data control: which organisations may use the rows of a base data
// entity, and its control strategy (lines "ctrlstrategy <entity> <strategy>" of platform-bindings.txt).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Bindings;

public class BaseDataServiceHelper {

    /** The rows the organisation created or was given for use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg.id", "=", orgId).or(new QFilter("useorg.id", "=", orgId));
    }

    /** The entity's control strategy; "" when none is configured. */
    public static String getBdCtrlStrgy(String entityName, String orgId) {
        List<String[]> lines = Bindings.find("ctrlstrategy", entityName);
        return lines.isEmpty() ? "" : lines.get(0)[2];
    }
}
