/*
 * Event payload types. BaseEvent carries optional data or an exception, and its fluent setters
 * return the event itself. The empty subclasses differ only by type, so receivers can tell the
 * events apart.
 */
package com.solderio.egg.manager;

public class EventConst {

    public static class BaseEvent<T> {
        private T data;
        private Exception exception;

        public T getData() {
            return data;
        }

        /**
         * Returns the raw BaseEvent type, so chained calls lose both the subclass and the type
         * parameter.
         */
        public BaseEvent setData(T data) {
            this.data = data;
            return this;
        }

        public Exception getException() {
            return exception;
        }

        public BaseEvent setException(Exception exception) {
            this.exception = exception;
            return this;
        }

    }

    public static class ChildChangeEvent extends BaseEvent<Object> {

    }

    public static class DateChangeEvent extends BaseEvent<Object> {

    }

    public static class DataEvent extends BaseEvent<Object> {

    }

    public static class RefreshChildEvent extends BaseEvent<Object> {

    }

    public static class BluetoothStateChangeEvent extends BaseEvent<Object> {

    }
}
