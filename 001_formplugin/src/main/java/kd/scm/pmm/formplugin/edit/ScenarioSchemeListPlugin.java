/*
 * Restricts the scenario scheme list to records whose type is "2", by adding that filter to the
 * list's existing filters.
 */
package kd.scm.pmm.formplugin.edit;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ScenarioSchemeListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 只显示类型为2的方案
        QFilter filter = new QFilter("type", "=", "2");
        e.getQFilters().add(filter);
        e.getQFilters();
    }
}
