/*
 * Generic response wrapper with a message, a typed payload and an integer list named notdown; it
 * has getters only, so nothing here sets the fields.
 */
package com.hj.huijing.entity;

import java.util.List;

public class ResponseEntity<T> {
    private String msg;
    private T data;
    private List<Integer> notdown;

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public List<Integer> getNotdown() {
        return notdown;
    }
}
