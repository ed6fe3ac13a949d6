/*
 * An advice type whose equality ignores its text: any two AdvicePermission instances compare
 * equal, whatever their values.
 */
package com.mivezo.multisimselector;

public class AdvicePermission extends Advice {
    public AdvicePermission(String value, boolean closable) {
        super(value, closable);
    }

    @Override
    public boolean equals(Object o) {
       if(o instanceof AdvicePermission) {
           return true;
       }else{
           return false;
       }
    }
}
