/*
 * Reply for getSystemTime; timeStamp holds the server time as a long.
 */
package com.solderio.egg.response;

public class SystemTimeResponse extends BaseResponse {
    public long timeStamp;
}
