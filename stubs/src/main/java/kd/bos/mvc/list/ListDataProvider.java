// Stand-in for the business platform: reads a page of a list's rows from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

/** One flat row per entry row named in the list's fields, keyed by field. */
public class ListDataProvider {

    private String entityName;
    private String selectFields = "id";
    private List<QFilter> filters = new ArrayList<>();

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int startRow, int pageSize) {
        QFilter[] where = filters.toArray(new QFilter[0]);
        DynamicObjectCollection all = Query.query(entityName, selectFields, where, null, 0);
        int from = Math.min(startRow, all.size());
        int to = Math.min(all.size(), from + Math.max(pageSize, 0));
        return new DynamicObjectCollection(all.getDynamicObjectType(), all.subList(from, to));
    }
}
