/*
 * Base for every model type, holding an object id that is set only by the constructor.
 */
package com.cyvoza.model;

public abstract class Model {
    private String objectId;

    protected Model(String objectId){
        this.objectId = objectId;
    }

    public String getObjectId(){
        return objectId;
    }
}
