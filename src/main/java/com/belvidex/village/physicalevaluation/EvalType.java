/*
 * Pairs an integer id with a description string, both public and mutable.
 */
package com.belvidex.village.physicalevaluation;

public class EvalType {
    public int id;
    public String desc;

    public EvalType(int id, String desc){
        this.id = id;
        this.desc = desc;
    }
}
