// Replacement for the mall-core library: one ladder price tier (quantity range, price, currency).
package kd.scm.malcore.domain;

import java.math.BigDecimal;

public class LadderPriceInfo {

    private final BigDecimal qtyfrom;
    private final BigDecimal qtyto;
    private final BigDecimal ladprice;
    private final Long curr;

    public LadderPriceInfo(BigDecimal qtyfrom, BigDecimal qtyto, BigDecimal ladprice, Long curr) {
        this.qtyfrom = qtyfrom;
        this.qtyto = qtyto;
        this.ladprice = ladprice;
        this.curr = curr;
    }

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public Long getCurr() {
        return curr;
    }
}
