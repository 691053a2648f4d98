/*
 * Links an address record's administrative division to a map control and checks it against the
 * opened e-commerce platforms. When the division or the detailed map address changes, the map
 * looks up the division's full name with the detail text appended, and the map is shown only for
 * divisions whose country passes the check in isShowMap. Picking a point on the map writes
 * "longitude&latitude" into the area field. Clicking save first warns about platforms with no
 * address mapping for the division, and after a failed save, blank phone and email fields are
 * reset to empty strings.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.MapControl;
import kd.bos.ext.form.control.events.MapSelectEvent;
import kd.bos.ext.form.control.events.MapSelectListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.ecapi.util.EmalParamsUtil;

/**
 * 电商地图地址字段与配置地址关联
 * 
 *
 */
public class PmmAddressEdit extends AbstractBasePlugIn implements MapSelectListener {
    private static final String KEY_MAP_ADDRESS = "mapaddress";
    private static final String KEY_SHOWMAP_ID = "pbd_map";// 地图form
    private static final String KEY_MAP_CITY = "mapcity";// 配置地址
    private static final String KEY_NAME = "name";// Name
    private static final String KEY_NUMBER = "number";// Number
    private static final String BD_ADMINDIVISION = "bd_admindivision"; // 行政区域实体
    private static final String KEY_MAP_CONTROLAP = "mapcontrolap";
    private static final String ADDRESS = "address";
    private static final String MAPADDRESS = "mapaddress";
    private static final String JDADDRESSNUM = "jdaddressnum";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both mapaddress constants hold the same key, so this click listener and the MAPADDRESS
        // property case refer to one field.
        this.addClickListeners(new String[] {KEY_MAP_ADDRESS});
        MapControl map = this.getView().getControl(KEY_MAP_CONTROLAP);
        // Registering this plugin on the map control is what makes select below run when the user
        // picks a point.
        map.addSelectListener(this);
    }

    @Override
    public void select(MapSelectEvent evt) {

        // 处理地图返回值
        setSelectData(evt);

    }

    /**
     * 设置地图返回值
     * 
     * @param evt
     */
    private void setSelectData(MapSelectEvent evt) {
        Map<String, Object> map = evt.getPoint();
        // 动态实体模型
        IDataModel model = this.getView().getModel();
        // 纬度：latitude
        BigDecimal latitude = (BigDecimal)map.get("latitude");
        // 经度：longitude
        BigDecimal longitude = (BigDecimal)map.get("longitude");
        // The area is written only when both coordinates arrive, longitude first: longitude 116.40
        // and latitude 39.90 give "116.40&39.90".
        if (null != latitude && null != longitude) {
            String area = longitude + "&" + latitude;
            model.setValue("area", area);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        IDataModel model = this.getModel();
        MapControl map = this.getView().getControl(KEY_MAP_CONTROLAP);

        // The division id is read before the switch and is 0 when the address field is empty.
        Long address = this.getModelAddress(model);
        switch (property) {
            case ADDRESS:
                // Visibility is set before the zero check, so clearing the division hides the map:
                // no division row has id 0, and isShowMap returns false.
                this.getView().setVisible(this.isShowMap(address), KEY_MAP_CONTROLAP);
                if (address == 0L) {
                    return;
                }
                String fullName = this.getAreaFullName(address);// 获取行政区域全路径
                // The detail text is appended only when it is not blank, so with no detail the map
                // searches for the division name alone.
                if (StringUtils.isNotBlank(model.getValue(MAPADDRESS).toString())) {
                    fullName = fullName + model.getValue(MAPADDRESS);
                }
                map.selectAddress(fullName);
                break;
            case MAPADDRESS:
                // There is no zero check here, so with no division getAreaFullName returns "" and
                // the map searches for the detail text alone.
                fullName = this.getAreaFullName(address);// 获取行政区域全路径
                fullName = fullName + model.getValue(MAPADDRESS);
                map.selectAddress(fullName);
                break;
            default:
                break;
        }
    }

    private Long getModelAddress(IDataModel model) {
        Long address = 0L;
        Object value = model.getValue(ADDRESS);
        // A null or empty value gives 0; otherwise the string form is parsed, so a stored 123
        // gives 123L.
        if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
            return address;
        }
        return Long.valueOf(String.valueOf(value));
    }

    private boolean isShowMap(Long address) {
        QFilter idFilter = new QFilter("id", "=", address);
        QFilter[] filters = {idFilter};
        DynamicObject division =
            QueryServiceHelper.queryOne(BD_ADMINDIVISION, "level,country.number,country.twocountrycode", filters);
        // The map is shown only when the division exists and its country number is "001" or its
        // two-letter country code is "CN".
        return division != null
            && ("001".equals(division.getString("country.number")) || "CN".equals(division.getString("country.twocountrycode")));
    }

    /**
     * 获取行政区域全名称
     * 
     * @param city
     * @return
     */
    private String getAreaFullName(Long city) {
        QFilter idfilter = new QFilter("id", "=", city);
        DynamicObject address =
            QueryServiceHelper.queryOne(BD_ADMINDIVISION, "id,fullname,name", new QFilter[] {idfilter});
        // With no division for the id, the full name is "", which lets callers still append the
        // detail text.
        if (address == null) {
            return "";
        }
        return address.getString("fullname");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        // The check runs on the save button click, before the save operation, and only shows a
        // message; the click is not cancelled.
        if ("save".equals(operationKey)) {
            validateMapping();
        }
    }

    /**
     * 地址对应关系判断
     */
    private void validateMapping() {
        DynamicObject addressDyn = this.getModel().getDataEntity();

        // 获取开通的电商数字编码
        List<String> openedMalNos = EmalParamsUtil.getOpenedEmalNumberList();
        // A null list of opened platforms skips the whole check.
        if (openedMalNos == null) {
            return;
        }
        Long admindivisionId = addressDyn.getLong("address");
        StringBuilder tips = new StringBuilder();
        for (String openedMalNo : openedMalNos) {
            String longNumber = AddressUtil.getLongNumber(admindivisionId, openedMalNo);
            // An empty long number means the division has no mapping for that platform; the ZKH
            // platform is left out of the warning even when unmapped.
            if(StringUtils.isEmpty(longNumber) && !EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(openedMalNo)){
                tips.append(EcPlatformEnum.fromVal(openedMalNo).getName()).append(" ");
            }
        }
        if (tips.length() > 0) {
            String msg = ResManager.loadKDString(
                "地址与用户地址不匹配，请联系管理员维护地址对应关系（商城管理-基础设置-电商地址匹配）。", "PmmAddressEdit_0", "scm-pmm-formplugin");
            // Missing platform names are joined by spaces, trimmed and put in front of the
            // localized text: with platforms A and B unmapped the message starts "A B".
            this.getView().showMessage(tips.toString().trim() + msg);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a failed save resets blank phone and email to "".
        if ("save".equals(operateKey) && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if(StringUtils.isBlank(this.getModel().getValue("phone"))){
                this.getModel().setValue("phone", "");
            }
            if(StringUtils.isBlank(this.getModel().getValue("email"))){
                this.getModel().setValue("email", "");
            }
        }
    }
}
