/*
 * Blocks an upload or download operation on goods when a goods record is already listed on a
 * not-yet-audited pmm_ecprodaudit request of the same business type. The validated entities are
 * indexed by primary key. One DataSet query covers the whole batch, and each returned request row
 * puts an error on the goods it names, citing that request's bill number.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

public class PmmMallGoodsUploadDownloadValidator extends AbstractValidator{

	@Override
    public Set<String> preparePropertys(){
        final Set<String> propertys = super.preparePropertys();
        propertys.add("id");
        propertys.add("number");
        return propertys;

    }
    @Override
    public void validate(){
    	//key为商品ID
        final Map<Object,ExtendedDataEntity> extendedDataEntityMap = new HashMap<>(getDataEntities().length << 2);
        for (final ExtendedDataEntity extendedDataEntity : dataEntities) {
        	extendedDataEntityMap.put(extendedDataEntity.getBillPkId(), extendedDataEntity);
        }
        
    	//提交的商品如果已关联未审核的同类申请单，不允许重复申请
    	QFilter filter = new QFilter("entryentity.goods","in",extendedDataEntityMap.keySet()).and("billstatus","!=",BillStatusEnum.AUDIT.getVal());
    	String billName = "";
    	// Operation key upload selects business type 1 and download selects type 2. Any other key
    	// leaves biztype unfiltered and billName empty.
    	if ("upload".equals(getOperateKey())) {
        	filter.and("biztype","=","1");
        	billName = ResManager.loadKDString("上架申请单", "PmmMallGoodsUploadDownloadValidator_0", "scm-pmm-opplugin", new Object[0]);
        }
        if ("download".equals(getOperateKey())) {
        	filter.and("biztype","=","2");
        	billName = ResManager.loadKDString("下架申请单", "PmmMallGoodsUploadDownloadValidator_1", "scm-pmm-opplugin", new Object[0]);

        }
		// Try-with-resources closes the DataSet once all rows are read.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_ecprodaudit",
				"id,billno,entryentity.goods.number,entryentity.goods.id",new QFilter[] {filter}, null)) {
			for (Row row : dataSet) {
				String msg = ResManager.loadKDString("商品已关联{0}{1}，不允许重复申请。", "PmmMallGoodsUploadDownloadValidator_2", "scm-pmm-opplugin", new Object[] {billName, row.getString("billno")});
		        addErrorMessage(extendedDataEntityMap.get(row.get("entryentity.goods.id")), msg);
			}	
		}
    }
}
