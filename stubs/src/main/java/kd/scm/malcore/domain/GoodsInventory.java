// Replacement for the mall-core library: the stock of one goods (current, locked, or unlimited).
package kd.scm.malcore.domain;

import java.math.BigDecimal;

public class GoodsInventory {

    private Long goodsId;
    private BigDecimal currentQty = BigDecimal.ZERO;
    private BigDecimal lockedQty = BigDecimal.ZERO;
    private boolean unlimited;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public BigDecimal getCurrentQty() {
        return currentQty;
    }

    public void setCurrentQty(BigDecimal currentQty) {
        this.currentQty = currentQty;
    }

    public BigDecimal getLockedQty() {
        return lockedQty;
    }

    public void setLockedQty(BigDecimal lockedQty) {
        this.lockedQty = lockedQty;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }
}
