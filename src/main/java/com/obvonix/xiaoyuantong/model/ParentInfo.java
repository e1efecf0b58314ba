/*
 * A parent user; defalutChild selects whose messages and attendance are loaded.
 */
package com.obvonix.xiaoyuantong.model;

import java.util.ArrayList;

public class ParentInfo extends UserInfo {
    public ChildInfo defalutChild;
    public ArrayList<ChildInfo> childList;    
    public ArrayList<String> nameList;
    public int curretSelectIndex;
}
