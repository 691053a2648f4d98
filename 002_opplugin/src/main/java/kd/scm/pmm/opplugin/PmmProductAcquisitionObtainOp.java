/*
 * Runs a product acquisition for each selected configuration record before the transaction and
 * reports the outcome as the operation message. Each record is wrapped in a PmmProdObtain and
 * passed to the obtain service. Each ProductObtainResult is then serialized with fastjson.
 */
package kd.scm.pmm.opplugin;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;

public final class PmmProductAcquisitionObtainOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("categorys");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("filtercondition");
        e.getFieldKeys().add("acquisition_mode");
        e.getFieldKeys().add("plugin");
        e.getFieldKeys().add("orderby");
        e.getFieldKeys().add("limit");
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("sort_in_category");
        e.getFieldKeys().add("goodsesconfig");
        e.getFieldKeys().add("count_rows");
        e.getFieldKeys().add("salesesconfig");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("goods");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject dataEntity : dataEntities) {
            // The service is looked up again for each record, and the results are appended in the
            // same order as the records.
            PmmProductObtainService productObtainService = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class);
            PmmProdObtain prodObtain = new PmmProdObtain(dataEntity);
            ProductObtainResult acquisitionResult = productObtainService.obtain(prodObtain);
            // Results are joined with no separator, so two records give two JSON objects back to
            // back, not a JSON array; an empty batch gives an empty message.
            stringBuilder.append(JSON.toJSONString(acquisitionResult));
        }
        getOperationResult().setMessage(stringBuilder.toString());
    }
}
