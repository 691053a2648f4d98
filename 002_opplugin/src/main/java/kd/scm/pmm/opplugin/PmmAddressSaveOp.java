/*
 * Before address records are saved, builds each record's whole address from its administrative
 * division's full name and its detailed address. When the opened mall list includes the JD
 * platform, it also asks the JD API for an address code per record. Division records are loaded
 * once from cache for the whole address. When JD is open they are queried again for the level and
 * full name used in the API call. A failed API call is logged and leaves the code empty instead of
 * stopping the save.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.util.ExceptionUtil;

import net.sf.json.JSONObject;

/**
 * @Description 地址管理 保存事件同步商城地址
 **/
public class PmmAddressSaveOp  extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PmmAddressSaveOp.class.getName());
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // address and mapaddress are read to build wholeaddress and jdaddressnum, which
        // beginOperationTransaction writes.
        e.getFieldKeys().add("address");
        e.getFieldKeys().add("mapaddress");
        e.getFieldKeys().add("jdaddressnum");
        e.getFieldKeys().add("wholeaddress");
        e.getFieldKeys().add("default");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 收集页面所有地址ID
        Set<Long> admindivisionIdSet = new HashSet<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dynamicObject : dataEntities) {
            admindivisionIdSet.add(dynamicObject.getLong("address"));
        }

        // Checked once per batch. When it is false the id list stays empty and no JD API call is
        // made.
        boolean hasJdToken = isHasJdToken();

        // 需查询京东地址编码的行政区划Id集合
        List<Long> addressIds = new ArrayList<Long>(dataEntities.length);
        // 查询出所有的行政区划
        Map<Object, DynamicObject> admindivisionDynMap = BusinessDataServiceHelper.loadFromCache(
                admindivisionIdSet.toArray(new Object[0]), "bd_admindivision");
        for (DynamicObject dynamicObject : dataEntities) {
            String addressId = dynamicObject.getString("address");

            // Rows with an empty address or the text "null" are not queued for the division query.
            if (hasJdToken && !StringUtils.isEmpty(addressId) && !StringUtils.equals("null", addressId)) {
                addressIds.add(Long.valueOf(addressId));
            }
        }

        // 查询出行政区划信息
        QFilter admindivisionFilter = new QFilter("id", "in", addressIds);
        // Results are keyed by the id as a string so the lookup below can use each record's
        // getString("address") directly.
        DynamicObjectCollection divisionDyns = QueryServiceHelper.query("bd_admindivision",
                "id,number,name,fullname,level,country",
                new QFilter[]{admindivisionFilter});

        // 组装成 ID-对象的键值对
        Map<String, DynamicObject> idAndDivisionMap = divisionDyns.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("id"),
                        dynamicObject -> dynamicObject));

        for (DynamicObject dynamicObject : dataEntities) {
            // 组装页面完整地址
            handleWholeAddress(admindivisionDynMap, dynamicObject);

            if (!hasJdToken) {
                continue;
            }

            // 京东地址编号赋值
            DynamicObject admindivisionDyn = idAndDivisionMap.get(dynamicObject.getString("address"));
            // Rows with no matching division, and divisions whose level is below 2, keep their
            // current jdaddressnum.
            if (admindivisionDyn == null || admindivisionDyn.getInt("level") < 2) {
                continue;
            }

            // 已开通京东商城时调用接口,完整地址为 行政区划全称_详细地址
            String adminFullName = admindivisionDyn.getString("fullname");
            String address = adminFullName + "_" + dynamicObject.getString("mapaddress");

            String jdAdrNum = "";
            // Any exception from the API call or the JSON parsing is logged as a warning.
            // jdaddressnum is then set to the empty string and the save continues.
            try {
                jdAdrNum = getJdAdrNumFromApi(address);
            } catch (Exception exception) {
                log.warn(ExceptionUtil.getStackTrace(exception));
            }
            dynamicObject.set("jdaddressnum", jdAdrNum);
        }
    }

    /**
     * Returns false when no opened mall list is available; otherwise it returns whether the list
     * contains the JD platform value.
     */
    private boolean isHasJdToken() {
        List<String> openedMalNos = EmalParamsUtil.getOpenedEmalNumberList();
        if (openedMalNos == null) {
            return false;
        }

        // 已开通的商城中包含京东
        return openedMalNos.contains(EcPlatformEnum.ECPLATFORM_JD.getVal());
    }

   /**
    * Looks up the division by the long address id in the cached map. The result is
    * fullname_mapaddress, so a full name X with detail Y gives X_Y.
    */
   private void handleWholeAddress(Map<Object, DynamicObject> admindivisionDynMap, DynamicObject dynamicObject) {
       String mapaddress = dynamicObject.getString("mapaddress");
       DynamicObject admindivisionDyn = admindivisionDynMap.get(dynamicObject.getLong("address"));

       String fullName = admindivisionDyn.getString("fullname");

       dynamicObject.set("wholeaddress", fullName + "_" + mapaddress); 
    }

   /**
    * Joins provinceId, cityId, countyId and townId from the API JSON with underscores. A townId
    * read back as "null" becomes 0, so ids 1, 72, 2819 with no town give 1_72_2819_0.
    */
   private String getJdAdrNumFromApi(String address) {
       JSONObject jdAdr = JSONObject.fromObject(JdApiUtil.getAddressJonString(address));
       StringBuilder sb = new StringBuilder();
       sb.append(jdAdr.getString("provinceId")).append('_').append(jdAdr.getString("cityId")).append('_')
               .append(jdAdr.getString("countyId"));

       sb.append('_');
       if ("null".equals(jdAdr.getString("townId"))) {
           sb.append('0');
       } else {
           sb.append(jdAdr.getString("townId"));
       }

       return sb.toString();
   }
}
