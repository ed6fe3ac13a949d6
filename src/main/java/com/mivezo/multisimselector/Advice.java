/*
 * Holds the text of one piece of advice and whether the user may dismiss it; equality compares
 * only the text and ignores the closable flag.
 */
package com.mivezo.multisimselector;

public class Advice {
    String value;
    boolean closable;

    public Advice(String value, boolean closable) {
        this.value = value;
        this.closable = closable;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Advice) {
            return ((Advice) o).value.equals(this.value);
        }else{
            return false;
        }
    }
}
