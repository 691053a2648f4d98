/*
 * Plain holder for one ladder price tier: a quantity range and its price ladprice, set and read
 * through accessors. Nothing is checked, so any field may be null and qtyfrom is never compared
 * with qtyto.
 */
package kd.scm.pmm.business.model.prodpool;

import java.math.BigDecimal;

/**
 * 阶梯价：一档数量区间 [qtyfrom, qtyto) 及其价格
 */
public class LadderPrice {

    private BigDecimal qtyfrom;

    private BigDecimal qtyto;

    private BigDecimal ladprice;

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public void setQtyfrom(BigDecimal qtyfrom) {
        this.qtyfrom = qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public void setQtyto(BigDecimal qtyto) {
        this.qtyto = qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public void setLadprice(BigDecimal ladprice) {
        this.ladprice = ladprice;
    }
}
