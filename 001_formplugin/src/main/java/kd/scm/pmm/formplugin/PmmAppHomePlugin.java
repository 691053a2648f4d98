/*
 * When the mall is not running its default version, this home page asks the client to run its
 * "handleAppFeature" callback and hides the feature panel. It also redraws the navigation with a
 * fixed set of menus removed and one menu renamed. afterCreateNewData decides whether any of this
 * happens, and menusHideDeal does the filtering and rendering. The only shared state is the static
 * set of form ids. It is filled once when the class loads and is only read after that.
 */
package kd.scm.pmm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.scm.common.util.MalOrderUtil;

/**
 * @description: 应用首页，非默认商城版本时隐藏指定菜单
 */
public class PmmAppHomePlugin extends BizAppHomePlugin implements TreeMenuClickListener {

    /**
     * The form ids of the menus to hide; menusHideDeal adds the localized menu names, since a menu
     * is matched by formid or, when that is null, by its name.
     */
    private static final Set<String> hideMenuNumber = new HashSet<>(32);

    static {
        hideMenuNumber.add("pmm_mallgoods");
        hideMenuNumber.add("pmm_ecprodaudit");
        hideMenuNumber.add("pmm_categoryunion");
        hideMenuNumber.add("pmm_protocol");
        hideMenuNumber.add("pmm_prodattributegroup");
        hideMenuNumber.add("pmm_prodattributevalue");
        hideMenuNumber.add("pmm_prodattribute");
        hideMenuNumber.add("pmm_goods_use");
        hideMenuNumber.add("pmm_goods_expense");
        hideMenuNumber.add("pmm_prodchange_manage");
        hideMenuNumber.add("pmm_spu");
        hideMenuNumber.add("pmm_commentlabel");
        hideMenuNumber.add("pmm_commentmanage");
        hideMenuNumber.add("pmm_commentmodule");
        hideMenuNumber.add("pmm_commentstrategy");
        hideMenuNumber.add("pmm_commenttemplate");
        hideMenuNumber.add("pmm_categorymatmapping");
        hideMenuNumber.add("pmm_multidimamountrpt");
        hideMenuNumber.add("pmm_puramountdetail");
        hideMenuNumber.add("pmm_newpricelog");
        hideMenuNumber.add("pmm_samegoodsrule");
        hideMenuNumber.add("pmm_address");
        hideMenuNumber.add("pbd_mallgoods_pricelog");
        hideMenuNumber.add("pmm_scenarioscheme");
        hideMenuNumber.add("pmm_packageselection");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a non-default mall version is customised. With the default version, the inherited
        // home page is left as it is.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            //加载前端操作
            getView().addClientCallBack("handleAppFeature");
            getView().setVisible(Boolean.FALSE, new String[]{"appfeatureflexpanel"});
            JSONArray menus = getMenuArray();
            JSONArray qingMenus = getQingMenuArray();
            menusHideDeal(menus, qingMenus);
        }
    }

    /**
     * Only the entries directly in menusAll are checked. The loop does not go into nested entries,
     * so a kept menu keeps all of its own content.
     */
    private void menusHideDeal(JSONArray menusAll, JSONArray qingMenus) {
        // 按菜单名称隐藏 (in the current user's language, so loaded on each use)
        Set<String> hideMenus = new HashSet<>(hideMenuNumber);
        hideMenus.add(ResManager.loadKDString("采购协议", "PmmAppHomePlugin_0", "scm-pmm-formplugin", new Object[0]));

        hideMenus.add(ResManager.loadKDString("商品属性配置", "PmmAppHomePlugin_3", "scm-pmm-formplugin", new Object[0]));
        hideMenus.add(ResManager.loadKDString("费用项目配置", "PmmAppHomePlugin_4", "scm-pmm-formplugin", new Object[0]));
        hideMenus.add(ResManager.loadKDString("商品评价", "PmmAppHomePlugin_5", "scm-pmm-formplugin", new Object[0]));
        hideMenus.add(ResManager.loadKDString("目录映射", "PmmAppHomePlugin_7", "scm-pmm-formplugin", new Object[0]));
        hideMenus.add(ResManager.loadKDString("商品运营", "PmmAppHomePlugin_8", "scm-pmm-formplugin", new Object[0]));
        JSONArray menus = new JSONArray();
        for (Object object : menusAll) {
            JSONObject menu = (JSONObject) object;
            String formId = menu.getString("formid");
            // A menu without a formid is matched by its name instead, so the localized names above
            // hide such menus in the current user's language.
            if (formId == null) {
                formId = menu.getString("name");
            }
            // 上架管理改名
            if ("pmm_prodaudit".equals(formId)) {
                // The rename changes the menu object in menusAll in place. It happens before the
                // hide check, and pmm_prodaudit is not in the hide set, so the renamed menu is
                // kept.
                menu.put("name", ResManager.loadKDString("上架管理", "PmmAppHomePlugin_6", "scm-pmm-formplugin", new Object[0]));
            }
            // 隐藏指定菜单
            if (hideMenus.contains(formId)) {
                continue;
            }
            menus.add(menu);
        }
        // If some menus are kept, the Qing menus are passed only when there are any. If no menus
        // are kept, rendering happens only when Qing menus exist. When both are empty,
        // renderNavigation is not called here.
        if (!menus.isEmpty()) {
            if (qingMenus != null && !qingMenus.isEmpty()) {
                renderNavigation(menus, qingMenus);
            } else {
                renderNavigation(menus, null);
            }
        } else {
            if (qingMenus != null && !qingMenus.isEmpty()) {
                renderNavigation(menus, qingMenus);
            }
        }
    }
}
