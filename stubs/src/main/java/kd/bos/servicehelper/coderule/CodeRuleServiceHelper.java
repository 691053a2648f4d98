// Stand-in for the business platform: code rules, which number new rows: an entity with a line
// "coderule <entity> <prefix>" in platform-bindings.txt numbers them prefix + a sequence that goes on from the
// rows stored with that prefix, each number given once.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Bindings;
import kd.bos.stub.Store;

public class CodeRuleServiceHelper {

    /** The next number of the entity's code rule; null when the entity has none. */
    public static String getNumber(String entityKey, DynamicObject dataEntity, String orgId) {
        List<String[]> lines = Bindings.find("coderule", entityKey);
        if (lines.isEmpty()) {
            return null;
        }
        String prefix = lines.get(0)[2];
        int used = 0;
        for (DynamicObject row : Store.rows(entityKey)) {
            if (row.getString("number").startsWith(prefix)) {
                used++;
            }
        }
        return prefix + String.format("%06d", Store.next("coderule " + entityKey, used));
    }
}
