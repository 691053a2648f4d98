// Stand-in for the business platform: the headless view of an open list, on which the client's events are fired.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Its plug-ins are bound by platform-bindings.txt lines "list <entity, or a list form's own id> <plug-in class>...";
 * it shows the given fields of the stored rows that pass the filters its plug-ins set (one row per entry row named),
 * in the grid "billlistap".
 */
public class ListView extends FormView implements IListView, ITreeListView {

    private final String fields;
    private final BillList billList;
    private final List<IListColumn> columns = new ArrayList<>();
    private final TreeModel treeModel = new TreeModel("root");

    protected ListView(ListShowParameter parameter, String fields, FormView parent) {
        super(parameter, parent, "list", bindingKey(parameter));
        this.billList = addControl("billlistap", new BillList());
        boolean hasId = false;
        for (String field : fields.split(",")) {
            columns.add(new ListColumn(field.trim()));
            hasId |= "id".equals(field.trim());
        }
        this.fields = hasId ? fields : "id," + fields;
    }

    /** A list form of its own is bound by its id; the standard list and F7 list by the entity's name. */
    private static String bindingKey(ListShowParameter parameter) {
        String formId = parameter.getFormId();
        return formId == null || "bos_list".equals(formId) || "bos_listf7".equals(formId)
                ? parameter.getBillFormId() : formId;
    }

    /** Opens the entity's list showing these fields (like "number, entryentity.goods"; id comes too), and loads it. */
    public static ListView open(String entity, String fields) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        return open(parameter, fields, null);
    }

    public static ListView open(ListShowParameter parameter, String fields, FormView parent) {
        ListView view = new ListView(parameter, fields, parent);
        view.start();
        if (!view.isClosed()) {
            view.refresh();
        }
        return view;
    }

    @Override
    protected void bind() {
        EventObject e = new EventObject(this);
        fireTree(p -> p.initTreeToolbar(e));
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(args));
        super.bind();
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void fireTree(Consumer<StandardTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) p);
            }
        });
    }

    /** Queries the rows again (setFilter, then the data provider, a plug-in's own if given); clears the selection. */
    public DynamicObjectCollection refresh() {
        SetFilterEvent filterEvent = new SetFilterEvent(this,
                new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters()));
        fireList(p -> p.setFilter(filterEvent));
        List<QFilter> filters = filterEvent.getQFilters();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider()
                : args.getListDataProvider();
        provider.setEntityName(getEntityId());
        provider.setSelectFields(fields);
        provider.setQFilters(filters);
        billList.setData(provider.getData(0, Integer.MAX_VALUE));
        billList.setSelectedRows(new ListSelectedRowCollection());
        return billList.getData();
    }

    public DynamicObjectCollection getData() {
        return billList.getData();
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    /** The user selects these rows of the list (by their place in it). */
    public void selectRows(int... rowIndexes) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int i : rowIndexes) {
            rows.add(new ListSelectedRow(getData().get(i).get("id"), i));
        }
        billList.setSelectedRows(rows);
    }

    /** The user clicks a row of the list. */
    public void rowClick(int rowIndex) {
        selectRows(rowIndex);
        ListRowClickEvent e = new ListRowClickEvent(billList, billList.getCurrentSelectedRowInfo());
        fireList(p -> p.listRowClick(e));
    }

    /** The user clicks a field's hyperlink on a row; the args tell whether a plug-in cancelled the default link. */
    public HyperLinkClickArgs hyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, rowIndex));
        fireList(p -> p.billListHyperLinkClick(args));
        return args;
    }

    /** A cell of a row is about to be shown (source: its column); what it shows after the plug-ins. */
    public Object packageData(Object column, int rowIndex, Object formatValue) {
        PackageDataEvent e = new PackageDataEvent(column, getData().get(rowIndex), formatValue);
        fireList(p -> p.packageData(e));
        return e.getFormatValue();
    }

    /** The user clicks a button of the left tree's toolbar, with a node focused. */
    public void treeToolbarClick(String key, Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        Control button = getControl(key);
        EventObject e = new EventObject(button == null ? addControl(key, new Control()) : button);
        fireTree(p -> p.treeToolbarClick(e));
    }

    /** refresh queries again; any other operation runs through executeOperate on the selected rows' bills. */
    @Override
    protected OperationResult runOperation(FormOperate operate) {
        if ("refresh".equals(operate.getOperateKey())) {
            refresh();
            return new OperationResult();
        }
        return OperationServiceHelper.executeOperate(operate.getOperateKey(), getEntityId(),
                getSelectedRows().getPrimaryKeyValues(), operate.getOption());
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    @Override
    public ITreeListView getTreeListView() {
        return this;
    }

    @Override
    public TreeModel getTreeModel() {
        return treeModel;
    }
}
