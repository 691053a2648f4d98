/*
 * Enables scenario schemes and carries the enable down to their floors. Inside the transaction,
 * each scheme's disable user and disable time are cleared to null. Afterwards, the pmm_floor rows
 * referencing any scheme in the batch are queried by id. Those rows are passed to a nested
 * "enable" operation with the same option variables as the disable plugin, except ignorewarn.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @discription 启用插件
 */
public final class ScenarioSchemeEnableOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The disable fields are loaded so beginOperationTransaction can clear them on each
        // entity.
        List<String> fields = e.getFieldKeys();
        fields.add("number");
        fields.add("disableuser");
        fields.add("disabletime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Setting both to null removes the stamps written by the disable plugin, so an enabled
            // scheme carries no disable user or time.
            dynamicObject.set("disableuser", null);
            dynamicObject.set("disabletime", null);
        }
    }

    /**
     * 启用服务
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

        // One query covers the floors of all schemes in the batch, matched through each floor's
        // scenarioscheme reference.
        QFilter idfilter = new QFilter("scenarioscheme.id", "in", ids);
        DynamicObjectCollection floorList = QueryServiceHelper.query("pmm_floor", "id",
                idfilter.toArray());
        List<Long> floorids = new ArrayList<>(floorList.size());
        for (DynamicObject info : floorList) {
            floorids.add(info.getLong("id"));
        }
        // With no floors found, the nested enable call is not made.
        if (floorids.size() == 0) {
            return;
        }
        // 启用关联的楼层
        OperationServiceHelper.executeOperate("enable", "pmm_floor",
                floorids.toArray(new Object[0]), option);
    }
}
