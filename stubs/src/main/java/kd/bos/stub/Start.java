// Stand-in for the business platform: the start; does what a user's click on an operation's button does.
package kd.bos.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Loads rows from a JSON file into the store, runs one operation on one entity for the given ids and
 * prints the result and the rows afterwards. Arguments: data file (or "sample"), entity, operation, ids.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.out.println("usage: Start <data.json|sample> <entity> <operation> <id>[,<id>...]");
            return;
        }
        try (InputStream in = "sample".equals(args[0])
                ? Start.class.getClassLoader().getResourceAsStream("sample-data.json") : new FileInputStream(args[0])) {
            Store.loadJson(in);
        }
        Object[] ids = Arrays.stream(args[3].split(",")).map(Long::valueOf).toArray();
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], ids, OperateOption.create());
        System.out.println("result: " + result);
        for (Object id : ids) {
            System.out.println("row " + id + ": " + Store.row(args[1], id));
        }
    }
}
