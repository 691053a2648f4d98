/*
 * Requests the same field set as the other package-selection operations. That is number and name,
 * and per entry row the goods reference with its id, number and name plus the isprimary flag. No
 * other hook is overridden.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class PackageSelectionDisEnableOp extends AbstractOperationServicePlugIn {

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
