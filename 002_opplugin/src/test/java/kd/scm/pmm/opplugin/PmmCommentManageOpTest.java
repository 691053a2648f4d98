/*
 * Tests submit and abandon on pmm_commentmanage rows and the statuses they write back onto the
 * entries of order comment 50, loaded from PmmCommentManage.json. As the assertions show, comments
 * 60 and 62 concern entry 0 of that order and comment 61 concerns entry 1. Submit sets
 * commentfirststatus, and abandon sets commentfollowstatus.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmCommentManageOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmCommentManage.json"));
    }

    private static DynamicObjectCollection orderEntries() {
        // Looks order 50 up again on each call rather than holding it across the operation.
        return Store.row("mal_order_comment", 50L).getDynamicObjectCollection("entryentity");
    }

    @Test
    void submitMarksFirstCommentOfThatGoodsOnTheOrder() {
        OperationResult result = OperationServiceHelper.executeOperate("submit", "pmm_commentmanage", new Object[] {60L});

        assertTrue(result.isSuccess());
        assertEquals("B", Store.row("pmm_commentmanage", 60L).getString("billstatus"));
        assertEquals("B", orderEntries().get(0).getString("commentfirststatus"));
        // Entry 1 keeps status A, so submitting comment 60 changes only the entry of its own
        // goods.
        assertEquals("A", orderEntries().get(1).getString("commentfirststatus"));
    }

    @Test
    void abandonMarksCommentAndFollowUpStatus() {
        // The first value of this context, 9, is what abandon records as abandonuser.
        RequestContext.create(9L, 1L);
        OperateOption option = OperateOption.create();
        // Abandon takes its reason from the option variable abandonReason and stores it in
        // abandonreason.
        option.setVariableValue("abandonReason", "spam");
        OperationResult result = OperationServiceHelper.executeOperate("abandon", "pmm_commentmanage", new Object[] {61L}, option);

        assertTrue(result.isSuccess());
        DynamicObject comment = Store.row("pmm_commentmanage", 61L);
        assertEquals("D", comment.getString("billstatus"));
        assertEquals("spam", comment.getString("abandonreason"));
        assertEquals(9L, comment.getLong("abandonuser"));
        assertEquals("C", orderEntries().get(1).getString("commentfollowstatus"));
        // Entry 0's follow status stays A because comment 61 concerns entry 1 only.
        assertEquals("A", orderEntries().get(0).getString("commentfollowstatus"));

        // The first comment and the follow-up of one order and goods abandoned together set both statuses.
        assertTrue(OperationServiceHelper.executeOperate("abandon", "pmm_commentmanage", new Object[] {60L, 62L}, option).isSuccess());
        assertEquals("C", orderEntries().get(0).getString("commentfirststatus"));
        assertEquals("C", orderEntries().get(0).getString("commentfollowstatus"));
    }
}
