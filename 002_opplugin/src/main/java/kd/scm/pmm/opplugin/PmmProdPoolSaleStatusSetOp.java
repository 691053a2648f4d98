/*
 * Recomputes the sale status of product pool rows whose mall status is UNSOLD or SOLD, then
 * restamps the linked products and starts a follow-up operation. beginOperationTransaction queries
 * the referenced protocols twice, once for goods visibility and organization lists and once for
 * the purchase-plan organizations of each protocol entry. It keys those results so that
 * getSaleStatus can judge each row with no further queries. After commit, soldpublish runs on
 * every row in the batch, not only the recomputed ones.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;

/**
 * @description 采购商品池设置售卖状态
 */
public class PmmProdPoolSaleStatusSetOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the fields this plugin reads later, including the organization column of entryentity,
     * whose row count getSaleStatus compares against protocol organizations.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("salestatus");
        fieldKeys.add("isgoodvisible");
        fieldKeys.add("entryentity.orgname");
        fieldKeys.add("protocol");
        fieldKeys.add("protocolentry");
        fieldKeys.add("mallstatus");
        fieldKeys.add("goods");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Seeded with false for every protocol on a row whose mall status is UNSOLD or SOLD.
        // getSaleStatus is only called for those rows, so its lookup always finds a key and
        // the unboxing cannot hit null.
        Map<Long, Boolean> protocolIsGoodsVisibleMap = new HashMap(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String mallStatus = dynamicObject.getString("mallstatus");
            // Rows with no protocol are left out of the map, because getSaleStatus settles them in
            // its no-protocol branch before any lookup.
            if ((MallStatusEnum.UNSOLD.getVal().equals(mallStatus)
                    || MallStatusEnum.SOLD.getVal().equals(mallStatus))
                    && dynamicObject.getDynamicObject("protocol") != null) {
                protocolIsGoodsVisibleMap.put(dynamicObject.getDynamicObject("protocol").getLong("id"), false);
            }
        }

        // 采方关联协议与采方关联组织 一对多
        String pmmProtocol = "pmm_protocol";
        // The query joins each protocol to its entryentity, so it returns one row per protocol and
        // organization, and an id can repeat with the same isgoodvisible value.
        DynamicObjectCollection protocols = QueryServiceHelper.query(pmmProtocol, "id,isgoodvisible,entryentity.orgname orgname,differentarea",
                new QFilter[]{new QFilter("id", "in", protocolIsGoodsVisibleMap.keySet())});
        Map<Long, List<Long>> protocolsOrgListMap = new HashMap(protocols.size());
        for (DynamicObject protocol : protocols) {
            // 区分区域的协议，跳过
            if(protocol.getBoolean("differentarea")){
                // A skipped regional protocol keeps its seeded false and gets no shared list, so
                // its entries are handled by the purchase-plan branch below.
                continue;
            }
            protocolIsGoodsVisibleMap.put(protocol.getLong("id"), protocol.getBoolean("isgoodvisible"));
            // Each non-regional protocol collects one organization id per joined row, e.g. a
            // protocol with orgs 7 and 9 yields [7, 9].
            List<Long> orgList = protocolsOrgListMap.computeIfAbsent(protocol.getLong("id"), s -> new ArrayList<>(protocols.size()));
            orgList.add(protocol.getLong("orgname"));
        }
        // 采方关联协议与采方关联组织 多对多
        Map<String, List<Long>> protocolEntryOrgListMap = new HashMap(protocols.size());
        QFilter qFilter = new QFilter("id", "in", protocolIsGoodsVisibleMap.keySet());
        // Joins protocol entries to the organizations of their purchase plan, giving one row per
        // entry and plan organization.
        String selectors = "id,entryentity1.id,entryentity1.purplanid.entryentity.org purorg,differentarea";
        DynamicObjectCollection protocolCol = QueryServiceHelper.query(pmmProtocol, selectors, qFilter.toArray());
        for (DynamicObject row : protocolCol) {
            // The key is the protocol id text followed directly by the protocol entry id text,
            // with no separator, e.g. "12" + "345" gives "12345". getSaleStatus must build its key the
            // same way.
            String key = row.getString("id") + row.getString("entryentity1.id");
            Long protocolId = row.getLong("id");
            // When organizations were collected above, every entry key of that protocol maps to
            // the same list object, so purorg is ignored and the count check uses the protocol's
            // organization total.
            if (null != protocolsOrgListMap.get(protocolId)) {
                protocolEntryOrgListMap.put(key, protocolsOrgListMap.get(protocolId));
            } else {
                // Otherwise the purchase-plan organizations of the entry accumulate across its
                // joined rows, e.g. two rows for one key with purorg 7 and 9 give [7, 9];
                // duplicates are kept.
                List<Long> orgIds = new ArrayList<>(1024);
                if (null != protocolEntryOrgListMap.get(key)) {
                    orgIds = protocolEntryOrgListMap.get(key);
                }
                orgIds.add(row.getLong("purorg"));
                protocolEntryOrgListMap.put(key, orgIds);
            }

        }


        // Goods ids come only from recomputed rows, and a set makes sure a product shared by
        // several rows is loaded and saved once.
        Set<Long> prodIds = new HashSet<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String mallStatus = dynamicObject.getString("mallstatus");
            if (MallStatusEnum.UNSOLD.getVal().equals(mallStatus)
                    || MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
                dynamicObject.set("salestatus", getSaleStatus(dynamicObject, protocolIsGoodsVisibleMap, protocolEntryOrgListMap));
                DynamicObject goods = dynamicObject.getDynamicObject("goods");
                if (goods != null) {
                    prodIds.add(goods.getLong("id"));
                }
            }
        }
        // One timestamp serves the whole batch, so every touched product gets the same upload
        // date.
        Date now = TimeServiceHelper.now();
        qFilter = new QFilter("id", "in", prodIds);
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", "uploaddate", qFilter.toArray());
        for (DynamicObject prod : prods) {
            prod.set("uploaddate", now);
        }
        SaveServiceHelper.save(prods);
    }

    /**
     * Checks these cases in order: row goods visibility, an empty sale range, a missing protocol,
     * protocol goods visibility, then the size of the sale range against the entry's organization
     * list. The first match wins, so a visible row is SALE even when its range is empty.
     */
    private String getSaleStatus(DynamicObject dynamicObject, Map<Long, Boolean> protocolIsGoodsVisibleMap, Map<String, List<Long>> protocolEntryOrgListMap) {
        boolean isGoodVisible = dynamicObject.getBoolean("isgoodvisible");
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");

        // Zero stands for a row with no protocol and is tested by the third branch.
        long noProtocolId = 0L;
        long protocolID = (null == dynamicObject.getDynamicObject("protocol")) ? noProtocolId : dynamicObject.getDynamicObject("protocol").getLong("id");
        String saleStatus = null;
        if (isGoodVisible) {
            // 商品可见，视为可售
            saleStatus = SaleStatusEnum.SALE.getVal();
        } else if (entryEntity.isEmpty()) {
            // 售卖范围是为空，视为不可售
            saleStatus = SaleStatusEnum.UNSALE.getVal();
        } else if (protocolID == noProtocolId) {
            // 无协议时，售卖范围为非全部，且分录不为空时，售卖状态为部分可售
            saleStatus = SaleStatusEnum.PARTSALE.getVal();
        } else {
            Boolean protocolIsGoodVisible = protocolIsGoodsVisibleMap.get(protocolID);
            if (protocolIsGoodVisible) {
                // 售卖范围为非全部但协议下商品可见，视为部分可售
                saleStatus = SaleStatusEnum.PARTSALE.getVal();
            } else {
                // 售卖范围组织数与协议子项关联组织数一致时视为可售
                String protocolEntryId = (dynamicObject.getDynamicObject("protocolentry")  == null)?"0":dynamicObject.getDynamicObject("protocolentry").getString("id");
                String key = dynamicObject.getDynamicObject("protocol").getString("id") + protocolEntryId;
                List<Long> protocolOrgIds = protocolEntryOrgListMap.get(key);
                // Only sizes are compared, not ids: 3 range rows against a list of 3 give SALE,
                // against 4 give PARTSALE; a key with no list also gives PARTSALE.
                if (null != protocolOrgIds && entryEntity.size() == protocolOrgIds.size()) {
                    saleStatus = SaleStatusEnum.SALE.getVal();
                } else {
                    // 售卖范围组织数与协议子项关联组织数不一致
                    saleStatus = SaleStatusEnum.PARTSALE.getVal();
                }
            }

        }
        return saleStatus;
    }

    /**
     * Runs after commit for every entity in the batch, whatever its mall status, and hands the ids
     * to soldpublish on pmm_prodpool; the result is passed to CommonUtil.check.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> prodPoolIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            prodPoolIds.add(dataEntity.getLong("id"));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
    }
}
