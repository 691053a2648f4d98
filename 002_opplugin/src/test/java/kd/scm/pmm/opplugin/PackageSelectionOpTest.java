/*
 * Runs the pmm_packageselection operations against rows loaded from PackageSelection.json and
 * checks the status and enable values they leave on package 100 and the messages they return. Each
 * test clears and reloads the store, so nothing one test saves reaches the next. Most tests act on
 * package 100 through run with no rows. The others build unsaved packages with withGoods, either
 * to pass to save or to store as already available packages before an audit.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PackageSelectionOpTest {

    @BeforeEach
    void load() throws IOException {
        // Clearing before loading keeps rows saved by an earlier test, such as the six packages of
        // the audit limit test, out of this one.
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PackageSelection.json"));
    }

    private static OperationResult run(String op, DynamicObject... rows) {
        // With no rows given, the operation runs on package 100 alone; rows passed in replace it
        // rather than join it.
        return OperationServiceHelper.executeOperate(op, "pmm_packageselection",
                rows.length == 0 ? new DynamicObject[] {pkg()} : rows, OperateOption.create());
    }

    private static DynamicObject pkg() {
        return Store.row("pmm_packageselection", 100L);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    /** A package of its own holding these goods, the first one primary. */
    private static DynamicObject withGoods(long... goodsIds) {
        DynamicObject p = new DynamicObject("pmm_packageselection");
        p.set("number", "P9");
        for (long id : goodsIds) {
            DynamicObject entry = p.getDynamicObjectCollection("entryentity").addNew();
            entry.set("goods", Store.row("pmm_prodmanage", id));
            // An entry is primary when its goods id equals the first id, so withGoods(1, 2, 1)
            // marks both entries of goods 1 as primary.
            entry.set("isprimary", id == goodsIds[0]);
        }
        return p;
    }

    @Test
    void submitPutsThePrimaryGoodsFirst() {
        assertTrue(run("submit").isSuccess());

        assertEquals("B", pkg().getString("status"));
        // Each entry becomes its goods number followed by its seq, so the expected list reads as
        // G1 at seq 0, G2 at seq 1 and JD3 at seq 2.
        List<String> order = pkg().getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("goods.number") + e.getInt("seq")).collect(Collectors.toList());
        assertEquals(Arrays.asList("G10", "G21", "JD32"), order);
    }

    @Test
    void saveRefusesRepeatedGoods() {
        OperationResult result = run("save", withGoods(1L, 2L, 1L));

        assertEquals(Collections.singletonList("套餐P9包含重复商品：G1  Pen，请重新选择。"), messages(result));
        // The store still holds only the loaded package, so the refused package P9 was never
        // saved.
        assertEquals(1, Store.rows("pmm_packageselection").size());
    }

    @Test
    void auditMakesThePackageAvailable() {
        assertTrue(run("audit").isSuccess());
        assertEquals("C", pkg().getString("status"));
    }

    @Test
    void unauditTakesTheAuditBack() {
        run("audit");
        assertTrue(run("unaudit").isSuccess());
        assertEquals("A", pkg().getString("status"));
    }

    @Test
    void disableAndEnable() {
        assertTrue(run("disable").isSuccess());
        assertEquals("0", pkg().getString("enable"));
        assertTrue(run("enable").isSuccess());
        assertEquals("1", pkg().getString("enable"));
    }

    @Test
    void auditRefusesASeventhAvailablePackageOfOnePrimaryGoods() {
        // Six stored packages have goods 1 as primary, with status C and enable 1, so auditing
        // package 100 would make a seventh.
        for (int i = 0; i < 6; i++) {
            DynamicObject p = withGoods(1L);
            p.set("status", "C");
            p.set("enable", "1");
            Store.save(p);
        }
        OperationResult result = run("audit");

        assertEquals(Collections.singletonList("一个主商品最多只能设置6个可用采购套餐，请修改商品信息或禁用相关套餐。"), messages(result));
        // The refused audit leaves package 100 at status A.
        assertEquals("A", pkg().getString("status"));
    }
}
