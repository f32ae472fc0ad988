/*
 * Message model implementing NativeMessage, built in one of two shapes. The type-only constructor
 * puts the type inside a nested Data and leaves the outer type and value null. The Map constructor
 * sets the outer type and value and leaves data null. Both source labels start as fixed strings,
 * and only dataSource can be changed afterwards.
 */
package com.dranonia.carfaxforpolice.web_views.dex.model;

import com.dranonia.carfaxforpolice.web_views.interfaces.NativeMessage;

import java.util.Map;

public class DeXNativeMessage<T> implements NativeMessage {
    /**
     * There is no setter, so messageSource stays "CFX_NATIVE_APP" for every instance.
     */
    private String messageSource = "CFX_NATIVE_APP";
    private String dataSource = "CFX_SCANNER";
    private Data data;
    private DeXNativeMessageType type;
    private Map value;

    /**
     * Data is a non-static inner class so it can use the outer type parameter T; each Data keeps a
     * reference to its enclosing message. Its payload is either a T or a message string, depending
     * on the constructor.
     */
    private class Data {
        private DeXNativeMessageType type;
        private T data;
        private String message;

        public Data(DeXNativeMessageType type, T data) {
            this.type = type;
            this.data = data;
        }

        public Data(DeXNativeMessageType type, String message) {
            this.type = type;
            this.message = message;
        }

        public Data(DeXNativeMessageType type) {
            this.type = type;
        }

        public DeXNativeMessageType getType() {
            return type;
        }

        public void setType(DeXNativeMessageType type) {
            this.type = type;
        }

        public T getData() {
            return data;
        }

        public void setData(T data) {
            this.data = data;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
    public DeXNativeMessage(DeXNativeMessageType type) {
        data = new Data(type);
    }

    public DeXNativeMessage(DeXNativeMessageType type, Map value) {
        this.type = type;
        this.value = value;
    }

    public String getMessageSource() {
        return messageSource;
    }

    public String getDataSource() {
        return dataSource;
    }

    public Data getData() {
        return data;
    }

    public DeXNativeMessageType getType() {
        return type;
    }

    public Map getValue() {
        return value;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }
}
