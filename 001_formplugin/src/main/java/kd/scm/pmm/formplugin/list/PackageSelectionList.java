/*
 * Restricts the package selection list to type 3 records with an allowed origin and status, and
 * swaps in a data provider that adds computed price and amount columns.
 */
package kd.scm.pmm.formplugin.list;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @description: 物料包下单-选择物料包 列表插件
 **/
public class PackageSelectionList extends AbstractListPlugin {
    
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Set statuses = new HashSet<>();
        statuses.add("B");
        statuses.add("C");
        QFilter filter = new QFilter("type", "=", "3");
        QFilter originFilter = new QFilter("origin", "=", "A");
        // Both filters go into the same list, so a row must be of type 3 and also pass this origin
        // condition.
        originFilter.or(new QFilter("origin", "=", "B").and(new QFilter("status", "in", statuses)));
        // 商品包来源：A 不限状态；B 仅限状态 B、C
        e.getQFilters().add(filter);
        e.getQFilters().add(originFilter);
        e.getQFilters();
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so that each page is enriched by
        // PackageSelectionListDataProvider.getData.
        args.setListDataProvider(new PackageSelectionListDataProvider());
    }
    
}
