/*
 * Holds the code and message that each reply class in this package inherits; code is kept as a
 * String.
 */
package com.solderio.egg.response;

// 数据基类
public class BaseResponse {
    public String code;
    public String message;
}
