/*
 * Holds a user's username and stored password string under the inherited object id. It keeps the
 * values as given and does no hashing or checking itself.
 */
package com.cyvoza.model;

public class User extends Model {
    private String bcryptPassword;
    private String username;

    public User(String objectId) {
        super(objectId);
    }

    public String getBcryptPassword() {
        return bcryptPassword;
    }

    public void setBcryptPassword(String bcryptPassword) {
        this.bcryptPassword = bcryptPassword;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
