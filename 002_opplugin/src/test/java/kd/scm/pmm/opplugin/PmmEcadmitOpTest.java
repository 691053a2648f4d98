/*
 * Exercises the pmm_ecadmit operations save, enable, disable, saveproxy and clearproxy through
 * OperationServiceHelper against the in-memory Store, which each test reloads from
 * PmmEcadmit.json. Tests either pass a loaded row, edited in memory, to run, or pass primary keys
 * so that the operation loads the rows itself. error reads the first message of a failed result.
 * Save is expected to encrypt the mall password, obtain a token with an expiry after now, and copy
 * the credentials onto database link 9, while a refused save leaves the stored row at its old
 * status.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.scm.common.util.AESUtil;

class PmmEcadmitOpTest {

    @BeforeEach
    void load() throws Exception {
        // Clearing before loading keeps rows written by an earlier test, such as a new status or
        // proxy, out of the next test.
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmEcadmit.json"));
    }

    private static OperationResult run(String op, DynamicObject row) {
        // The row is wrapped in an array and passed as is, so the operation sees edits made in
        // memory rather than the stored row.
        return OperationServiceHelper.executeOperate(op, "pmm_ecadmit", new DynamicObject[] {row}, OperateOption.create());
    }

    private static String error(OperationResult result) {
        // Asserting failure first means an operation that wrongly succeeds is reported as such,
        // not as an index error from get(0) on an empty list.
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    @Test
    void saveEncryptsPasswordGetsTokenAndUpdatesLink() throws Exception {
        assertTrue(run("save", Store.row("pmm_ecadmit", 1L)).isSuccess());

        DynamicObject admit = Store.row("pmm_ecadmit", 1L);
        assertEquals("C", admit.getString("status"));
        assertEquals("tenant", admit.getString("tenantid"));
        DynamicObject entry = admit.getDynamicObjectCollection("entryentity").get(0);
        // The stored password is the encrypted form, and decrypting it with AESUtil must give back
        // the plain pw1 that was entered.
        assertEquals("pw1", AESUtil.decryptToStringNew(entry.getString("mallpwd")));
        assertFalse(entry.getString("token").isEmpty());
        assertTrue(entry.getDate("uneffectualdate").after(new Date()));
        // Save also writes the app id, the account and the plain password onto link row 9.
        DynamicObject link = Store.row("isc_database_link", 9L);
        assertEquals("cid", link.getString("appid"));
        assertEquals("buyer", link.getString("user"));
        assertEquals("pw1", link.getString("password"));
    }

    @Test
    void refusedTokenStillSaves() {
        DynamicObject admit = Store.row("pmm_ecadmit", 1L);
        // Clearing the client secret leaves no token to obtain, yet the save must still succeed,
        // reach status C and store an empty token.
        admit.set("client_secret", "");
        assertTrue(run("save", admit).isSuccess());

        assertEquals("C", Store.row("pmm_ecadmit", 1L).getString("status"));
        assertEquals("", Store.row("pmm_ecadmit", 1L).getString("entryentity.token"));
    }

    @Test
    void jdWithoutInvoiceOrgCodeIsRefused() {
        DynamicObject admit = Store.row("pmm_ecadmit", 1L);
        admit.set("invoiceorgcode", "");
        assertEquals("（京东）开票机构码不能为空", error(run("save", admit)));
        // Nothing was saved, so the stored row keeps status A.
        assertEquals("A", Store.row("pmm_ecadmit", 1L).getString("status"));
    }

    @Test
    void refusalEndsOnlyItsOwnAdmissionsChecks() throws Exception {
        // Keys 2 and 1 are saved in one call, and row 2 is refused for its invoice org code. Row 1
        // must still be processed, which the test shows because its password is now stored
        // encrypted.
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmm_ecadmit", new Object[] {2L, 1L});
        assertEquals("（京东）开票机构码不能为空", error(result));
        assertEquals("pw1", AESUtil.decryptToStringNew(Store.row("pmm_ecadmit", 1L).getString("entryentity.mallpwd")));
    }

    @Test
    void sameAccountOnTwoRowsIsRefused() {
        DynamicObject admit = Store.row("pmm_ecadmit", 1L);
        // The second entry copies the company and the account of the first entry, so the duplicate
        // check fires and names entry seq 1 and entry seq 2.
        DynamicObject second = admit.getDynamicObjectCollection("entryentity").addNew();
        second.set("seq", 2);
        second.set("companyorg", admit.get("entryentity.companyorg"));
        second.set("mallaccount", "buyer");
        assertEquals("分录1行的账号和分录2行的账号是相同的", error(run("save", admit)));
    }

    @Test
    void enableOpens() {
        assertTrue(OperationServiceHelper.executeOperate("enable", "pmm_ecadmit", new Object[] {1L}).isSuccess());
        // Enable sets openstatus to 2, while disable sets it to 3 and sets enable to 0.
        assertEquals("2", Store.row("pmm_ecadmit", 1L).getString("openstatus"));
    }

    @Test
    void disableCloses() {
        assertTrue(OperationServiceHelper.executeOperate("disable", "pmm_ecadmit", new Object[] {1L}).isSuccess());
        DynamicObject admit = Store.row("pmm_ecadmit", 1L);
        assertEquals("3", admit.getString("openstatus"));
        assertEquals("0", admit.getString("enable"));
    }

    @Test
    void proxyIsSavedAndCleared() {
        DynamicObject admit = Store.row("pmm_ecadmit", 1L);
        admit.set("proxy", "proxy.example.com:8080");
        assertTrue(run("saveproxy", admit).isSuccess());
        assertEquals("proxy.example.com:8080", Store.row("pmm_ecadmit", 1L).getString("proxy"));

        // clearproxy runs by key, so it reloads the row that saveproxy stored and empties its
        // proxy.
        assertTrue(OperationServiceHelper.executeOperate("clearproxy", "pmm_ecadmit", new Object[] {1L}).isSuccess());
        assertEquals("", Store.row("pmm_ecadmit", 1L).getString("proxy"));
    }
}
