/*
 * Reverses approval of goods records. onAddValidators puts PmmGoodsUnAuditValidator in front of
 * the operation. Once the operation passes it, beginOperationTransaction blanks the approver and
 * approval date on each record. endOperationTransaction then clears the goods link on every
 * product pool named in the records' protocol entries. onPreparePropertys declares the fields
 * these steps read, including the pool reference inside each protocol entry.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pmm.opplugin.validator.PmmGoodsUnAuditValidator;

/**
 * 商品反审核操作服务插件
 *
 */
public class PmmGoodsUnAuditOp extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The auditor and auditdate keys are the fields cleared below, and protocolentry.prodpool
		// is what deleteProdPoolRelation walks.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("auditor");
		fieldKeys.add("auditdate");
		fieldKeys.add("number");
		fieldKeys.add("origin");
		fieldKeys.add("spunumber");
		fieldKeys.add("protocolentry.prodpool");
		fieldKeys.add("protocolentry.prodpool.mallstatus");
		fieldKeys.add("protocolentry.protocol");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PmmGoodsUnAuditValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		//清空审核人、审核时间
		DynamicObject[] dataEntities = e.getDataEntities();
		// These fields are set before the record is saved inside the transaction, so the cleared
		// values are stored together with the status change.
		for(DynamicObject dataEntity : dataEntities){
			dataEntity.set("auditor", null);
			dataEntity.set("auditdate", null);
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		//删除商品和标品库的关联
		deleteProdPoolRelation(e.getDataEntities());
	}

	// 删除商品和标品库的关联
	private void deleteProdPoolRelation(DynamicObject[] dataEntities) {
		// The set removes duplicates, so a pool shared by several entries or goods is loaded and
		// saved once.
		Set<Long> prodPoolIds = new HashSet<>(dataEntities.length);
		for (DynamicObject dynamicObject : dataEntities) {
			DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
			// An entry without a prodpool has no pool to unlink.
			for (DynamicObject entry : protocolEntry) {
				// 取标品库Id
				if (entry.getDynamicObject("prodpool") != null) {
					// Only the pool id is kept, because the pool is reloaded below with the fields
					// needed for the update.
					prodPoolIds.add(entry.getDynamicObject("prodpool").getLong("id"));
				}
			}
		}

		// Only id and goods are loaded, which is enough to change the link and save it back.
		DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "id,goods",
				new QFilter[] { new QFilter("id", "in", prodPoolIds) });
		for (DynamicObject prodPool : prodPools) {
			// The link is cleared on the pool side only, and the goods records themselves are not
			// touched here.
			prodPool.set("goods", null);
		}
		// All cleared pools are saved in one batch after the loop.
		SRMStoreDataTraceHelper.saveStoreData(prodPools);
	}
}
