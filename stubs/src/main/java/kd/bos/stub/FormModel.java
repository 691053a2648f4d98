// Stand-in for the business platform: the data model of an open form; passes its events to the form's plug-ins.
package kd.bos.stub;

import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel extends AbstractFormDataModel {

    private final FormView view;

    public FormModel(FormView view, String entityName, Map<String, String> references) {
        super(entityName, references);
        this.view = view;
    }

    @Override
    protected void propertyChanged(PropertyChangedArgs e) {
        view.fire(p -> p.propertyChanged(e));
    }

    @Override
    protected void afterAddRow(AfterAddRowEventArgs e) {
        view.fire(p -> p.afterAddRow(e));
    }

    @Override
    protected void afterDeleteRow(AfterDeleteRowEventArgs e) {
        view.fire(p -> p.afterDeleteRow(e));
    }
}
