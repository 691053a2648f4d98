/*
 * Drives the edit form of a goods "sameness" rule: it narrows three lookup lists, checks price
 * ranges and thresholds on entry rows, and keeps dependent fields in step. registerListener
 * attaches this plugin to the samerule, pricerule and monitorpricerule controls, and
 * beforeF7Select routes each lookup by field name. propertyChanged routes field edits to the
 * do*Change handlers, several of which write values back and so re-enter propertyChanged. Turning
 * either price-comparison switch asks for confirmation first; confirmCallBack then either clears
 * the entry or flips the switch back. The "priceentrychange" page-cache flag stops that flip-back
 * from prompting a second time.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料相同规则
 *
 */
public class PmmSameGoodsRuleEdit extends AbstractBillPlugIn implements BeforeF7SelectListener{

    /**
     * Primary key of the pbd_esconfig record read in doSameRuleBeforeF7Select; its
     * entryentity.esmapping values are the only ids the samerule lookup can list.
     */
    private static final long ESPAGEID = 1560871593289408512L;//es查询配置id
    /**
     * Resource project name passed to every ResManager.loadKDString call for the localized
     * messages below.
     */
    private static final String SCM_PMM_FORMPLUGIN = "scm-pmm-formplugin";
    @Override
    public void registerListener(EventObject e) {
        // All three controls share this plugin as their listener, so beforeF7Select has to tell
        // them apart by property name.
        super.registerListener(e);
        MulBasedataEdit samerule = this.getView().getControl("samerule");
        //配置查询基础资料表控件的sql过滤条件监听
        samerule.addBeforeF7SelectListener(this);
        BasedataEdit pricerule = this.getView().getControl("pricerule");
        //配置查询基础资料表控件的sql过滤条件监听
        pricerule.addBeforeF7SelectListener(this);
        BasedataEdit monitorpricerule = this.getView().getControl("monitorpricerule");
        //配置查询基础资料表控件的sql过滤条件监听
        monitorpricerule.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The three names are distinct, so each lookup runs exactly one of the filter builders
        // below.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if("samerule".equals(fieldKey)){
            this.doSameRuleBeforeF7Select(beforeF7SelectEvent);
        }
        if("pricerule".equals(fieldKey)){
            this.doPriceRuleBeforeF7Select(beforeF7SelectEvent);
        }
        if("monitorpricerule".equals(fieldKey)){
            this.doMonitorPriceRuleBeforeF7Select(beforeF7SelectEvent);
        }
    }

    /**
     * Hides price-monitor rules that are already used in pricemonitorentry. If ispricesameprice is
     * on, only rules from other rows whose price range overlaps this row's range are hidden, so
     * one rule can repeat on ranges that don't overlap. If the switch is off, every rule already
     * chosen is hidden.
     */
    private void doMonitorPriceRuleBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

        Object ispricesameprice = this.getModel().getValue("ispricesameprice");
        Set<Long> ruleIds = new HashSet<>(16);

        // String.valueOf(null) gives "null", which parses as false, so a switch with no value
        // takes the else branch.
        if(Boolean.parseBoolean(String.valueOf(ispricesameprice))){
            DynamicObjectCollection priceMonitorEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("pricemonitorentry");
            int rowIndex = beforeF7SelectEvent.getRow();
            Object startpriceObj = this.getModel().getValue("monitorstartprice",rowIndex);
            Object endpriceObj = this.getModel().getValue("monitorendprice",rowIndex);
            // A zero bound stands for an unset price; a zero end price means the range has no
            // upper limit.
            BigDecimal startprice = BigDecimal.ZERO;
            BigDecimal endprice = BigDecimal.ZERO;
            if(null != startpriceObj){
                startprice = new BigDecimal(String.valueOf(startpriceObj));
            }
            if(null != endpriceObj){
                endprice = new BigDecimal(String.valueOf(endpriceObj));
            }

            for (DynamicObject row : priceMonitorEntry){
                // seq counts rows from 1 while getRow counts from 0, so seq - 1 == rowIndex skips
                // the row whose lookup is open.
                if(row.getInt("seq") - 1 == rowIndex ){
                    continue;
                }
                BigDecimal tarStartPrice = row.getBigDecimal("monitorstartprice");
                BigDecimal tarEndPrice = row.getBigDecimal("monitorendprice");
                // This row's range is open-ended. A target overlaps if it starts at or above this
                // start, or starts below it and is itself open or ends above this start. Example:
                // this row is [100, open). Target [50,150) overlaps because 150 > 100; target
                // [50,80) does not.
                if((endprice.compareTo(BigDecimal.ZERO) == 0 && (startprice.compareTo(tarStartPrice) <= 0 || (startprice.compareTo(tarStartPrice) > 0 && (tarEndPrice.compareTo(BigDecimal.ZERO) == 0 ||  startprice.compareTo(tarEndPrice) < 0))))){
                    ruleIds.add(row.getLong("monitorpricerule.id"));
                }else if(endprice.compareTo(BigDecimal.ZERO) != 0 && ((tarEndPrice.compareTo(BigDecimal.ZERO) == 0 && endprice.compareTo(tarStartPrice) > 0) || (endprice.compareTo(tarStartPrice) > 0 &&  startprice.compareTo(tarEndPrice) < 0))){
                    ruleIds.add(row.getLong("monitorpricerule.id"));
                }
            }
        }else{// 如果没有勾选比对监控价格范围，直接将已有的规则id给过滤掉
            DynamicObjectCollection priceMonitorEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("pricemonitorentry");
            for (DynamicObject row : priceMonitorEntry){
                if(null != row.get("monitorpricerule")){
                    ruleIds.add(row.getLong("monitorpricerule.id"));
                }
            }
        }

        // The "not in" filter is added only when there is at least one rule id to exclude.
        if(ruleIds.size() > 0 ){
            QFilter qFilter = new QFilter("id","not in",ruleIds);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * 物料相同规则过滤
     * @param beforeF7SelectEvent
     */
    private void doSameRuleBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        Object fields = this.getModel().getValue("fields");
        Set<String> esFields = new HashSet<>(16);

        if(null != fields){
            // "fields" is split on commas and empty pieces are dropped, so "a,,b" yields {a, b}.
            String[] fieldsStrs = fields.toString().split(",");
            for(String field:fieldsStrs){
                if(!StringUtils.isEmpty(field)){
                    esFields.add(field);
                }
            }
        }

        //1:根据es查询配置id查询对应的映射字段 ESPAGEID
        QFilter qFilter = new QFilter("id", "=", ESPAGEID);
        DynamicObjectCollection esConfigs = QueryServiceHelper.query("pbd_esconfig", "entryentity.esmapping", qFilter.toArray());
        Set<Long> esMappingIds = new HashSet<>(16);
        for(DynamicObject row : esConfigs){
            esMappingIds.add(row.getLong("entryentity.esmapping"));
        }

        //2：按映射字段过滤
        QFilter esQFilter = new QFilter("id","in",esMappingIds);
        // If "fields" yields no numbers, every mapped field in esMappingIds is offered.
        if(esFields.size() > 0){
            esQFilter.and(new QFilter("number","in",esFields));
        }
        showParameter.getListFilterParameter().getQFilters().add(esQFilter);
    }

    /**
     * 物料价格规则过滤
     * @param beforeF7SelectEvent
     */
    private void doPriceRuleBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

        Object iscomparesameprice = this.getModel().getValue("iscomparesameprice");
        Set<Long> ruleIds = new HashSet<>(16);

        if(Boolean.parseBoolean(String.valueOf(iscomparesameprice))){
            DynamicObjectCollection sameCompareEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("samecompareentry");
            int rowIndex = beforeF7SelectEvent.getRow();
            Object startpriceObj = this.getModel().getValue("startprice",rowIndex);
            Object endpriceObj = this.getModel().getValue("endprice",rowIndex);
            BigDecimal startprice = BigDecimal.ZERO;
            BigDecimal endprice = BigDecimal.ZERO;
            if(null != startpriceObj){
                startprice = new BigDecimal(String.valueOf(startpriceObj));
            }
            if(null != endpriceObj){
                endprice = new BigDecimal(String.valueOf(endpriceObj));
            }

            for (DynamicObject row : sameCompareEntry){
                if(row.getInt("seq") - 1 == rowIndex ){
                    continue;
                }
                BigDecimal tarEndPrice = row.getBigDecimal("endprice");
                BigDecimal tarStartPrice = row.getBigDecimal("startprice");
                if((endprice.compareTo(BigDecimal.ZERO) == 0 && (startprice.compareTo(tarStartPrice) <= 0 || (startprice.compareTo(tarStartPrice) > 0 && (tarEndPrice.compareTo(BigDecimal.ZERO) == 0 ||  startprice.compareTo(tarEndPrice) < 0))))){
                    ruleIds.add(row.getLong("pricerule.id"));
                }else if(endprice.compareTo(BigDecimal.ZERO) != 0 && ((tarEndPrice.compareTo(BigDecimal.ZERO) == 0 && endprice.compareTo(tarStartPrice) > 0) || (endprice.compareTo(tarStartPrice) > 0 &&  startprice.compareTo(tarEndPrice) < 0))){
                    ruleIds.add(row.getLong("pricerule.id"));
                }
            }
        }else{// 如果没有勾选比对价格范围，直接将已有的规则id给过滤掉
            DynamicObjectCollection sameCompareEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("samecompareentry");
            for (DynamicObject row : sameCompareEntry){
                if(null != row.get("pricerule")){
                    ruleIds.add(row.getLong("pricerule.id"));
                }
            }
        }

        if(ruleIds.size() > 0 ){
            QFilter qFilter = new QFilter("id","not in",ruleIds);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //设置比对条件字段
        setEntryCondition();
        //设置比对价格区间可见性
        this.setEntryPriceVisible("iscomparesameprice");
        this.setEntryPriceVisible("ispricesameprice");
        //设置同类开关
        this.doIsSameKindChange();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        //设置比对条件字段
        setEntryCondition();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        //设置比对条件字段
        setEntryCondition();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the change set is handled; each handler reads its current
        // values from the model at this row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name){
            case "samerule" :
                this.doSameruleChange(rowIndex);
                break;
            case "iscomparesameprice" :
            case "ispricesameprice" :
                this.doIsCompareSamePriceChange(name);
                break;
            case "controltype" :
            case "monitorcontroltype" :
                this.doControlChange(name,rowIndex);
                break;
            case "startprice" :
            case "monitorstartprice" :
                // The old value is passed on so the validator can restore it when it rejects the
                // new input.
                this.doStartPriceChange(name,rowIndex,e.getChangeSet()[0].getOldValue());
                break;
            case "endprice" :
            case "monitorendprice" :
                this.doEndPriceChange(name,rowIndex,e.getChangeSet()[0].getOldValue());
                break;
            case "issamekind" :
                this.doIsSameKindChange();
                break;
            case "samethreshold" :
                this.doSameThresholdChange(name,rowIndex,e.getChangeSet()[0].getOldValue());
                break;
            case "pricerule" :
                this.doPriceRuleChange(rowIndex);
                break;
            case "monitorsamethreshold" :
                this.doMonitorSameThresholdChange(name,rowIndex,e.getChangeSet()[0].getOldValue());
                break;
            case "monitorpricerule" :
                this.doMonitorPriceRuleChange(rowIndex);
                break;

        }
    }

    /**
     * Checks the monitor threshold against the thresholdtype of the monitor price rule on the same
     * row.
     */
    private void doMonitorSameThresholdChange(String name, int rowIndex, Object oldValue) {
        Object pricerule = this.getModel().getValue("monitorpricerule",rowIndex);
        Object val = this.getModel().getValue(name,rowIndex);
        this.setThresholdVal(val,pricerule,name,oldValue,rowIndex);
    }

    /**
     * setThresholdVal formats the threshold according to the rule's thresholdtype, so changing the
     * rule clears the threshold.
     */
    private void doMonitorPriceRuleChange(int rowIndex) {
        this.getModel().setValue("monitorsamethreshold",null,rowIndex);
    }

    private void doPriceRuleChange(int rowIndex) {
        this.getModel().setValue("samethreshold",null,rowIndex);
    }

    /**
     * Same check as the monitor variant, using the row's pricerule.
     */
    private void doSameThresholdChange(String name, int rowIndex, Object oldValue) {
        Object pricerule = this.getModel().getValue("pricerule",rowIndex);
        Object val = this.getModel().getValue(name,rowIndex);
        this.setThresholdVal(val,pricerule,name,oldValue,rowIndex);
    }

    // 根据不同的价格规则，设置不同的阈值
    private void setThresholdVal(Object val,Object pricerule,String name,Object oldValue,int rowIndex) {
        if(null != val && !StringUtils.isEmpty(String.valueOf(val))){
            DynamicObject priceruleDyn = (DynamicObject)pricerule;
            if(String.valueOf(val).contains("%")){
                return;
            }
            if(String.valueOf(val).matches("-?\\d+")){// 全数字输入
                BigDecimal valBigDecimal = new BigDecimal(String.valueOf(val));
                if(valBigDecimal.compareTo(BigDecimal.ZERO) < 0){
                    // Restoring the old value fires propertyChanged again, so the old value goes
                    // through these same checks.
                    this.getModel().setValue(name,oldValue,rowIndex);
                    String msg = ResManager.loadKDString("只能输入正数","PmmSameGoodsRuleEdit_8",SCM_PMM_FORMPLUGIN);
                    this.getView().showErrorNotification(msg);
                    return;
                }
                String thresholdtype = null == priceruleDyn ? null : priceruleDyn.getString("thresholdtype");
                if("2".equals(thresholdtype)){// 如果是百分比，主动拼接一个百分号
                    this.getModel().setValue(name,val+"%",rowIndex);
                }
            }else {
                this.getModel().setValue(name,oldValue,rowIndex);
                String msg = ResManager.loadKDString("只能输入数字","PmmSameGoodsRuleEdit_9",SCM_PMM_FORMPLUGIN);
                this.getView().showErrorNotification(msg);
            }
        }
    }

    // 当同类开关变动时，设置智能推荐
    private void doIsSameKindChange() {
        Object issamekind = this.getModel().getValue("issamekind");
        if(!Boolean.parseBoolean(String.valueOf(issamekind))){
            this.getModel().setValue("isautocompare",Boolean.FALSE);
            this.getView().setEnable(Boolean.FALSE,"isautocompare");
        }else{// 只要同类开关打开，就不用管智能推荐的状态
            this.getView().setEnable(Boolean.TRUE,"isautocompare");
        }
    }

    //设置结束价格逻辑
    private void doEndPriceChange(String name, int rowIndex, Object oldValue) {
        Object value = this.getModel().getValue(name,rowIndex);
        if(null == value){
            return;
        }
        if("endprice".equals(name)){
            Object startpriceValue = this.getModel().getValue("startprice",rowIndex);
           this.validateEndPrice(name, rowIndex, oldValue, startpriceValue);
        }
        if("monitorendprice".equals(name)){
            Object startpriceValue = this.getModel().getValue("monitorstartprice",rowIndex);
            this.validateEndPrice(name, rowIndex, oldValue, startpriceValue);
        }
    }
    /**
     * 验证价格上限不能小于等于价格下限
     * @param name
     * @param rowIndex
     * @param oldValue
     * @param startpriceValue
     */
    private void validateEndPrice(String name, int rowIndex, Object oldValue, Object startpriceValue) {

        Object value = this.getModel().getValue(name,rowIndex);
        BigDecimal endprice = new BigDecimal(String.valueOf(value));
        BigDecimal startprice = BigDecimal.ZERO;
        if(null != startpriceValue){
            startprice = new BigDecimal(String.valueOf(startpriceValue));
        }
        String msg = ResManager.loadKDString("价格上限（<）不能小于等于价格下限（>=）","PmmSameGoodsRuleEdit_7",SCM_PMM_FORMPLUGIN);
        if(endprice.compareTo(startprice) <= 0 && endprice.compareTo(BigDecimal.ZERO) != 0){
            this.getModel().setValue(name,oldValue,rowIndex);
            this.getView().showErrorNotification(msg);
        }
    }

    //  开始价格设置逻辑
    private void doStartPriceChange(String name, int rowIndex,Object oldValue) {
        Object value = this.getModel().getValue(name,rowIndex);
        if(null == value){
            return;
        }
        if("startprice".equals(name)){
            Object endpriceValue = this.getModel().getValue("endprice",rowIndex);
            if(null == endpriceValue){
                return ;
            }
            this.validateStartPrice(name, rowIndex, oldValue, endpriceValue);
        }
        if("monitorstartprice".equals(name)){
            Object endpriceValue = this.getModel().getValue("monitorendprice",rowIndex);
            if(null == endpriceValue){
                return ;
            }
            this.validateStartPrice(name, rowIndex, oldValue, endpriceValue);
        }
    }
    /**
     * 验证价格下限不能大于等于价格上限
     * @param name
     * @param rowIndex
     * @param oldValue
     * @param endpriceValue
     */
    private void validateStartPrice(String name, int rowIndex, Object oldValue, Object endpriceValue) {
        Object value = this.getModel().getValue(name,rowIndex);
        BigDecimal startprice = new BigDecimal(String.valueOf(value));
        BigDecimal endprice = new BigDecimal(String.valueOf(endpriceValue));

        String msg = ResManager.loadKDString("价格下限（>=）不能大于等于价格上限（<）","PmmSameGoodsRuleEdit_6",SCM_PMM_FORMPLUGIN);
        if(startprice.compareTo(endprice) >= 0 && endprice.compareTo(BigDecimal.ZERO) != 0){
            this.getModel().setValue(name,oldValue,rowIndex);
            this.getView().showErrorNotification(msg);
        }
    }

    // 管控类型变更逻辑
    private void doControlChange(String name, int rowIndex) {
        Object value = this.getModel().getValue(name,rowIndex);
        if("controltype".equals(name)){
            if(!"2".equals(value)){
                this.getModel().setValue("issameautodown",Boolean.FALSE,rowIndex);
            }
        }
        if("monitorcontroltype".equals(name)){
            if(!"2".equals(value)){
                this.getModel().setValue("monitorissameautodown",Boolean.FALSE,rowIndex);
            }
        }
    }

    // 比对价格开关更改的时候，提示是否清空表格数据
    private void doIsCompareSamePriceChange(String name) {
        // When confirmCallBack reverts the switch after "No", the resulting change event reaches
        // this handler. The flag is consumed once here so no second prompt opens.
        if(null != this.getPageCache().get("priceentrychange") ){
            this.getPageCache().remove("priceentrychange");
            return;
        }
        // The field name doubles as the callback id, which tells confirmCallBack which switch and
        // entry to act on.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(name,this);
        String confirmTip = ResManager.loadKDString("切换参数状态，同时会清除表格已有数据，是否继续？","PmmSameGoodsRuleEdit_5",SCM_PMM_FORMPLUGIN);
        this.getView().showConfirm(confirmTip,
                MessageBoxOptions.YesNo,ConfirmTypes.Default,confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(callBackId.equals("iscomparesameprice")){
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The switch already holds its new value. On "Yes", the entry rows are removed and
                // the price columns are shown or hidden to match.
                this.getModel().deleteEntryData("samecompareentry");
                this.setEntryPriceVisible("iscomparesameprice");
            }else{// 这里又去把钩加回来了，因为会触发change事件，需要做一遍标记
                // The flag has to be set before setValue, so the change event that setValue raises
                // finds it.
                this.getPageCache().put("priceentrychange","true");
                Object isCompareSamePrice = this.getModel().getValue("iscomparesameprice");

                // The current value is the one the user just set, so inverting it restores the
                // state from before the click.
                if(null != isCompareSamePrice && Boolean.parseBoolean(String.valueOf(isCompareSamePrice))){
                    this.getModel().setValue("iscomparesameprice",false);
                }else{
                    this.getModel().setValue("iscomparesameprice",true);
                }
                this.setEntryPriceVisible("iscomparesameprice");
            }
        }
        if(callBackId.equals("ispricesameprice")){
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("pricemonitorentry");
                this.setEntryPriceVisible("ispricesameprice");
            }else{// 这里又去把钩加回来了，因为会触发change事件，需要做一遍标记
                this.getPageCache().put("priceentrychange","true");
                Object isPriceSamePrice = this.getModel().getValue("ispricesameprice");

                if(null != isPriceSamePrice && Boolean.parseBoolean(String.valueOf(isPriceSamePrice))){
                    this.getModel().setValue("ispricesameprice",false);
                }else{
                    this.getModel().setValue("ispricesameprice",true);
                }
                this.setEntryPriceVisible("ispricesameprice");
            }
        }
    }

    /**
     * Shows the start and end price columns of the matching entry only when the switch is true;
     * null counts as off.
     */
    private void setEntryPriceVisible(String name) {
        if("iscomparesameprice".equals(name)){
            Object value = this.getModel().getValue(name);
            if(null != value && Boolean.parseBoolean(String.valueOf(value))){
                this.getView().setVisible(Boolean.TRUE,"startprice","endprice");
            }else{
                this.getView().setVisible(Boolean.FALSE,"startprice","endprice");
            }
        }
        if("ispricesameprice".equals(name)){
            Object value = this.getModel().getValue(name);
            if(null != value && Boolean.parseBoolean(String.valueOf(value))){
                this.getView().setVisible(Boolean.TRUE,"monitorstartprice","monitorendprice");
            }else{
                this.getView().setVisible(Boolean.FALSE,"monitorstartprice","monitorendprice");
            }
        }
    }

    /** 相同规则 ，文本变更提示
     *
     * @param rowIndex
     */
    private void doSameruleChange(int rowIndex) {
        String msg = ResManager.loadKDString("这些规则都满足的情况下","PmmSameGoodsRuleEdit_0",SCM_PMM_FORMPLUGIN);
        String sameMsg = ResManager.loadKDString("相同","PmmSameGoodsRuleEdit_1",SCM_PMM_FORMPLUGIN);
        String oneMsg = ResManager.loadKDString("相同的情况下","PmmSameGoodsRuleEdit_2",SCM_PMM_FORMPLUGIN);
        String endMsg = ResManager.loadKDString("系统自动识别为同款","PmmSameGoodsRuleEdit_3",SCM_PMM_FORMPLUGIN);

        Object samerule = this.getModel().getValue("samerule",rowIndex);
        if(null != samerule){
            StringBuilder stringBuilder = new StringBuilder();
            DynamicObjectCollection col = (DynamicObjectCollection)this.getModel().getValue("samerule",rowIndex);
            if(col.size() == 1){
                stringBuilder.append("、").append(col.get(0).getDynamicObject("fbasedataid").getString("name")).append(oneMsg);
            }else{
                for(DynamicObject row : col){
                    stringBuilder.append("、").append(row.getDynamicObject("fbasedataid").getString("name")).append(sameMsg);
                }
            }

            if(stringBuilder.length() > 0){
                if(col.size() == 1){
                    stringBuilder.append("，").append(endMsg);
                }else{
                    stringBuilder.append("，").append(msg).append("，").append(endMsg);
                }
                // The note is a header field written without a row index, so it shows whichever
                // row's rule changed last.
                this.getModel().setValue("note",stringBuilder.substring(1, stringBuilder.length()));
            }else{
                this.getModel().setValue("note","");
            }
        }
    }

    /**
     * Labels each row of entryentity "条件{seq}" by position, so the row with seq 3 reads "条件3".
     */
    private void setEntryCondition() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        for(int i = 0 ; i < entryentity.size() ; i++){
            int seq = entryentity.get(i).getInt("seq");
            //条件1...
            this.getModel().setValue("condition",ResManager.loadKDString("条件{0}","PmmSameGoodsRuleEdit_4",SCM_PMM_FORMPLUGIN,seq),i);
        }
    }
}
