/*
 * Checks listing requests on save or submit and rejects goods whose protocol period and purchasing
 * organizations overlap with an active product-pool entry, another pending listing request, or
 * another row of the same request. validate gathers goods, protocol and request ids from listing
 * rows that have a protocol. It then builds per-request conflict keys from purchase plans and
 * loads protocol dates and org sets through getProtocolDynMap and pool data through
 * dealDataByGoodsIds. Next it runs validateProdRequest, and finally its own pool overlap loop. The
 * helpers share data only through maps that are passed in or returned. getDiffOrgId supplies org
 * intersections and treats an empty or zero-only target as matching every source org.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 上架申请单保存、提交规则校验： 
 * 1、相同商品有效期范围内关联采购协议范围内不支持关联多个协议
 * 2、相同商品有效期范围并且采购范围相同的情况下，不支持相同组织重复申请上架  
 * 3、相同商品有效期范围，并且采购范围不同的情况下，组织之间存在交集，不支持重复申请上架
 */
public class PmmProdAuditProtocolUniqueValidator extends AbstractValidator{
	
	public void validate() {
		
		// The three lists run in parallel: index i holds one entry row's goods id, that request's
		// protocol id and the request id, so protocol and request ids repeat once per goods row.
		List<Long> goodsIdList = new ArrayList<Long>(1024);
		List<Long> protocolIdList = new ArrayList<Long>(1024);
		List<Long> requestIdList = new ArrayList<Long>(1024);
		
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject dataEntity = rowDataEntity.getDataEntity();
			DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
			String biztype = dataEntity.getString("biztype");//业务类型 1：上架，2：下架
			
			// Delisting requests and requests with no protocol are skipped here and again in every
			// later loop, so they never receive an error from this validator.
			if("2".equals(biztype)
					||
			protocol ==null ) {continue;}
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : entrys) {
				DynamicObject goods = row.getDynamicObject("goods");
				if(null ==goods) {continue;}
				goodsIdList.add(goods.getLong("id"));
				protocolIdList.add(protocol.getLong("id"));
				requestIdList.add(dataEntity.getLong("id"));
			}
		}
		//获取同一申请单内“商品 + 组织”重复的冲突 key
		Map<Long, List<String>> requestConflictKeysMap = getPurRequestConflictKeysMap(protocolIdList, this.getDataEntities());
		
		// With no qualifying goods rows, nothing more is queried and no error is raised; the
		// conflict keys computed above are then never read.
		if(goodsIdList.size() > 0) {
			//协议 map
			Map<Long, Map<String, Object>> protocolId_DynMap = getProtocolDynMap(protocolIdList);
			//协议商品池 map
			Map<String, List<Date>> poolId_DatesMap = new HashMap<String, List<Date>>(1024);
			// poolId_DatesMap is keyed by "poolId_goodsId", while poolId_orgsMap is keyed by pool
			// id alone; the loop below splits the first key to reach the second map.
			Map<String, List<Long>> poolId_orgsMap = new HashMap<String, List<Long>>(1024);
			// goodsMap keeps the last pool row loaded for each goods id and is read only to fill
			// the error message.
			Map<Long, DynamicObject> goodsMap = new HashMap<Long, DynamicObject>(1024);
			Map<Long, String> org_nameMap = new HashMap<Long, String>(1024);
			// protocolId_EnableorgsMap is keyed by the protocol id as a string and filled from
			// sold-out pool rows; when it has an entry for a protocol, that list replaces the org
			// set compared for it.
			Map<String, List<Long>> protocolId_EnableorgsMap = new HashMap<String, List<Long>>(1024);
			//通过商品Id处理数据
			dealDataByGoodsIds(goodsIdList, poolId_DatesMap, poolId_orgsMap, goodsMap, org_nameMap, protocolId_EnableorgsMap);
			
			//关联上架申请单商品校验
			validateProdRequest(requestIdList, goodsIdList, protocolIdList);
			
			//判断上架申请单的协议是否存在商品池中
			for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
				DynamicObject dataEntity = rowDataEntity.getDataEntity();
				String biztype = dataEntity.getString("biztype");//业务类型 1：上架，2：下架
				
				if("2".equals(biztype)) {continue;}
				//获取关联的协议
				DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
				if(protocol == null) {continue;}
				Map<String, Object> protocolDataMap = protocolId_DynMap.get(protocol.getLong("id"));
				Date effectdate = (Date)protocolDataMap.get("effectdate");
				Date invaliddate = (Date)protocolDataMap.get("invaliddate");
				// orgIDSet starts as the protocol-wide org set, which is empty when purmode is
				// "1". Because it is reassigned inside the row loop, a later row keeps whatever an
				// earlier row set unless it is reassigned again.
				Set<Long> orgIDSet = (Set<Long>)protocolDataMap.get("orgs");
				String purmode = (String)protocolDataMap.get("purmode");
				// differentarea is read from the request's own protocol reference, not from the
				// protocol query result.
				boolean differentarea = protocol.getBoolean("differentarea");
				
				DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
				for (DynamicObject row : entrys) {
					DynamicObject goods = row.getDynamicObject("goods");
					//不同的采购范围
					if(differentarea && null != goods) {
						//protocolentry 有效的采购范围分录Id
						Long protocolentryId = row.getDynamicObject("protocolentry").getLong("id");
						// entryOrgs exists only for protocols with differentarea set and maps each
						// entryentity1 id to the org set of that entry's purchase plan.
						Map<Long, Object> entryOrgs = (Map<Long, Object>)protocolDataMap.get("entryOrgs");
						//获取当前申请单，当前行商品的协议可以采购的组织带过去
						orgIDSet = (Set<Long>)entryOrgs.get(protocolentryId);
						//校验在同一个协议中是否存在相同的“商品 + 组织”，如果存在提示“不同采购方案关联的相同组织中商品不允许重复。”
						if(null != goods) {
							//使用 GoodsId + PurPlanId 生成key，与冲突 key 集合比较
							String curPurPlanId = row.getDynamicObject("protocolentry").getString("purplanid.id");
							// The key joins goods id and plan id with no separator, the same way
							// getPurRequestConflictKeysMap builds conflict keys; goods 101 with
							// plan 7 gives "1017".
							String key = goods.getString("id")+curPurPlanId;
							List<String> conflictKeys = requestConflictKeysMap.get(dataEntity.getLong("id"));
							if(null != conflictKeys  && conflictKeys.contains(key)) {
								// The error is attached to the whole request and is added again
								// for each row whose key matches.
								this.addErrorMessage(rowDataEntity, ResManager.loadKDString("不同采购方案关联的相同组织中商品不允许重复。","PmmProdAuditProtocolUniqueValidator_2", "scm-pmm-opplugin"));
							}
						}
					}
					if(null == goods){continue;}
					long goodsId = goods.getLong("id");
					DynamicObject pool = goodsMap.get(goodsId);
					// When sold-out pool rows recorded orgs for this protocol, a copy of that list
					// becomes the org set, so the shared list in the map is never touched through
					// orgIDSet.
					if(null != protocolId_EnableorgsMap.get(protocol.getString("id")) ) {
						orgIDSet = new HashSet<Long>(protocolId_EnableorgsMap.get(protocol.getString("id")));//复制一份
					}
					//判断是否存在同一商品，且组织有交集的数据
					for(Entry<String, List<Date>> map:poolId_DatesMap.entrySet()) {
						String poolid_goodsId = map.getKey();//商品池Id_商品Id
						List<Date> dateList = map.getValue();
						Date proEffectdate = dateList.get(0);//生效期
						Date proInvaliddate =  dateList.get(1);//失效期
						String[] poolids = poolid_goodsId.split("_");
						if(!poolids[1].equals(String.valueOf(goodsId))) continue;
						String poolId = poolids[0];
						List<Long> orgs = poolId_orgsMap.get(poolId);
						//获取组织交集
						Set<Long> diffOrgIds = getDiffOrgId(orgIDSet, orgs);
						//有交集 且 生效期和失效期 均有交集 即提示： 商品{0}，该生效期间已关联协议{1}，不支持关联多个。
						if(null != proEffectdate && null != proInvaliddate &&
								((null == effectdate || !effectdate.after(proInvaliddate))
								 	&&
								 	(null == invaliddate || !invaliddate.before(proEffectdate))
								 )) {
							// With purmode "1", any period overlap is an error; otherwise at least
							// one shared org is also required.
							if("1".equals(purmode) //采购范围为 统采
									|| diffOrgIds.size() > 0) {
								// The goods number and protocol bill number come from goodsMap,
								// which holds the last pool row loaded for that goods id rather
								// than necessarily the pool matched in this iteration.
								this.addErrorMessage(rowDataEntity, ResManager.loadKDString("商品编号{0}，该生效期间已关联协议{1}，不支持关联多个。",
										"PmmProdAuditProtocolUniqueValidator_0", "scm-pmm-opplugin", 
										new Object[] {pool.getString("goods.number"),
											pool.getString("protocol.billno")}));
								// Stopping at the first conflicting pool limits this message to
								// one per goods row.
								break;
							} 
						} 
					}
				} 
			} 
		} 
	}
	/**
	 * 获取冲突的上架申请单
	 * @param protocolIdList
	 * @param dataEntities
	 * @return
	 */
	private Map<Long, List<String>> getPurRequestConflictKeysMap(List<Long> protocolIdList,ExtendedDataEntity[] dataEntities) {
		// purPlanMap maps each purchase plan id to the org ids of its entry rows; the query
		// returns one row per plan entry, so the same org can appear more than once.
		Map<Long,List<Long>> purPlanMap = new HashMap<Long, List<Long>>(1024);
		// With no protocol ids, no plans are queried and purPlanMap stays empty.
		if(protocolIdList.size()>0) {
			QFilter qFilter1 = new QFilter("protocol.id","in",protocolIdList);
			String selectors = "id,entryentity.org,protocol";
			DynamicObjectCollection pmmPurPlans = QueryServiceHelper.query("pmm_purchaseplan", selectors, qFilter1.toArray());
			for(DynamicObject row:pmmPurPlans) {
				List<Long> orgIds = new ArrayList<Long>(1024);
				if(null != purPlanMap.get(row.getLong("id"))) {
					orgIds = purPlanMap.get(row.getLong("id"));
				}
				orgIds.add(row.getLong("entryentity.org"));
				purPlanMap.put(row.getLong("id"), orgIds);
			}
		}
		
		Map<Long,List<String>> requestId_keyMap = new HashMap<Long,List<String>>(1024);
		for(ExtendedDataEntity extendedDataEntity:dataEntities) {
			//校验在同一个协议中是否存在相同的“商品 + 组织”，如果存在提示“不同采购方案关联的相同组织中商品不允许重复。”
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
				DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
				String biztype = dataEntity.getString("biztype");//业务类型 1：上架，2：下架
				// Only listing requests whose protocol has differentarea set get an entry, so
				// validate finds null for every other request.
				if(null != protocol && protocol.getBoolean("differentarea")  
						&& !"2".equals(biztype)) {					
					// keys is rebuilt for each request, so a goods and org pair repeated across
					// two different requests is never a conflict here.
					List<String> keys = new ArrayList<String>(1024);
					List<String> conflictKeys = new ArrayList<String>(1024);
						for (DynamicObject row : entrys) {
							DynamicObject goods = row.getDynamicObject("goods");
							if(null == goods) {continue;}
							Long curPurPlanId = row.getDynamicObject("protocolentry").getLong("purplanid.id");
							List<Long> orgIds = purPlanMap.get(curPurPlanId);
							// A goods and org key already seen in this request marks the current
							// row's goods plus plan as conflicting. For example, rows (goods 5,
							// plan 1 with orgs {10, 11}) and (goods 5, plan 2 with org {11})
							// repeat key "511", so "52" is recorded. The first row's "51" is not
							// recorded.
							for(Long orgId:orgIds) {
								String key = goods.getString("id") + String.valueOf(orgId);
								if(keys.contains(key)){
									conflictKeys.add(goods.getString("id")+String.valueOf(curPurPlanId));
								}else {
									keys.add(goods.getString("id") + String.valueOf(orgId));
								}
							}
						}
					// The stored list may be empty when no repeat was found.
					requestId_keyMap.put(dataEntity.getLong("id"), conflictKeys);
				}
		}
		return requestId_keyMap;
	}

	/**
	 * 上架申请单
	 * @param requestIdList
	 * @param goodsIdList
	 * @param protocolIdList
	 */
	private void validateProdRequest(List<Long> requestIdList,List<Long> goodsIdList,List<Long> protocolIdList) {
		//协议分录Id 和 对应的请求单商品Id
		Map<Long, Set<Long>> protocolEntryId_GoodsIdMap = new HashMap<Long, Set<Long>>(1024);
		//包含所选商品的未审批上架申请单，关联的协议与商品Map
		Map<Long, List<Long>> protocolId_GoodsIdMap = getProtocolByRequest(requestIdList,goodsIdList,protocolEntryId_GoodsIdMap);
		//存在冲突的协议ID 和 对应的冲突商品Id map
		Map<Long, Set<Long>> protocolId_conflictGoodsIdMap = new HashMap<Long, Set<Long>>(1024);
		// Only runs when pending listing requests containing any of these goods exist; otherwise
		// this check raises nothing.
		if(protocolId_GoodsIdMap.size()>0) {
			// Merging the pending requests' protocols with the current ones lets a single protocol
			// query supply dates and orgs for both sides.
			ArrayList<Long> protocolIDs = new ArrayList<Long>(protocolId_GoodsIdMap.keySet());
			protocolIDs.addAll(protocolIdList);
			//包含当前申请单关联的所有协议 map
			Map<Long, Map<String, Object>> protocolId_DynMap = getProtocolDynMap(protocolIDs);
			// The map is keyed by protocol id, so only one pending request is kept per protocol.
			Map<Long, DynamicObject> protocolId_RequestDynMap = getProdRequestDynMap(protocolIDs);
			// Each current request records a single conflicting protocol; a later conflict for the
			// same request overwrites the earlier one.
			Map<Long,Long> requestId_conflictReqMap = new HashMap<Long,Long>(1024);
			//校验申请单包含的商品，是否存在关联到两个申请单的操作
			for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
				DynamicObject dataEntity = rowDataEntity.getDataEntity();
				String biztype = dataEntity.getString("biztype");//业务类型 1：上架，2：下架
				if("2".equals(biztype)) {continue;}
				DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
				if(protocol == null) {continue;}
				
				Map<String, Object> protocolDataMap = protocolId_DynMap.get(protocol.getLong("id"));
				Date effectdate = (Date)protocolDataMap.get("effectdate");
				Date invaliddate = (Date)protocolDataMap.get("invaliddate");
				Set<Long> orgIDSet = (Set<Long>)protocolDataMap.get("orgs");
				String purmode = (String)protocolDataMap.get("purmode");
				
				// Both maps are rebuilt for each current request and hold the target protocol
				// entries whose period overlaps this request's protocol.
				Map<String, Set<Long>> protocolEntry_entryOrgs = new HashMap<String, Set<Long>>(1024); 
				Map<Long, Long> protocolEntry_IdMap = new HashMap<Long, Long>(1024); 
				for(Entry<Long, List<Long>> map:protocolId_GoodsIdMap.entrySet()) {
					//具有相同协议的申请单，不需要比较，否则会出现两个申请单，或则以上两个申请单比较的情况。
					DynamicObject req = protocolId_RequestDynMap.get(map.getKey());
					// Protocols whose kept pending request is among the requests validated now are
					// skipped, so requests in one batch are not reported against each other.
					if(null != req && requestIdList.contains(req.getLong("id"))){continue;}
					Map<String, Object> tarProtocolDataMap = protocolId_DynMap.get(map.getKey());
					Date tarEffectdate = (Date)tarProtocolDataMap.get("effectdate");
					Date tarInvaliddate = (Date)tarProtocolDataMap.get("invaliddate");
					// Only target protocols with entry-level org sets (differentarea) are
					// collected in this pass; the others are handled by the protocol-level pass
					// further down.
					if(null == tarProtocolDataMap.get("entryOrgs")){continue;}
					Map<Long, Object> entryOrgs  = (Map<Long, Object>)tarProtocolDataMap.get("entryOrgs");
					for(Entry<Long, Object> entryOrgsMap:entryOrgs.entrySet()) {
						// Skips target entries whose protocol period lies wholly outside the
						// current protocol's period, and entries on which no pending request asks
						// for goods.
						if(
							(
									(null != tarEffectdate && null != invaliddate && tarEffectdate.after(invaliddate))
									||
									(null != tarInvaliddate && null != effectdate && tarInvaliddate.before(effectdate))
							)
							|| 
							null == protocolEntryId_GoodsIdMap.get(entryOrgsMap.getKey())
						){continue;}
						Set<Long> orgs = (Set<Long>)entryOrgsMap.getValue();
						// The key is protocolEntryId + "_" + the set of goods ids requested on that
						// entry, e.g. "2021_[101, 102]". The goods match below uses contains on this
						// key, so it also matches substrings of an id.
						String key = entryOrgsMap.getKey()+"_"+protocolEntryId_GoodsIdMap.get(entryOrgsMap.getKey());
						protocolEntry_entryOrgs.put(key,orgs);
						// Removing the protocol keeps it out of the protocol-level pass below. The
						// removal lasts for the rest of this call, so later current requests also
						// skip it in that pass.
						protocolId_DynMap.remove(map.getKey());
						protocolEntry_IdMap.put(entryOrgsMap.getKey(), map.getKey());
					}
					
				}
				DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
				for (DynamicObject row : entrys) {
					if(null == row.get("goods")) {continue;}
					String goodsid = row.getDynamicObject("goods").getString("id");
					// For a current differentarea protocol, the row's org set becomes the org set
					// of its protocolentry's plan.
					if(null != protocolDataMap.get("entryOrgs")){
						//protocolentry 有效的采购范围分录Id
						Long protocolentryId = row.getDynamicObject("protocolentry").getLong("id");
						Map<Long, Object> entryOrgs = (Map<Long, Object>)protocolDataMap.get("entryOrgs");
						//获取当前申请单，当前行商品的协议可以采购的组织带过去
						orgIDSet = (Set<Long>)entryOrgs.get(protocolentryId);
					}
					for(Entry<String, Set<Long>> map:protocolEntry_entryOrgs.entrySet()) {
						Set<Long> diffOrgIds = getDiffOrgId(orgIDSet, new ArrayList<Long>(map.getValue()));
						// The && binds first, so a target entry is skipped when purmode is not "1"
						// and no org is shared, or when the key text lacks the goods id.
						if(!"1".equals(purmode)  && diffOrgIds.size() <= 0//采购范围为 统采
								|| !map.getKey().contains(goodsid)) {
								continue;
						}
						// The entry id before "_" leads back to the target protocol, which is
						// recorded as the conflict for this request and this goods.
						Long protocolId = protocolEntry_IdMap.get(Long.parseLong(map.getKey().split("_")[0]));
						requestId_conflictReqMap.put(dataEntity.getLong("id"), protocolEntry_IdMap.get(Long.parseLong(map.getKey().split("_")[0])));
						Set<Long> conflictGoodsIds = new HashSet<Long>(1024);
						if(null != protocolId_conflictGoodsIdMap.get(protocolId)) {
							conflictGoodsIds = protocolId_conflictGoodsIdMap.get(protocolId);
						}
						conflictGoodsIds.add(Long.parseLong(goodsid));
						protocolId_conflictGoodsIdMap.put(protocolId, conflictGoodsIds);
						// Only the first matching entry is recorded for this row.
						break;
					}
				
					// The second pass compares whole-protocol org sets of the remaining target
					// protocols and runs even when the first pass already recorded a conflict for
					// this row.
					for(Entry<Long, List<Long>> map:protocolId_GoodsIdMap.entrySet()) {
						//具有相同协议的申请单，不需要比较，否则会出现两个申请单，或则以上两个申请单比较的情况。
						DynamicObject req = protocolId_RequestDynMap.get(map.getKey());
						if((null != req && requestIdList.contains(req.getLong("id")))
								|| protocolId_DynMap.size() == 0
								||null == protocolId_DynMap.get(map.getKey())){continue;}
						Map<String, Object> tarProtocolDataMap = protocolId_DynMap.get(map.getKey());
						Date tarEffectdate = (Date)tarProtocolDataMap.get("effectdate");
						Date tarInvaliddate = (Date)tarProtocolDataMap.get("invaliddate");
						Set<Long> tarOrgIDSet = (Set<Long>)tarProtocolDataMap.get("orgs");
						Set<Long> diffOrgIds = getDiffOrgId(orgIDSet, new ArrayList<Long>(tarOrgIDSet));
						// Here the current protocol must have both dates, while a missing target
						// date is open-ended, which is the reverse of the rule used in validate.
						if(null != effectdate && null != invaliddate &&
								((null == tarEffectdate || !tarEffectdate.after(invaliddate))
									&&
								 	(null == tarInvaliddate || !tarInvaliddate.before(effectdate))
								 )
								&& 
								diffOrgIds.size() > 0) {
								requestId_conflictReqMap.put(dataEntity.getLong("id"), map.getKey());
								Set<Long> conflictGoodsIds = new HashSet<Long>(1024);
								if(null != protocolId_conflictGoodsIdMap.get(map.getKey())) {
									conflictGoodsIds = protocolId_conflictGoodsIdMap.get(map.getKey());
								}
								conflictGoodsIds.add(Long.parseLong(goodsid));
								protocolId_conflictGoodsIdMap.put(map.getKey(),conflictGoodsIds);
								break;
						} 
					}
				} 
			}
			//判断申请单是否存在冲突，存在则提示
			for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
				DynamicObject dataEntity = rowDataEntity.getDataEntity();
				String biztype = dataEntity.getString("biztype");//业务类型 1：上架，2：下架
				if("2".equals(biztype)){continue;}
				DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
				if(protocol != null) {
					// 判断是否存在协议关联多个的情况，存在则提示
					DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
					for (DynamicObject row : entrys) {
						DynamicObject goods = row.getDynamicObject("goods");
						if(null == goods) {continue;}
						long id = dataEntity.getLong("id");
						long goodsId = goods.getLong("id");
						if(null != requestId_conflictReqMap.get(id)) {
							Long protocolId = requestId_conflictReqMap.get(id);
							Set<Long> goodIds = protocolId_conflictGoodsIdMap.get(protocolId);
							// reqDyn supplies the bill number of the pending request kept for that
							// protocol.
							DynamicObject reqDyn = protocolId_RequestDynMap.get(protocolId);
							if(goodIds.contains(goodsId)) {
								this.addErrorMessage(rowDataEntity, ResManager.loadKDString("商品编号{0}协议有效期内存在未审批的上架申请{1}，不支持重复申请。",
										"PmmProdAuditProtocolUniqueValidator_1", "scm-pmm-opplugin", 
										new Object[] {goods.getString("number"),reqDyn.getString("billno")}));
							}
						}
					}
				}
			}
		
		} 
	} 
	
	/**
	 * 获取上架申请单数据
	 * @param protocolIds
	 * @return
	 */
	private Map<Long, DynamicObject> getProdRequestDynMap(ArrayList<Long> protocolIds) {
		// Finds requests for the given protocols that have biztype "1" and either cfmstatus or
		// billstatus equal to "A". When several match one protocol, the last row returned wins.
		Map<Long, DynamicObject> prodRequestDynMap = new HashMap<Long, DynamicObject>(1024);
		QFilter filter = new QFilter("protocolid.id", "in", protocolIds);
		QFilter statusFilter = new QFilter("cfmstatus","=","A");
		statusFilter.or(new QFilter("billstatus","=","A"));
		filter.and("biztype","=","1");
		filter.and(statusFilter);
		String prodSelectors = "id,protocolid,billno";
		DynamicObjectCollection prodDynColl = QueryServiceHelper.query("ent_prodrequest", prodSelectors, new QFilter[] { filter });
		for (DynamicObject prod : prodDynColl) {
			prodRequestDynMap.put(prod.getLong("protocolid"), prod);
		}
		return prodRequestDynMap;
	}
	
	/**
	 * 获取上架申请单的商品与对应的协议
	 * @param requestIdList
	 * @param goodsIdList
	 * @param protocolEntryId_GoodsIdMap 填充：协议分录Id 与 该分录上申请的商品Id
	 * @return
	 */
	private Map<Long,List<Long>> getProtocolByRequest(List<Long> requestIdList,List<Long> goodsIdList,Map<Long, Set<Long>> protocolEntryId_GoodsIdMap) {
		// Uses the same status and biztype filter as getProdRequestDynMap but selects by goods;
		// each result row is one request entry row, and rows of requests in the current batch can
		// appear too.
		QFilter filter = new QFilter("entryentity.goods.id", "in", goodsIdList);
		QFilter statusFilter = new QFilter("cfmstatus","=","A");
		statusFilter.or(new QFilter("billstatus","=","A"));
		filter.and(statusFilter);
		filter.and(new QFilter("biztype","=","1"));
		String prodSelectors = "id,entryentity.goods.id,entryentity.protocolentry.id,protocolid,billno";
		DynamicObjectCollection prodDynColl = QueryServiceHelper.query("ent_prodrequest", prodSelectors, new QFilter[] { filter });
		Map<Long,List<Long>> protocolId_GoodsIdMap = new HashMap<Long,List<Long>>(1024);
		for (DynamicObject prod : prodDynColl) {
			Long protocolId = prod.getLong("protocolid");
			Long goodsId = prod.getLong("entryentity.goods.id");
			// Rows lacking a protocol or goods read as 0 and are dropped.
			if(null == protocolId || protocolId.equals(0L)
					|| null == goodsId || goodsId.equals(0L)) {continue;}
			List<Long> goodsIds = new ArrayList<Long>(1024);
			if(null != protocolId_GoodsIdMap.get(protocolId) ) {
				goodsIds = protocolId_GoodsIdMap.get(protocolId);
			}
			// A goods id appears once per matching entry row, so the list can hold repeats.
			goodsIds.add(goodsId);
			protocolId_GoodsIdMap.put(protocolId, goodsIds);
			// Rows with no protocol entry read as 0, so all such rows share key 0 in
			// protocolEntryId_GoodsIdMap.
			Long protocolEntryId = prod.getLong("entryentity.protocolentry.id");
			Set<Long> entryGoodsIds = new HashSet<Long>(1024);
			if(null != protocolEntryId_GoodsIdMap.get(protocolEntryId)) {
				entryGoodsIds = protocolEntryId_GoodsIdMap.get(protocolEntryId);
			}
			entryGoodsIds.add(goodsId);
			protocolEntryId_GoodsIdMap.put(protocolEntryId, entryGoodsIds);
		}
		return protocolId_GoodsIdMap;
	}
	
	/**
	 * 通过GoodsId获取商品池数据
	 * @param goodsIdList
	 * @param poolId_DatesMap
	 * @param poolId_orgsMap
	 * @param goodsMap
	 * @param org_nameMap
	 * @param protocolId_EnableorgsMap
	 */
	private void dealDataByGoodsIds(List<Long> goodsIdList,Map<String, List<Date>> poolId_DatesMap,
			Map<String, List<Long>> poolId_orgsMap,Map<Long, DynamicObject> goodsMap,Map<Long, String> org_nameMap,Map<String, List<Long>> protocolId_EnableorgsMap) {
		// Loads pool rows for the requested goods, filtered on protocol status, mall status and
		// sale status; each result row is one org entry of a pool.
		QFilter filter = new QFilter("goods.id", "in", goodsIdList);
		QFilter protocolStatus = new QFilter("protocol.protocolstatus","=","A");
		protocolStatus.or(new QFilter("protocol.protocolstatus","=","B"));
		QFilter malstatus = new QFilter("mallstatus","=","A");
		malstatus.or(new QFilter("mallstatus","=","B"));
		malstatus.or(new QFilter("mallstatus","=","C"));
		
		QFilter salestatus = new QFilter("salestatus","=","A");
		salestatus.or(new QFilter("salestatus","=","C"));
		salestatus.or(new QFilter("salestatus","=","D"));
		filter.and(protocolStatus).and(malstatus).and(salestatus);
		String prodSelectors = "id,goods.id,mallstatus,goods.number,protocol.billno,protocol.id,protocol.invaliddate,protocol.effectdate,"
					+ "entryentity.orgname,entryentity.orgname.name";
		DynamicObjectCollection prodDynColl = QueryServiceHelper.query("pmm_prodpool", prodSelectors, new QFilter[] { filter });
		for (DynamicObject row : prodDynColl) {
			//已下架的商品只记录协议对应的组织
			if(MallStatusEnum.SOLDOUT.getVal().equals(row.getString("mallstatus"))){
				String protocolId = row.getString("protocol.id");
				List<Long> orgList = new ArrayList<Long>();
				if(null != protocolId_EnableorgsMap.get(protocolId)) {
					orgList = protocolId_EnableorgsMap.get(protocolId);
				}
				// A zero org is not added, so a protocol whose sold-out rows carry no org maps to
				// an empty list.
				if(0L != row.getLong("entryentity.orgname")){
					orgList.add(row.getLong("entryentity.orgname"));
				}
				protocolId_EnableorgsMap.put(protocolId, orgList);
				continue;
			}
			// Every org row of a pool writes the same dates again, while the pool's org list grows
			// by one id per row, including 0. getDiffOrgId treats 0 as "all orgs" only when it is
			// the sole value.
			String poolId = row.getString("id") + '_' + row.getString("goods.id");
			List<Date> dateList = new ArrayList<Date>(1024);
			dateList.add(row.getDate("protocol.effectdate"));
			dateList.add(row.getDate("protocol.invaliddate"));
			poolId_DatesMap.put(poolId, dateList);
			List<Long> orgList = new ArrayList<Long>();
			if(null != poolId_orgsMap.get(row.getString("id"))) {
				orgList = poolId_orgsMap.get(row.getString("id"));
			}
			orgList.add(row.getLong("entryentity.orgname"));
			poolId_orgsMap.put(row.getString("id"), orgList);
			// Later rows of the same goods overwrite earlier ones, whatever pool they belong to.
			goodsMap.put(row.getLong("goods.id"), row);	
			org_nameMap.put(row.getLong("entryentity.orgname"), row.getString("entryentity.orgname.name"));
		}
	}
	

	/**
	 * 获取协议
	 * @param protocolIdList
	 * @return
	 */
	private Map<Long, Map<String,Object>> getProtocolDynMap(List<Long> protocolIdList) {
		// The first query returns one row per entryentity org. Each protocol gets a map with
		// effectdate, invaliddate, orgs and purmode. orgs stays empty when purmode is "1" or the
		// org is 0.
		Map<Long, Map<String,Object>> protocolId_DynMap = new HashMap<Long, Map<String,Object>>(1024);
		Set<Long> differentareaProtocolIds = new HashSet<Long>(1024);
		
		String selectors = "id,effectdate,invaliddate,purmode,entryentity.orgname,differentarea";
		QFilter qFilter = new QFilter("id", "in", protocolIdList);
		DynamicObjectCollection pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());

		for (DynamicObject row : pmmProtocols) {
			Long id = row.getLong("id");
			if (row.getBoolean("differentarea")) 
				differentareaProtocolIds.add(id);
			
			Date effectdate = row.getDate("effectdate");
			Date invaliddate = row.getDate("invaliddate");
			Map<String,Object> dataMap = new HashMap<String,Object>(1024);
			Set<Long> orgIDSet = new  HashSet<Long>(1024);
			// Repeat rows of one protocol reuse its map, so the org set accumulates across rows.
			if(null != protocolId_DynMap.get(id)) {
				dataMap = protocolId_DynMap.get(id);
				orgIDSet = (Set<Long>)dataMap.get("orgs");
			}
			if(!"1".equals(row.getString("purmode")) && row.getLong("entryentity.orgname")!=0L) {
				orgIDSet.add(row.getLong("entryentity.orgname"));
			}
			dataMap.put("effectdate", effectdate);
			dataMap.put("invaliddate", invaliddate);
			dataMap.put("orgs", orgIDSet);//方案的不同采购组织
			dataMap.put("purmode", row.getString("purmode"));//根据该标识判断是全采还是各采方案。
			protocolId_DynMap.put(id, dataMap);
		}
		// Only protocols with differentarea set are queried again, this time one row per
		// entryentity1 row.
		if(differentareaProtocolIds.size() > 0) {
			qFilter = new QFilter("id", "in", differentareaProtocolIds);
			selectors = "id,effectdate,invaliddate,purmode,entryentity1.id,entryentity1.purplanid,entryentity1.purorg,differentarea";
			pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());
			Map<Long,Set<Long>> purPlanId_OrgsMap = new HashMap<Long,Set<Long>>(1024);
			Map<Long,Long> entryId_purPlanIdMap = new HashMap<Long,Long>(1024);
			Map<Long,List<Long>> protocolId_entrysMap = new HashMap<Long,List<Long>>(1024);
			for (DynamicObject row : pmmProtocols) {
				Long id = row.getLong("id");
				Long entryId = row.getLong("entryentity1.id");
				List<Long> entrys = new ArrayList<Long>(1024);
				if(null != protocolId_entrysMap.get(id)) {
					entrys = protocolId_entrysMap.get(id);
				}
				entrys.add(entryId);
				protocolId_entrysMap.put(id, entrys);
				// purPlanId_OrgsMap pools orgs from every entry that shares a plan, even across
				// different protocols in this query.
				Long purplanid = row.getLong("entryentity1.purplanid");
				Long purorg = row.getLong("entryentity1.purorg");
				Set<Long> orgIds = new HashSet<Long>(1024);
				if(null != purPlanId_OrgsMap.get(purplanid) ) {
					orgIds = purPlanId_OrgsMap.get(purplanid);
				}
				orgIds.add(purorg);
				purPlanId_OrgsMap.put(purplanid, orgIds);
				entryId_purPlanIdMap.put(entryId, purplanid);
			}
			for(Entry<Long, Map<String,Object>> map :protocolId_DynMap.entrySet() ) {
				Map<String,Object> value = map.getValue();
				if(differentareaProtocolIds.contains(map.getKey())) {
					List<Long> protocolEntryIds = protocolId_entrysMap.get(map.getKey());
					Map<Long,Object> newValueMap = new HashMap<Long,Object>(1024);
					// Entries that share a plan share one Set instance: entries e1 (plan P, org
					// 10) and e2 (plan P, org 11) both map to {10, 11}.
					for(Long entryId:protocolEntryIds) {
						Long purPlanId = entryId_purPlanIdMap.get(entryId);
						Set<Long> orgIds = purPlanId_OrgsMap.get(purPlanId);
						newValueMap.put(entryId, orgIds);
					}
					value.put("entryOrgs",newValueMap);
					protocolId_DynMap.put(map.getKey(), value);
				}
			}
		}
		return protocolId_DynMap;
	}
	
	/**
	 * 将组织名称组装成字符串
	 * @param diffOrgIds
	 * @param org_nameMap
	 * @return
	 */
	private String getOrgName(Set<Long> diffOrgIds,Map<Long, String> org_nameMap) {
		// Joins names with ';' and drops the trailing one, so ids {1, 2} named "A" and "B" give
		// "A;B". The set must be non-empty, because otherwise substring(0, -1) throws; an id
		// missing from the map appends "null".
		StringBuilder strBuffer = new StringBuilder();
		for(Long id:diffOrgIds) {
			strBuffer.append(org_nameMap.get(id)).append(';');
		}
		return strBuffer.substring(0,strBuffer.toString().length()-1);
	}
	
	/**
	 * 比较两个组织集合（交集），返回同时存在于srcOrgs 和 tarOrgs 中的orgId。
	 * tarOrgs 为空或只包含 0 时，直接返回 srcOrgs。
	 * @param srcOrgs
	 * @param tarOrgs
	 * @return 组织交集
	 */
	private Set<Long> getDiffOrgId(Set<Long> srcOrgs, List<Long> tarOrgs){
		// Intersects by membership: src {1, 2, 3} with tar [2, 4] gives {2}; tar [0] gives {1, 2,
		// 3}; tar [0, 2] gives {2}, because 0 counts only when it is alone.
		Set<Long> differOrgIds = new HashSet<Long>(1024);
		//采购组织为空或只有 0 时，代表全采
		if(tarOrgs.size() == 0 || (tarOrgs.contains(0L) && tarOrgs.size() == 1)) {
			// Returns the caller's own srcOrgs instance rather than a copy, so a change to the
			// result changes the caller's set.
			return srcOrgs;
		}
		for(Long id:srcOrgs) {
			if(tarOrgs.contains(id)) {
				differOrgIds.add(id);
			}
		}
		return differOrgIds;
	}
}
