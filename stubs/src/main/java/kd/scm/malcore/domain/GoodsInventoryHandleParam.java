// Replacement for the mall-core library: the bills of one stock change request.
package kd.scm.malcore.domain;

import java.util.ArrayList;
import java.util.List;

public class GoodsInventoryHandleParam {

    private List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList = new ArrayList<>();

    public List<GoodsInventoryHandleOrder> getGoodsInventoryHandleOrderList() {
        return goodsInventoryHandleOrderList;
    }

    public void setGoodsInventoryHandleOrderList(List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList) {
        this.goodsInventoryHandleOrderList = goodsInventoryHandleOrderList;
    }
}
