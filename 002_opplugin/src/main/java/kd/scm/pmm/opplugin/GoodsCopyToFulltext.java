/*
 * Registers an operation plug-in whose field-preparation and after-transaction hooks both have
 * empty bodies, so it loads no extra fields and changes nothing after the operation.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class GoodsCopyToFulltext extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {


    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {


    }

}
