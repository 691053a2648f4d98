// Replacement for the mall goods library's operations: mallupload and malldownload of a goods status (pbd_mallgoods_status).
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** Puts the goods on the enterprise mall (mallstatus "1") or takes it off ("0"); the operation stores the rows. */
public class MallGoodsStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject status : e.getDataEntities()) {
            status.set("mallstatus", "mallupload".equals(e.getOperationKey()) ? "1" : "0");
        }
    }
}
