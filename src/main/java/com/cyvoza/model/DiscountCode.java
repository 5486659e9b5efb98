package com.cyvoza.model;

/**
 * A discount code; once redeemed it carries the SKU of the album it was redeemed for.
 */
public class DiscountCode extends Model {
    private String code;
    private boolean redeemed;
    private String sku;

    public DiscountCode(String objectId) {
        super(objectId);
    }

    public String getCode() {
        return code;
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    public String getSku() {
        return sku;
    }
}
