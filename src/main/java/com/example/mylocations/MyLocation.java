/*
 * Plain holder for one saved place: a title, latitude, longitude, and a tag list that the
 * constructor always creates.
 */
package com.example.mylocations;

import java.util.ArrayList;

public class MyLocation {
    public String title;
    public double lon;
    public double lat;
    public ArrayList<String> tags;

    public MyLocation(){
        tags=new ArrayList<String>();
    }

    public void addTag(String tag){
        this.tags.add(tag);
    }

    /**
     * Appends to the existing tags without clearing them.
     */
    public void addTags(String[] tags){
        for(String tag : tags){
            this.tags.add(tag);
        }
    }
}
