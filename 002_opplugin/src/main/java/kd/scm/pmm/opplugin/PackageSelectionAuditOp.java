/*
 * Adds the bill number and name to the fields this operation loads, plus each entry row's goods
 * reference with its id, number and name, and the row's primary flag, so later hooks and
 * validators can read them.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class PackageSelectionAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("entryentity.goods.id");
        e.getFieldKeys().add("entryentity.goods.number");
        e.getFieldKeys().add("entryentity.goods.name");
        e.getFieldKeys().add("entryentity.isprimary");
    }
}
