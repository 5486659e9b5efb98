package com.cyvoza.model;

/**
 * A shop category; MainData sorts the categories by sortOrder.
 */
public class Category extends Model {
    private String name;
    private Integer sortOrder;

    public Category(String objectId) {
        super(objectId);
    }

    public String getName() {
        return name;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }
}
