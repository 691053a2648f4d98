// Stand-in for the business platform: a list plug-in that also gives the filter of its home-page card.
package kd.bos.portal.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface ICardCustomFilter {

    QFilter getCustomFilter();

    List<QFilter> getCustomFilterList();
}
