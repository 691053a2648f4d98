/*
 * Tests pmm_categoryunion rows, each pairing an ec class with a self class on a platform, and the
 * selfclassification mark they keep on mdr_goodsclass rows. It checks how save and delete regroup
 * unions and set or clear the marks, and that save refuses an unaudited class or an unopened
 * platform. The mark helper reads a class's mark, and the unions helper lists each union as
 * ecclass-selfclass-platform.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmCategoryUnionOpTest {

    private static final String ENTITY = "pmm_categoryunion";

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmCategoryUnion.json"));
    }

    private static String mark(long classId) {
        // The raw value is cast rather than read with getString, and the expected lists compare it
        // with null for a class without a mark.
        return (String) Store.row("mdr_goodsclass", classId).get("selfclassification");
    }

    private static List<String> unions() {
        return Store.rows(ENTITY).stream().map(r -> r.getLong("ecclass") + "-" + r.getLong("selfclass") + "-" + r.get("platform"))
                .collect(Collectors.toList());
    }

    @Test
    void saveOfSeveralEcClassesRegroupsTheSelfClassAndMarksClasses() {
        assertTrue(OperationServiceHelper.executeOperate("save", ENTITY, new Object[] {200L}).isSuccess());

        // Saving union 200 leaves four unions, and class 81 appears with self classes 91 and 92 on
        // platforms 2 and 3.
        assertEquals(Arrays.asList("81-91-2", "82-92-2", "81-92-3", "84-91-2"), unions());
        // Ec classes 81 and 84 carry the self class name, self class 91 carries the paired mark,
        // and class 83, in no union, has no mark.
        assertEquals(Arrays.asList("Self 1", "Self 1", "已对应", null), Arrays.asList(mark(81), mark(84), mark(91), mark(83)));
    }

    @Test
    void saveClearsMarkOfSelfClassLeftUnpaired() {
        // Deleting 203 and pointing 202 at self class 91 leaves self class 92 without a union.
        Store.delete(ENTITY, 203L);
        DynamicObject union = BusinessDataServiceHelper.loadSingle(202L, ENTITY);
        union.set("selfclass_id", 91L);
        assertTrue(OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {union}, OperateOption.create()).isSuccess());

        // Ec class 82 keeps its mark and the unpaired self class 92 loses its mark.
        assertEquals(Arrays.asList("Self 1", null), Arrays.asList(mark(82), mark(92)));
    }

    @Test
    void saveRefusesUnauditedClassAndPlatformNotOpened() {
        // Union 201 fails on the unaudited class E3 and union 203 fails on the unopened platform,
        // one message each.
        assertEquals(Arrays.asList("商品分类编码E3未核准，请检查。", "电商平台还未开通,请开通。"),
                OperationServiceHelper.executeOperate("save", ENTITY, new Object[] {201L, 203L}).getAllErrorOrValidateInfo()
                        .stream().map(i -> i.getMessage()).collect(Collectors.toList()));
    }

    @Test
    void deleteClearsMarksOfClassesLeftUnpaired() {
        // Once 202 is deleted, ec class 82 loses its mark while self class 92 keeps its mark.
        assertTrue(OperationServiceHelper.executeOperate("delete", ENTITY, new Object[] {202L}).isSuccess());

        assertEquals(Arrays.asList(null, "已对应"), Arrays.asList(mark(82), mark(92)));
    }
}
