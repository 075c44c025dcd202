/*
 * Holds one static int constant, POSITION, set to 1.
 */
package com.example.mylocations;

public class MyTags{
    public static int POSITION =1;
}
