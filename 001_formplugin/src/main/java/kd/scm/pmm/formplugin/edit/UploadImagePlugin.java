/*
 * Lets the user pick an image: the opener's "value" parameter prefills picturefield. As soon as
 * that field changes to a non-null value, the dialog returns it under the same "value" key and
 * closes.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UploadImagePlugin extends AbstractFormPlugin implements ClickListener,  UploadListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        //获取参数
        Object imageUrl = this.getView().getFormShowParameter().getCustomParam("value");
        //图片赋值
        this.getModel().setValue("picturefield", imageUrl);
    }


    private void returnData() {
        Object imageUrl = this.getModel().getValue("picturefield");
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("value", imageUrl);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        // Only the first entry of the change set is checked; clearing the picture to null leaves
        // the dialog open.
        if ("picturefield".equals(property) && changedData[0].getNewValue() != null) {
            returnData();
        }

    }
}
