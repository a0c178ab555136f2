/*
 * Reply for getChildren: the shared code and message plus the list of children.
 */
package com.solderio.egg.response;

import com.solderio.egg.response.model.Child;

import java.util.ArrayList;

public class BabyResponse extends BaseResponse {
    public ArrayList<Child> children;
}
