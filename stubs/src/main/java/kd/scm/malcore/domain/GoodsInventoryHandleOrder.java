// Replacement for the mall-core library: the bill behind a stock change and its goods lines.
package kd.scm.malcore.domain;

import java.util.ArrayList;
import java.util.List;

public class GoodsInventoryHandleOrder {

    private String billNo;
    private String entityName;
    private String operationName;
    private List<GoodsInventoryHandleSku> skuList = new ArrayList<>();

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public List<GoodsInventoryHandleSku> getSkuList() {
        return skuList;
    }

    public void setSkuList(List<GoodsInventoryHandleSku> skuList) {
        this.skuList = skuList;
    }
}
