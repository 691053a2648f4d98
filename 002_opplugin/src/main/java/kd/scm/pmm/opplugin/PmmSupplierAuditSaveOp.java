/*
 * Runs inside the operation transaction of bills that reference a supplier, and fills each bill's
 * number, group, contact and phone before it is written. It gathers the distinct supplier ids of
 * all bills. It loads those suppliers' contact fields from cache and their group details from the
 * database, one query each. Only details under the standard numbered "JBFLBZ" are kept, as a
 * supplier-to-group map. Each bill then takes its group from that map and copies linkman and phone
 * from its loaded supplier.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商审核
 */
public class PmmSupplierAuditSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the supplier reference and its contact fields so they are loaded on the bills
        // handed to the transaction event.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("supplier");
        fieldKeys.add("supplier.linkman");
        fieldKeys.add("supplier.bizpartner_phone");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // A set, so bills sharing a supplier give one id and each of the two queries below covers
        // the whole batch in one call.
        Set<Long> supplierIdSet = new HashSet<Long>(dynamicObjects.length);
        for (DynamicObject obj : dynamicObjects) {
            supplierIdSet.add(obj.getLong("supplier_id"));
        }
        Map<Object, DynamicObject> bdSuppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                "id,linkman,bizpartner_phone", new QFilter[] {new QFilter("id", "in", supplierIdSet)});
        //供应商分组档案
        DynamicObject[] supplierGroupDetailArray =
                BusinessDataServiceHelper.load("bd_suppliergroupdetail", "id,standard,group,supplier", new QFilter[] {new QFilter("supplier", "in", supplierIdSet)});
        Map<Long, Long> supplierIDAndGroupIdDynMap = new HashMap<Long, Long>(supplierGroupDetailArray.length);
        for (DynamicObject supplierGroupDetail : supplierGroupDetailArray) {
            DynamicObject standard = supplierGroupDetail.getDynamicObject("standard");
            if ("JBFLBZ".equals(standard.getString("number"))) {
                // If a supplier has several details under that standard, the last one read wins
                // the map entry.
                supplierIDAndGroupIdDynMap.put(supplierGroupDetail.getDynamicObject("supplier").getLong("id"), supplierGroupDetail.getDynamicObject("group").getLong("id"));
            }
        }

        for (DynamicObject bill : dynamicObjects) {
            if (bill.getString("billno") == null || StringUtils.isEmpty(bill.getString("billno")) || StringUtils.isBlank(bill.getString("billno"))) {
                // An empty or blank bill number is replaced by the bill's primary key value.
                bill.set("billno", bill.getPkValue());
            }


            Long groupId = supplierIDAndGroupIdDynMap.get(bill.getLong("supplier_id"));
            // Bills whose supplier has no detail under that standard keep their existing group.
            if (groupId != null) {
                bill.set("group", groupId);
            }
            // The cached map is keyed by supplier primary key, so the bill's supplier_id looks up
            // its supplier directly.
            DynamicObject bdSupplier = bdSuppliers.get(bill.getLong("supplier_id"));
            bill.set("linkman", bdSupplier.getString("linkman"));
            bill.set("phone", bdSupplier.getString("bizpartner_phone"));
        }
    }
}
