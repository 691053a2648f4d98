/*
 * Drives the pmm_component list over the PmmComponentList.json fixture. Each test picks a node of
 * the left group tree and clicks toolbar items, hyperlinks or tree-toolbar buttons. It then reads
 * back the forms the list asked to show and the tips it raised. One test also opens a shown form,
 * saves a component and closes it, to check that the list reloads on return.
 */
package kd.scm.pmm.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

class PmmComponentListNewTest {

    private ListView view;

    @BeforeEach
    void open() throws IOException {
        Store.clear();
        Store.loadJson(getClass().getResourceAsStream("PmmComponentList.json"));
        view = ListView.open("pmm_component", "number");
    }

    /**
     * Casts the form requested at the given index to BillShowParameter. Indexes follow the order
     * in which the list showed its forms.
     */
    private BillShowParameter shown(int index) {
        return (BillShowParameter) view.getShownForms().get(index);
    }

    @Test
    void componentsOpenInTheFormOfTheirGroup() {
        assertEquals(1, view.getData().size());
        view.getTreeModel().setCurrentNodeId("2");
        // Group 2 is a leaf, so new opens pmm_floor in add mode with no primary key and with the
        // group id as the group_id custom parameter. The later hyperlink on row 0 opens the same
        // form in edit mode for component 11.
        view.itemClick("tbladd", "new");
        view.selectRows(0);
        view.hyperLinkClick("number", 0);

        assertEquals(Arrays.asList("pmm_floor", null, OperationStatus.ADDNEW, 2L, ShowType.MainNewTabPage),
                Arrays.asList(shown(0).getFormId(), shown(0).getPkId(), shown(0).getStatus(),
                        shown(0).getCustomParam("group_id"), shown(0).getOpenStyle().getShowType()));
        assertEquals(Arrays.asList("pmm_floor", 11L, OperationStatus.EDIT),
                Arrays.asList(shown(1).getFormId(), shown(1).getPkId(), shown(1).getStatus()));

        FormView floor = view.openShown(0);
        DynamicObject added = new DynamicObject("pmm_component");
        added.set("isnew", true);
        Store.save(added);
        floor.close();
        // Saving a component while the child form is open, then closing it, must refresh the list,
        // so the row count grows from 1 to 2.
        assertEquals(2, view.getData().size());
    }

    @Test
    void onlyLeafGroupsTakeComponentsAndPresetGroupsStay() {
        // Group 1 is not a leaf, so the add is refused with a tip and no form is shown.
        view.getTreeModel().setCurrentNodeId("1");
        view.itemClick("tbladd", "new");
        // Deleting tree node 3 is refused because it is a preset group. The two tips appear in
        // click order.
        view.treeToolbarClick("btndel", "3");

        assertEquals(Arrays.asList("请在左树选择合适的组件类型(叶节点)，再 新增 或 修改 组件", "禁止删除预置组件类型。"),
                view.getMessages("tip"));
        assertEquals(0, view.getShownForms().size());
    }
}
