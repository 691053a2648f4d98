/*
 * Disables scenario schemes and carries the disable down to their floors. Before the transaction
 * writes, each scheme is stamped with the current user and the current time. After the
 * transaction, the pmm_floor rows whose scenarioscheme points at any scheme in the batch are
 * looked up by id. They are then disabled through a nested "disable" operation, run with the
 * option variables ishasright, isStrict, ignoreValidation, ignoreinteraction and ignorewarn set as
 * string values.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @discription 禁用插件
 */
public final class ScenarioSchemeDisnableOP extends AbstractOperationServicePlugIn {
    /**
     * 添加相关字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields this plugin writes during the transaction and the id it reads once the
        // transaction ends.
        List<String> fields = e.getFieldKeys();
        fields.add("number");
        fields.add("disableuser");
        fields.add("disabletime");
        fields.add("id");
    }

    /**
     * 记录禁用人和禁用时间
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The current user is loaded once from cache, and that same object is assigned to every
        // scheme in the batch.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(),
                "bos_user");
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("disableuser", user);
            // The time is read on each pass of the loop, so schemes in one batch can get slightly
            // different timestamps.
            dynamicObject.set("disabletime", TimeServiceHelper.now());
        }
    }

    /**
     * 禁用服务
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<Long> ids = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            ids.add(dynamicObject.getLong("id"));
        }

        // 定义入参
        OperateOption option = OperateOption.create();
        // 设置参数
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        // Unlike the enable plugin, this one also passes the ignorewarn variable to the nested
        // operation.
        option.setVariableValue("ignorewarn", String.valueOf(true));

        // Floors are matched through their scenarioscheme reference, so one id-only query covers
        // every floor of every scheme in the batch.
        QFilter idfilter = new QFilter("scenarioscheme.id", "in", ids);
        DynamicObjectCollection floorList = QueryServiceHelper.query("pmm_floor", "id",
                idfilter.toArray());
        List<Long> floorids = new ArrayList<>(floorList.size());
        for (DynamicObject info : floorList) {
            floorids.add(info.getLong("id"));
        }
        // When no floor belongs to these schemes, the nested disable call is skipped entirely.
        if (floorids.size() == 0) {
            return;
        }
        // 禁用关联的楼层
        OperationServiceHelper.executeOperate("disable", "pmm_floor",
                floorids.toArray(new Object[0]), option);
    }
}
