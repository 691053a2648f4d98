// Stand-in for the business platform: the base of an app home page plug-in.
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The menus come as custom parameters "menus" and "qingmenus" (JSON arrays); rendering them is a client command. */
public class BizAppHomePlugin extends AbstractFormPlugin {

    protected JSONArray getMenuArray() {
        return array("menus");
    }

    protected JSONArray getQingMenuArray() {
        return array("qingmenus");
    }

    private JSONArray array(String key) {
        Object value = getView().getFormShowParameter().getCustomParam(key);
        if (value == null) {
            return new JSONArray();
        }
        return value instanceof JSONArray ? (JSONArray) value : JSON.parseArray(value.toString());
    }

    protected void renderNavigation(JSONArray menus, JSONArray qingMenus) {
        getView().executeClientCommand("renderNavigation", menus, qingMenus);
    }
}
