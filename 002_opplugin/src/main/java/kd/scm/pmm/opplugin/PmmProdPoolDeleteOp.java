/*
 * On product pool deletion, sets the checkrefentityids option to pmm_prodpool before validators
 * are added.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * description: 商品池删除
 */

public class PmmProdPoolDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        this.getOption().setVariableValue("checkrefentityids", "pmm_prodpool");
    }
}
