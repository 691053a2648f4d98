// Replacement for the mall-core library: the bill behind a stock change and its goods lines.
package kd.scm.malcore.domain;

import java.util.ArrayList;
import java.util.List;

public class GoodsInventoryHandleOrder {

    private String billNo;
    private String entityName;
    private String operationName;
    private List<GoodsInventoryHandleSku> skuList = new ArrayList<>();

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOperationName() {
        return operationName;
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
