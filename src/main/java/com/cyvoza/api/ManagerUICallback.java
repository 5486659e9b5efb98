/*
 * No-op result and error hooks; subclasses override only the ones they need.
 */
package com.cyvoza.api;

import java.util.List;

public abstract class ManagerUICallback<T> {

    public void onSingleResult(T result) {}
    public void onMultipleResult(List<T> result) {}
    public void onError(Exception ex) {}

}
