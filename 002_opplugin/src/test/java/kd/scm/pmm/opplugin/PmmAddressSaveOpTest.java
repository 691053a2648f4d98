/*
 * Saves pmm_address rows loaded from PmmAddressSave.json by id. It checks the whole address the
 * save builds, the jdaddressnum it fills, and which rows its checks refuse.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PmmAddressSaveOpTest {

    @BeforeEach
    void load() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmAddressSave.json"));
    }

    @Test
    void saveBuildsTheWholeAddressAndAsksJdForItsNumber() {
        assertTrue(OperationServiceHelper.executeOperate("save", "pmm_address", new Object[] {1L}).isSuccess());

        DynamicObject saved = Store.row("pmm_address", 1L);
        assertEquals("Guangdong_Shenzhen_Nanshan_Road 1", saved.getString("wholeaddress"));
        // The pattern asks for three positive numbers without leading zeros and a final 0, joined
        // by underscores. The value itself is the failure message, so a mismatch shows what came
        // back.
        assertTrue(saved.getString("jdaddressnum").matches("[1-9]\\d*_[1-9]\\d*_[1-9]\\d*_0"), saved.getString("jdaddressnum"));
    }

    @Test
    void saveRefusesIncompleteDivisionBadPhoneAndBadEmail() {
        // Rows 2, 3 and 4 each fail one of the three checks while row 5 passes, so one call yields
        // three messages and one success.
        OperationResult result = OperationServiceHelper.executeOperate("save", "pmm_address", new Object[] {2L, 3L, 4L, 5L});

        assertEquals(Arrays.asList("'省市区'请填写完整。", "填写的联系方式有误，请重新填写您的手机号码或固定电话。", "邮箱格式不对。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(5L), result.getSuccessPkIds());
        // Row 5's whole address joins its parts with underscores, the same way as row 1's.
        assertEquals("北京市_朝阳区_Road 5", Store.row("pmm_address", 5L).getString("wholeaddress"));
    }
}
