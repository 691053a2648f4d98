/*
 * Loads the package-selection header and entry fields and attaches a save validator. Inside the
 * transaction it moves the first entry row flagged as primary to the top and renumbers every row's
 * seq from zero.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pmm.opplugin.validator.PackageSelectionSaveValidator;

/**
 * @Description 套餐选品提交事件
 **/
public class PackageSelectionSubmitOp extends AbstractOperationServicePlugIn {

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
        // seq is loaded because beginOperationTransaction rewrites it on every row once a primary
        // row has been moved.
        e.getFieldKeys().add("entryentity.seq");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PackageSelectionSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 设置主商品排在首行
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            boolean pentry = false;
            // Only the first row with isprimary set is moved. The loop breaks right after the
            // removal, so the size cached before remove never indexes past the shortened list.
            for (int i = 0, size = entrys.size(); i < size; i++) {
                DynamicObject entry = entrys.get(i);
                if (!entry.getBoolean("isprimary")) {
                    continue;
                }
                entrys.remove(i);

                entry.set("seq", 0);
                // Example: rows A,B,P,C with P primary at index 2 become P,A,B,C after the remove
                // and the insert at 0.
                entrys.add(0, entry);
                pentry = true;
                break;
            }
            // When no row is primary, order and seq stay untouched. Otherwise seq is rewritten to
            // match position, so P,A,B,C get 0,1,2,3.
            if (pentry) {
                for (int i = 0, size = entrys.size(); i < size; i++) {
                    DynamicObject entry = entrys.get(i);
                    entry.set("seq", i);
                }
            }
        }
    }
}
