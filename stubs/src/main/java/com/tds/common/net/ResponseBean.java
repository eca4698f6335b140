// Stand-in for TDS common's net: the {success, data} envelope of a TDS reply.
package com.tds.common.net;

public class ResponseBean<T> {
    public boolean success;
    public T data;
}
