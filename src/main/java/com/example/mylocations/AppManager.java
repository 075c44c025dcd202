/*
 * Empty class whose constructor and previewItem method do nothing.
 */
package com.example.mylocations;

public class AppManager {

    public AppManager(){

    }

    public void previewItem(){
    }
}
