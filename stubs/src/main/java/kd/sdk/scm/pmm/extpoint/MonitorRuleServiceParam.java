// Replacement for the SCM extension SDK: the goods and prices a price monitoring rule is checked against.
package kd.sdk.scm.pmm.extpoint;

import java.math.BigDecimal;

public class MonitorRuleServiceParam {

    private Long goodsId;
    private String platform;
    private Long goodsPoolId;
    private BigDecimal taxPrice;
    private BigDecimal shopPirce;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Long getGoodsPoolId() {
        return goodsPoolId;
    }

    public void setGoodsPoolId(Long goodsPoolId) {
        this.goodsPoolId = goodsPoolId;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getShopPirce() {
        return shopPirce;
    }

    public void setShopPirce(BigDecimal shopPirce) {
        this.shopPirce = shopPirce;
    }
}
