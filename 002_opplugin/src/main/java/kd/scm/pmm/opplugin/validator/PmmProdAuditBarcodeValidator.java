/*
 * Rejects product-audit bills whose entry barcodes either point to more than one product within
 * the same bill or clash with a stored pmm_prodmanage product of the same supplier. A first pass
 * over the bills builds, per bill, a barcode-to-goods-number map and a set of goods ids, and also
 * gathers every barcode and supplier id for a single query. A second pass reports in-bill
 * conflicts from those maps. A third pass queries the stored products once and checks each row
 * against the one product kept per supplier and barcode. Bills with biztype "2" get no map
 * entries, so the later passes skip them too.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品条形码校验,校验条形码是否重复或与已有商品冲突
 */
public class PmmProdAuditBarcodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Can hold the same barcode more than once; it only feeds the "in" filter of the query
        // further down.
        List<String> barcodes = new ArrayList<>(1024);
        Set<Long> supIds = new HashSet<>(1024);
        // Keyed by bill id; each value maps a barcode to the distinct goods numbers using it on
        // that bill.
        Map<Long, Map<String, Set<String>>> prodBarcodeMap = new HashMap(1024);
        Map<Long, Set<Long>> prodGoodsIdMap = new HashMap(1024);
        // Goods ids of all the bills, so that a stored product on none of them is kept below.
        Set<Long> allGoodsSet = new HashSet<>(1024);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            //下架申请不做条形码校验
            if ("2".equals(dataEntity.getString("biztype"))) {
                continue;
            }
            // Built per bill, so equal barcodes on different bills are never compared with each
            // other in the in-bill check.
            Map<String, Set<String>> barcodeMap = new HashMap(1024);
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            Set<Long> goodsSet = new HashSet<>(1024);
            for (DynamicObject row : entrys) {
                // Rows without goods or without a barcode take no part in any of the checks.
                if (null == row.getDynamicObject("goods")
                        || StringUtils.isEmpty(row.getString("barcode"))) {
                    continue;
                }
                String barcode = row.getString("barcode");
                barcodes.add(barcode);
                // Supplier ids are collected only for bills with at least one usable row, so the
                // query below covers only those suppliers.
                supIds.add(dataEntity.getLong("supplier.id"));
                Set<String> goodsNumberSet = new HashSet<>(1024);
                //1.单据条形码重复校验
                if (null != barcodeMap.get(barcode)) {
                    goodsNumberSet = barcodeMap.get(barcode);
                }
                // Goods numbers go into a set, so two rows with the same barcode and the same
                // goods count once and raise no conflict.
                goodsNumberSet.add(row.getDynamicObject("goods").getString("number"));
                barcodeMap.put(barcode, goodsNumberSet);
                goodsSet.add(row.getDynamicObject("goods").getLong("id"));
            }
            prodGoodsIdMap.put(id, goodsSet);
            allGoodsSet.addAll(goodsSet);
            prodBarcodeMap.put(dataEntity.getLong("id"), barcodeMap);
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Map<String, Set<String>> barcodeMap = prodBarcodeMap.get(dataEntity.getLong("id"));
            if (null == barcodeMap) {
                continue;
            }
            for (Map.Entry<String, Set<String>> map : barcodeMap.entrySet()) {
                // Example: barcode "690" on rows with goods A01 and A02 gives {A01, A02}, size 2,
                // and the message lists "A01,A02" once subSequence cuts the trailing comma.
                if (map.getValue().size() > 1) {
                    // Reset so that each message lists only this barcode's goods numbers.
                    stringBuilder.setLength(0);
                    for (String key : map.getValue()) {
                        stringBuilder.append(key).append(',');
                    }
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("商品条形码：{0}存在冲突的商品（{1}）。",
                                    "PmmProdAuditBarcodeValidator_3", "scm-pmm-opplugin",
                                    map.getKey(),
                                    stringBuilder.subSequence(0, stringBuilder.toString().length() - 1)));
                }
            }
        }
        if (barcodes.size() > 0) {
            QFilter qFilter = new QFilter("barcode", "in", barcodes);
            // The barcode and supplier filters are independent, so a product may match one bill's
            // barcode and another bill's supplier; keying the results by supplier and then barcode
            // keeps each lookup to the bill's own pair.
            qFilter.and(new QFilter("supplier", "in", supIds));
            String selectors = "id,barcode,supplier,origin,number,status";
            DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", selectors, qFilter.toArray());
            Map<Long, Map<String, DynamicObject>> supBarcodeMap = new HashMap(1024);
            for (DynamicObject info : prods) {
                Long supId = info.getLong("supplier");
                String barcode = info.getString("barcode");
                Map<String, DynamicObject> barcodeGoodMap = new HashMap(1024);
                if (null != supBarcodeMap.get(supId)) {
                    barcodeGoodMap = supBarcodeMap.get(supId);
                }
                // Only one product per supplier and barcode is kept; when several share it, the
                // first one on none of the bills, else the last one returned.
                if (null == barcodeGoodMap.get(barcode) || allGoodsSet.contains(barcodeGoodMap.get(barcode).getLong("id"))) {
                    barcodeGoodMap.put(barcode, info);
                }
                supBarcodeMap.put(supId, barcodeGoodMap);
            }
            if (supBarcodeMap.size() > 0) {
                for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
                    long supId = dataEntity.getLong("supplier.id");
                    Map<String, DynamicObject> barcodeGoodMap = supBarcodeMap.get(supId);
                    Set<Long> goodsSet = prodGoodsIdMap.get(dataEntity.getLong("id"));
                    // Bills with biztype "2" have no goods set and stop here, as do bills whose
                    // supplier has no matching stored product.
                    if (null == barcodeGoodMap || null == goodsSet) {
                        continue;
                    }
                    for (DynamicObject row : entrys) {
                        if (null == row.getDynamicObject("goods")
                                || StringUtils.isEmpty(row.getString("barcode"))
                                || null == barcodeGoodMap.get(row.getString("barcode"))) {
                            continue;
                        }
                        DynamicObject prod = barcodeGoodMap.get(row.getString("barcode"));
                        Long goodsId = prod.getLong("id");
                        String status = prod.getString("status");
                        String origin = prod.getString("origin");
                        String prodNum = prod.getString("number");
                        // A stored product is reported only when its id differs from this row's
                        // goods id and is not among this bill's goods ids, so rows pointing at the
                        // product itself, or at one listed elsewhere on the same bill, pass.
                        if (row.getDynamicObject("goods").getLong("id") != goodsId && !goodsSet.contains(goodsId)) {
                            // Status "C" is checked first, so such a product gets the
                            // existing-product message whatever its origin; otherwise origin "1"
                            // selects the supplier-side message and any other origin the
                            // purchase-side one.
                            if (status.equals("C")) {
                                addErrorMessage(extendedDataEntity,
                                        ResManager.loadKDString("商品编码：{0}与已有商品{1}的条形码冲突。",
                                                "PmmProdAuditBarcodeValidator_0", "scm-pmm-opplugin",
                                                row.getDynamicObject("goods").getString("number"), prodNum));
                                continue;
                            }
                            if (origin.equals("1")) {
                                addErrorMessage(extendedDataEntity,
                                        ResManager.loadKDString("商品编码：{0}与已有供应商端暂存的商品{1}的条形码冲突。",
                                                "PmmProdAuditBarcodeValidator_1", "scm-pmm-opplugin",
                                                row.getDynamicObject("goods").getString("number"), prodNum));
                                continue;
                            }
                            addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("商品编码：{0}与已有采购端暂存的商品{1}的条形码冲突。",
                                            "PmmProdAuditBarcodeValidator_2", "scm-pmm-opplugin",
                                            row.getDynamicObject("goods").getString("number"), prodNum));
                        }
                    }
                }
            }
        }
    }
}
