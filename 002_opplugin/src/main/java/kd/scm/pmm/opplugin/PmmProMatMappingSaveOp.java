/*
 * Saves product-to-material mapping rows and carries their effect onto mall products
 * (pmm_prodmanage). Before the transaction, each row that points at a cloud-market goods record
 * gets its goods field set to the matching mall product, read from cache or returned by the mall
 * sync service. Inside the transaction, each row is compared with its stored version to build two
 * maps, product id to mapping id and category id to mapping id, where 0 marks a removed link.
 * Affected products then get new mapping data and are saved, and their sold pool entries go
 * through soldpublish.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.opplugin.validator.PmmProMatMappingSaveValidator;

public class PmmProMatMappingSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PmmProMatMappingSaveOp.class.getName());
    public static final String GOODS="goods";
    public static final String CATEGORY="category";
    public static final String MATERIAL="material";
    /**
     * PRODMATMAPPING and the two constants below are fields of the pmm_prodmanage product, not of
     * the mapping row: the mapping reference, its status ("1" linked, "0" not) and its type
     * ("prod", "category" or empty).
     */
    public static final String PRODMATMAPPING = "prodmatmapping";
    public static final String PMM_PRODMATMAPPING="pmm_prodmatmapping";
    public static final String PMM_PRODMANAGE="pmm_prodmanage";
    public static final String PRODMATMAPPINGSTATUS = "prodmatmappingstatus";
    public static final String PRODMATMAPPINGTYPE = "prodmatmappingtype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields listed here are loaded onto the entities the operation receives; goods, platform,
        // modifier and modifytime are written in the later stages.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(GOODS);
        fieldKeys.add(CATEGORY);
        fieldKeys.add(MATERIAL);
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("material.id");
        fieldKeys.add("material.number");
        fieldKeys.add("material.name");
        fieldKeys.add("platform");  // 平台标识
        fieldKeys.add("ecgoods.source");  // 云市场商品平台标识
        fieldKeys.add("goods.source");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmProMatMappingSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        /**
         * 同步云市场商品数据到商城系统并返回商城商品对象，
         * 再将商城商品设置到映射数据的商品字段
         */
        // 获取商品ID，去重
        Set<Long> ecGoodsIds = new HashSet<>(e.getDataEntities().length);
        for (DynamicObject dyn : e.getDataEntities()) {
            long ecGoodsId = dyn.getLong("ecgoods_id");
            if (ecGoodsId != 0){
                ecGoodsIds.add(ecGoodsId);
            }

            // 非云市场商品，且非商城商品，只可清空
            long goodsId = dyn.getLong("goods_id");
            if (ecGoodsId == 0 && goodsId == 0){
                dyn.set("platform", "");
            }
        }

        if (!ecGoodsIds.isEmpty()){
            List<DynamicObject> allEcGoodsDyns = new ArrayList<>(e.getDataEntities().length);
            // 批量查询商品列表，判断现有哪些商品是已经同步到商品列表的
            Map<Object, DynamicObject> ecGoodsDynsHasSyncMap = BusinessDataServiceHelper.loadFromCache(ecGoodsIds.toArray(), PMM_PRODMANAGE);
            allEcGoodsDyns.addAll(ecGoodsDynsHasSyncMap.values());
            // 对未同步的商品进行同步，并获取列表对象
            DynamicObject[] goodsDynsJustSync = (DynamicObject[])DispatchServiceHelper.invokeBizService("scm", "mal", "MallGoodsService", "syncEcGoodsToGoodsManageWithResult", new Object[]{ecGoodsIds});
            allEcGoodsDyns.addAll(Arrays.asList(goodsDynsJustSync));

            // 对映射数据更新云市场商品数据
            for (DynamicObject goodsDyn : allEcGoodsDyns) {
                for (DynamicObject dyn : e.getDataEntities()) {
                    if (dyn.getLong("ecgoods_id") == goodsDyn.getLong("id")){
                        dyn.set(GOODS, goodsDyn); // 设置商品字段
                    }
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date now = TimeServiceHelper.now();
        // Both maps are filled by getMappingChange: the key is a product or category id, the value
        // is the id of the mapping row that now covers it, or 0 when this save removed the link.
        Map<Long, Long> prodAndMatMappingMap = new HashMap<>(1024);
        Map<Long, Long> categoryAndMatMap = new HashMap<>(1024);

        // Keyed by mapping id so a value from the two maps can be turned back into the row being
        // saved.
        Map<Long, DynamicObject> idAndDynMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            idAndDynMap.put(dynamicObject.getLong("id"), dynamicObject);
            dynamicObject.set("modifier", currentUserId);
            dynamicObject.set("modifytime", now);
        }

        String properties = "id,goods,category,material";
        // Reads the stored state of the rows being saved, so a new row has no entry and gives null
        // to getMappingChange.
        DynamicObjectCollection oldDyns = QueryServiceHelper.query(PMM_PRODMATMAPPING, properties, new QFilter[]{new QFilter("id", "in", idAndDynMap.keySet())});

        Map<Long, DynamicObject> oldId2MappingDynMap = oldDyns.stream().collect(Collectors.toMap((dynamicObject1) -> {
            return dynamicObject1.getLong("id");
        }, (dynamicObject1) -> {
            return dynamicObject1;
        }));

        for (Map.Entry<Long, DynamicObject> entry:idAndDynMap.entrySet()) {
            this.getMappingChange(entry.getValue(), oldId2MappingDynMap.get(entry.getKey()), categoryAndMatMap, prodAndMatMappingMap);
        }

        QFilter qFilter = new QFilter("category", "in", categoryAndMatMap.keySet());
        qFilter.or("id", "in", prodAndMatMappingMap.keySet());
        DynamicObject[] prods = BusinessDataServiceHelper.load(PMM_PRODMANAGE, "id,materiel,materiel.id,materiel.number,materiel.name,source,category,prodmatmapping,prodmatmappingstatus,prodmatmappingtype", qFilter.toArray());
        // Holds products whose own mapping was removed while their category has no entry in this
        // save, grouped by category, so a stored category mapping can be applied to them
        // afterwards.
        Map<Long, List<DynamicObject>> categoryAndProdsMap = new HashMap<>(prods.length);
        Set<Long> publishProdIds = new HashSet<>(prods.length);
        for(DynamicObject prod :prods){
            long prodId = prod.getLong("id");
            long categoryId = prod.getLong("category_id");
            DynamicObject mapping;
            //用于与新materialId做对比，如果无改变则无需重新上架商城
            long oldMatMaterialId=0;
            if (prod.getDynamicObject(PRODMATMAPPING) != null) {
                oldMatMaterialId = prod.getDynamicObject(PRODMATMAPPING).getLong("materielfield_id");
            }
            // A non-zero entry means a live mapping. A product-level mapping takes precedence over
            // a category-level one, unless this save removed the product's own mapping (entry 0).
            if((prodAndMatMappingMap.get(prodId)!=null&&prodAndMatMappingMap.get(prodId)!=0)
                    ||(categoryAndMatMap.get(categoryId)!=null&&categoryAndMatMap.get(categoryId)!=0)){
                // Example: product 10 with entry 500 takes mapping row 500, and if row 500's
                // material differs from the one its old mapping held, product 10 is queued for
                // republish.
                if(prodAndMatMappingMap.get(prodId)!=null&&prodAndMatMappingMap.get(prodId)!=0){
                    mapping = idAndDynMap.get(prodAndMatMappingMap.get(prodId));
                    long newMaterialId = mapping.getLong("material_id");
                    //若物料对应关系变更则需上架商城
                    if(oldMatMaterialId!=newMaterialId){
                        publishProdIds.add(prod.getLong("id"));
                    }
                    prod.set(PRODMATMAPPING, prodAndMatMappingMap.get(prodId));
                    prod.set(PRODMATMAPPINGSTATUS, "1");
                    prod.set(PRODMATMAPPINGTYPE, "prod");
                    prod.set("materiel", newMaterialId);
                    mapping.set("platform", prod.getString("source"));
                }else if(!"prod".equals(prod.getString(PRODMATMAPPINGTYPE))||prodAndMatMappingMap.get(prodId)!=null){
                    mapping = idAndDynMap.get(categoryAndMatMap.get(categoryId));
                    long newMaterialId = mapping.getLong("material_id");
                    // Queued only when the product already had a mapping with a different
                    // material; a product with no previous mapping is not queued here.
                    if((prod.getDynamicObject(PRODMATMAPPING)!=null)&&(prod.getDynamicObject(PRODMATMAPPING).getLong("materielfield_id")!=newMaterialId)){
                        publishProdIds.add(prod.getLong("id"));
                    }
                    prod.set(PRODMATMAPPING, categoryAndMatMap.get(categoryId));
                    prod.set(PRODMATMAPPINGSTATUS, "1");
                    prod.set(PRODMATMAPPINGTYPE, "category");
                }
            }else{
                //解除映射关系 分3类 商品 品类 其他
                if(!"prod".equals(prod.getString(PRODMATMAPPINGTYPE))||prodAndMatMappingMap.get(prodId)!=null){
                    prod.set(PRODMATMAPPING, 0L);
                    prod.set(PRODMATMAPPINGSTATUS, "0");
                    prod.set(PRODMATMAPPINGTYPE, "");
                    publishProdIds.add(prod.getLong("id"));
                }
                // Product-level removal with no category change in this save: the product may
                // still be covered by a stored category mapping, looked up below. If the category
                // entry is 0, the product is not queued.
                if(prodAndMatMappingMap.get(prodId)!=null&&prodAndMatMappingMap.get(prodId)==0&&categoryAndMatMap.get(categoryId)==null){
                    List<DynamicObject> updateProds = categoryAndProdsMap.computeIfAbsent(prod.getLong("category_id"), k -> new ArrayList<>());
                    updateProds.add(prod);
                }
            }
        }
        //商品解除映射后出现品类映射，则重新获取品类映射关系
        if(!categoryAndProdsMap.isEmpty()){
            QFilter categoryQFilter = new QFilter(CATEGORY, "in", categoryAndProdsMap.keySet());
            DynamicObjectCollection categoryMappings = QueryServiceHelper.query(PMM_PRODMATMAPPING, properties, categoryQFilter.toArray());
            // If a category has several stored mappings, each is applied in turn and the last one
            // read stays on the product.
            for(DynamicObject categoryMapping:categoryMappings){
                List<DynamicObject> updateProds = categoryAndProdsMap.get(categoryMapping.getLong(CATEGORY));
                for(DynamicObject prod : updateProds){
                    long newMaterialId = categoryMapping.getLong(MATERIAL);
                    if((prod.getDynamicObject(PRODMATMAPPING)!=null)&&(prod.getDynamicObject(PRODMATMAPPING).getLong("materielfield_id")!=newMaterialId)){
                        publishProdIds.add(prod.getLong("id"));
                    }
                    prod.set(PRODMATMAPPING, categoryMapping.getPkValue());
                    prod.set(PRODMATMAPPINGSTATUS, "1");
                    prod.set(PRODMATMAPPINGTYPE, "category");
                }
            }
        }

        //批量保存商品映射修改
        SaveServiceHelper.save(prods);

        //存在若原映射品类修改为商品，则品类型号不变，但需重新上架商城。又或者品类映射变更，下属商品并不在商城上架则无需上架
        //取所有因为商品映射变更而影响的商品，不管前端有没有商品在商城上架
        QFilter qFilterProdPool = new QFilter("goods", "in", publishProdIds);
        qFilterProdPool.and("mallstatus","=",MallStatusEnum.SOLD.getVal());
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilterProdPool.toArray());
        //上架商城中的商品id
        List<Long> prodPoolIds = prodPools.stream().map(dynamicObject1 -> dynamicObject1.getLong("id")).collect(Collectors.toList());
        if (!prodPoolIds.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
        }
    }

    /**
     * Records one row's change into the two maps. A link in the stored row that the new row clears
     * gets a 0 entry; then the new goods, or failing that the new category, maps to this row's id,
     * so a row with both registers only the goods. Example: row 500 stored with goods 10, now with
     * only category 7, gives product {10: 0} and category {7: 500}. Later rows overwrite earlier
     * entries for the same key.
     */
    private void getMappingChange(DynamicObject newDyn,DynamicObject oldDyn, Map<Long, Long> categoryAndMatMap, Map<Long, Long> prodAndMatMappingMap){
        long oldGoodsId=0;
        long oldCategoryId=0;
        if(null!=oldDyn){
            oldGoodsId = oldDyn.getLong(GOODS);
            oldCategoryId = oldDyn.getLong(CATEGORY);
        }
        DynamicObject goods = newDyn.getDynamicObject(GOODS);
        DynamicObject category = newDyn.getDynamicObject(CATEGORY);
        if(oldGoodsId!=0&&goods==null){
            prodAndMatMappingMap.put(oldGoodsId,0L);
        }
        if(oldCategoryId!=0&&category==null){
            categoryAndMatMap.put(oldCategoryId,0L);
        }
        if (goods != null) {
            prodAndMatMappingMap.put(goods.getLong("id"), newDyn.getLong("id"));
        } else if (category != null) {
            categoryAndMatMap.put(category.getLong("id"), newDyn.getLong("id"));
        }
    }

}
