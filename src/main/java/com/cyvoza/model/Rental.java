/*
 * Records one rental, keyed by a random UUID or by a given id. Each date is kept twice, as a Date
 * and as epoch milliseconds. The setters update both forms together, and the getters rebuild a
 * missing Date from its long value.
 */
package com.cyvoza.model;

import java.util.Date;
import java.util.UUID;

public class Rental extends Model {
    private String sku;
    private String title;
    private String user;
    private Date creationDate;
    private Date expirationDate;

    /**
     * Epoch milliseconds mirroring the Date fields, where 0 means no date.
     */
    private long creationDateValue;
    private long expirationDateValue;

    public Rental(){
        super(UUID.randomUUID().toString());

        // Both constructors start the long values at 0, the same as Java's default, so both dates
        // read as absent.
        creationDateValue = 0;
        expirationDateValue = 0;
    }

    public Rental(String objectId){
        super(objectId);

        creationDateValue = 0;
        expirationDateValue = 0;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getCreationDate() {
        // The Date is built only when none is held and the value is nonzero, and it is then kept
        // for later calls. A value of 0 with no Date held returns null.
        if (creationDate == null && creationDateValue != 0) {
            creationDate = new Date(creationDateValue);
        }
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
        // A null date stores 0, so a later rebuild in the getter also yields null.
        this.creationDateValue = (creationDate != null) ? creationDate.getTime() : 0;
    }

    public long getCreationDateValue() {
        return creationDateValue;
    }

    public Date getExpirationDate() {
        if (expirationDate == null && expirationDateValue != 0) {
            expirationDate = new Date(expirationDateValue);
        }
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
        this.expirationDateValue = (expirationDate != null) ? expirationDate.getTime() : 0;
    }

    public long getExpirationDateValue() {
        return expirationDateValue;
    }
}
