// Stand-in for LeanCloud's AVException: the error a save reports.
package com.avos.avoscloud;

public class AVException extends Exception {
}
