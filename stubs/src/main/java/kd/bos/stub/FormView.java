// Stand-in for the business platform: the headless view of an open form, on which the client's events are fired.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Opened by its form id with the plug-ins, controls, reference and text fields its metadata gives (platform-bindings.txt
 * lines "form <formId> <plug-in class>...", "control <formId> <key> <control class>", "field <formId> <key> <entity>",
 * "field <formId> <key> text"); a test or the start fires the client's events on it and reads back what the plug-ins
 * did. A form whose open a plug-in cancelled never opened: it serves no events.
 */
public class FormView implements IFormView {

    protected final FormShowParameter parameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> textFields = new ArrayList<>();
    protected final FormModel model;
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final String pageId = UUID.randomUUID().toString();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> clientCommands = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;
    private String cancelMessage;

    protected FormView(FormShowParameter parameter, FormView parent, String kind, String bindingKey) {
        this.parameter = parameter;
        this.parent = parent;
        for (Object plugin : Bindings.instances(Bindings.find(kind, bindingKey), 2)) {
            plugins.add((AbstractFormPlugin) plugin);
        }
        for (String[] line : Bindings.find("control", bindingKey)) {
            addControl(line[2], (Control) Bindings.instances(Collections.singletonList(line), 3).get(0));
        }
        Map<String, String> references = new HashMap<>();
        for (String[] line : Bindings.find("field", bindingKey)) {
            if ("text".equals(line[3])) {
                textFields.add(line[2]);
            } else {
                references.put(line[2], line[3]);
            }
        }
        this.model = new FormModel(this, parameter.getFormId(), references);
    }

    /** Opens the form with these custom parameters, as a new bill. */
    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams == null ? null : new LinkedHashMap<>(customParams));
        return open(parameter, null);
    }

    /** Opens a form as the platform does; a BillShowParameter with a stored pk (not ADDNEW) loads that row. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(parameter, parent, "form", parameter.getFormId());
        view.start();
        return view;
    }

    /** Opens a form that this one showed, as its child. */
    public FormView openShown(int index) {
        FormShowParameter shown = shownForms.get(index);
        return shown instanceof ListShowParameter ? ListView.open((ListShowParameter) shown, "id", this)
                : open(shown, this);
    }

    protected void start() {
        plugins.forEach(p -> p.setView(this));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            cancelMessage = preOpen.getCancelMessage() == null ? "" : preOpen.getCancelMessage();
            closed = true;
            return;
        }
        fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        DynamicObject stored = storedRow();
        model.beginInit();
        if (stored != null) {
            load(stored);
        } else {
            BizDataEventArgs biz = new BizDataEventArgs();
            fire(p -> p.createNewData(biz));
            if (biz.getDataEntity() != null) {
                model.setDataEntity(biz.getDataEntity());
            }
            // A new row's text fields read "" until set; base data ("basedata <entity>") starts in status A.
            textFields.forEach(key -> model.getDataEntity().values().putIfAbsent(key, ""));
            if (!Bindings.find("basedata", getEntityId()).isEmpty()) {
                model.getDataEntity().values().putIfAbsent("status", "A");
            }
            fire(p -> p.afterCreateNewData(e));
        }
        model.endInit();
        bind();
    }

    private DynamicObject storedRow() {
        if (!(parameter instanceof BillShowParameter)) {
            return null;
        }
        BillShowParameter bill = (BillShowParameter) parameter;
        Object pk = bill.getPkId();
        return pk == null || bill.getStatus() == OperationStatus.ADDNEW && DynamicObject.toLong(pk) == 0L ? null
                : Store.row(getEntityId(), pk);
    }

    private void load(DynamicObject stored) {
        model.setDataEntity(stored);
        fire(p -> p.loadData(new LoadDataEventArgs(this)));
        fire(p -> p.afterLoadData(new EventObject(this)));
    }

    protected void bind() {
        model.setDataChanged(false);
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** Fires an event on every plug-in of the form; one whose open was cancelled takes none. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        if (cancelMessage != null) {
            throw new IllegalStateException("the form never opened: " + cancelMessage);
        }
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Fires an event on the plug-ins of that class (all of them for null). */
    private void fireTo(String className, Consumer<AbstractFormPlugin> event) {
        fire(p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                event.accept(p);
            }
        });
    }

    public <T extends Control> T addControl(String key, T control) {
        control.setKey(key);
        controls.put(key, control);
        return control;
    }

    // ---- the client's events ----

    /** The user clicks the control (a button, an image...). */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.beforeClick(before);
        }
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.click(new EventObject(control));
        }
    }

    /** The user clicks a toolbar item; its operation (if any) runs unless a plug-in cancels the click. */
    public OperationResult itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return null;
        }
        fire(p -> p.itemClick(new ItemClickEvent(this, itemKey, operationKey)));
        return operationKey == null || operationKey.isEmpty() ? null : invokeOperation(operationKey);
    }

    /** The user opens the F7 list of a reference field; the list's parameter, or null when a listener cancelled. */
    public ListShowParameter f7(String fieldKey, int row) {
        BasedataEdit edit = getControl(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit,
                new DynamicSimpleProperty(fieldKey, Object.class, null), row, list);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        return e.isCancel() ? null : list;
    }

    /** A custom control sends an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        fire(p -> p.customEvent(new CustomEventArgs(this, eventName, eventArgs)));
    }

    /** The user selects rows of an entry's grid; the last one gets the focus. */
    public void selectEntryRows(String entryKey, int... rows) {
        AbstractGrid grid = getControl(entryKey);
        grid.selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[rows.length - 1]);
        }
    }

    /** The user answers the confirm box shown last. */
    public void answer(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm box waits for an answer");
        }
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        fireTo(listener.getClassName(), p -> p.confirmCallBack(e));
    }

    // ---- what the plug-ins did ----

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The message of a plug-in that refused to open the form, or null. */
    public String getCancelMessage() {
        return cancelMessage;
    }

    /** Texts shown of one kind: "message", "tip", "error", "success" or "confirm" (a detail follows a line break). */
    public List<String> getMessages(String kind) {
        List<String> texts = new ArrayList<>();
        for (String[] m : messages) {
            if (m[0].equals(kind)) {
                texts.add(m[1]);
            }
        }
        return texts;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** As last set by a plug-in, or null when never set. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    /** Each command sent to the client: its name, then its arguments. */
    public List<Object[]> getClientCommands() {
        return clientCommands;
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(model) ? type.cast(model) : type.isInstance(this) ? type.cast(this) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && model.getDataEntity().values().get(key) instanceof DynamicObjectCollection) {
            control = addControl(key, new EntryGrid());
        }
        return (T) control;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /** Closes the form; the opener's close callback gets the data returned. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
        if (parent != null && parameter.getCloseCallBack() != null) {
            String actionId = parameter.getCloseCallBack().getActionId();
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, actionId, returnData);
            parent.fireTo(parameter.getCloseCallBack().getClassName(), p -> p.closedCallBack(e));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    private void show(String kind, String msg, String detail) {
        messages.add(new String[] {kind, detail == null || detail.isEmpty() ? msg : msg + "\n" + detail});
    }

    @Override
    public void showMessage(String msg) {
        show("message", msg, null);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        show("message", msg, detail);
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip", msg, null);
    }

    /**
     * The duration is ignored here and only the text is recorded, while the platform keeps the tip
     * on screen for that many milliseconds.
     */
    @Override
    public void showTipNotification(String msg, Integer milliseconds) {
        show("tip", msg, null);
    }

    @Override
    public void showErrorNotification(String msg) {
        show("error", msg, null);
    }

    @Override
    public void showSuccessNotification(String msg, Integer milliseconds) {
        show("success", msg, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        show("confirm", msg, detail);
        confirm = listener;
    }

    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
    }

    /** Runs a form operation: beforeDoOperation (a cancel stops it there), the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            return cancelled;
        }
        OperationResult result = runOperation(operate);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * refresh reloads the stored row, close closes, newentry and deleteentry add a row to and delete the selected rows
     * from the entry grid (entryentity, the entry these forms' operations name); any other runs through executeOperate
     * on the data entity.
     */
    protected OperationResult runOperation(FormOperate operate) {
        switch (operate.getOperateKey()) {
            case "newentry":
                model.createNewEntryRow("entryentity");
                return new OperationResult();
            case "deleteentry":
                AbstractGrid grid = getControl("entryentity");
                model.deleteEntryRows("entryentity", grid.getSelectRows());
                grid.selectRows();
                return new OperationResult();
            case "refresh":
                DynamicObject stored = Store.row(getEntityId(), model.getDataEntity().getPkValue());
                if (stored != null) {
                    model.beginInit();
                    load(stored);
                    model.endInit();
                    bind();
                }
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            default:
                return OperationServiceHelper.executeOperate(operate.getOperateKey(), getEntityId(),
                        new DynamicObject[] {model.getDataEntity()}, operate.getOption());
        }
    }

    /**
     * Does nothing in this stub; the platform sends the model's current values to the client here.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing in this stub; the platform refreshes that control on the client from the model
     * here.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        Object[] entry = new Object[args.length + 1];
        entry[0] = command;
        System.arraycopy(args, 0, entry, 1, args.length);
        clientCommands.add(entry);
    }

    @Override
    public void addClientCallBack(String name) {
        executeClientCommand("addClientCallBack", name);
    }
}
