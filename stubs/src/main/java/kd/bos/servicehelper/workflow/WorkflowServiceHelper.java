// Stand-in for the business platform: the workflow: a triggered process is kept as a wf_processinstance row
// (businesskey, entitynumber, operation) in the store while the bill is in it.
package kd.bos.servicehelper.workflow;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class WorkflowServiceHelper {

    public static boolean inProcess(String businessKey) {
        return !Query.load("wf_processinstance",
                new QFilter[]{new QFilter("businesskey", "=", businessKey)}).isEmpty();
    }

    /** Starts a process for the bill unless it is already in one; true when started. */
    public static boolean tryTriggerProcess(String businessKey, String operation, String entityNumber,
            Map<String, Object> variables) {
        if (inProcess(businessKey)) {
            return false;
        }
        DynamicObject process = new DynamicObject("wf_processinstance");
        process.set("businesskey", businessKey);
        process.set("entitynumber", entityNumber);
        process.set("operation", operation);
        Store.save(process);
        return true;
    }
}
