package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmCommentTemplateDisableOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("/sample-data.json"));
    }

    @Test
    void disablesPlainTemplateAndRefusesEnabledAllUseTemplate() {
        OperationResult result = OperationServiceHelper.executeOperate("disable", "pmm_commenttemplate",
                new Object[] {100L, 101L}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals("请启用其他全局评价模板，当前模板会自动禁用。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("1", Store.row("pmm_commenttemplate", 100L).getString("enable"));
        assertEquals("0", Store.row("pmm_commenttemplate", 101L).getString("enable"));
    }
}
