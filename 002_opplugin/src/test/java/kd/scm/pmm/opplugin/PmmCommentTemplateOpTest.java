/*
 * Tests submit, enable, disable and unaudit on pmm_commenttemplate rows from
 * PmmCommentTemplate.json. Submit checks each template's dimensions and categories. Enable keeps a
 * single global template enabled and refuses a category that another template holds. Disable
 * refuses an enabled all-use template, and unaudit of the enabled global template passes
 * enablement to the preset one. The enable helper reads a template's stored flag, so each test can
 * see which template is on.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmCommentTemplateOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmCommentTemplate.json"));
    }

    private static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "pmm_commenttemplate", ids);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    private static String enable(long id) {
        return Store.row("pmm_commenttemplate", id).getString("enable");
    }

    @Test
    void submitChecksDimensionsAndCategories() {
        // Only 106 passes and reaches status B; each of the other two fails one check.
        OperationResult result = run("submit", 106L, 107L, 108L);

        assertEquals(Arrays.asList("评价维度至少维护一行星级组件。", "请至少维护一行商品分类。"), messages(result));
        assertEquals(Arrays.asList(106L), result.getSuccessPkIds());
        assertEquals("B", Store.row("pmm_commenttemplate", 106L).getString("status"));
    }

    @Test
    void enablingAGlobalTemplateSwitchesOffTheEnabledOne() {
        // Enabling global template 100 switches off 102, which was enabled before.
        OperationResult result = run("enable", 100L);

        assertEquals(Arrays.asList(100L), result.getSuccessPkIds());
        assertEquals("1", enable(100L));
        assertEquals("0", enable(102L));
    }

    @Test
    void enableRefusesCategoriesHeldByOtherTemplates() {
        // Three messages come back, naming categories C02 and C01 and the templates holding them,
        // and template 103 stays disabled.
        OperationResult result = run("enable", 103L, 104L, 105L);

        assertEquals(Arrays.asList(
                "商品分类【C02】已被模板【CT-104】占用，无法启用。请排除重复分类再重试。",
                "商品分类【C02】已被模板【CT-105】占用，无法启用。请排除重复分类再重试。",
                "商品分类【C01】已被模板【CT-101】占用。"), messages(result));
        assertEquals("0", enable(103L));
    }

    @Test
    void disablesPlainTemplateAndRefusesEnabledAllUseTemplate() {
        // Template 101 is disabled. Template 102 is refused and stays enabled, and that single
        // refusal makes the whole result unsuccessful.
        OperationResult result = run("disable", 102L, 101L);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("请启用其他全局评价模板，当前模板会自动禁用。"), messages(result));
        assertEquals("1", enable(102L));
        assertEquals("0", enable(101L));
    }

    @Test
    void unauditOfEnabledGlobalTemplateEnablesThePresetOne() {
        // Unauditing 102 returns it to status A, disables it and enables preset template 100.
        OperationResult result = run("unaudit", 102L);

        assertEquals(Arrays.asList(102L), result.getSuccessPkIds());
        assertEquals("1", enable(100L));
        assertEquals("0", enable(102L));
        assertEquals("A", Store.row("pmm_commenttemplate", 102L).getString("status"));
    }
}
