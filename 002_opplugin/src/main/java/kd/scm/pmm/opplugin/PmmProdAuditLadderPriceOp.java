/*
 * Before the operation's transaction runs, clears the ladder-price sub-entries of every goods row
 * whose price type is A. Rows of any other price type keep their quantity bands and ladder prices.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class PmmProdAuditLadderPriceOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the price type and the sub-entry band fields so they are present on the data entities
     * read below.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity.pricetype");
        e.getFieldKeys().add("subentryentity.qtyfrom");
        e.getFieldKeys().add("subentryentity.qtyto");
        e.getFieldKeys().add("subentryentity.ladprice");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entrys) {
                // Rows of other price types are left untouched.
                if ("A".equals(row.getString("pricetype"))) {
                    DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
                    // The cleared collection is set back on the row so the emptied sub-entries are
                    // what the operation goes on to store.
                    subentryentity.clear();
                    row.set("subentryentity", subentryentity);
                }
            }

        }
    }

}
