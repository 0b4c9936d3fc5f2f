/*
 * Data record pairing a filter name with its fragment string and image list.
 */
package com.duanqu.qupai.stage.resource;

public class MVFilter {

    public String[] images;
    public String   name;
    public String   fragment;

}
