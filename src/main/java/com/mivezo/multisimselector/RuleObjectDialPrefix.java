/*
 * Holds the prefix text that the dialog's prefix row edits in place.
 */
package com.mivezo.multisimselector;

public class RuleObjectDialPrefix {
    String number = "";

    public RuleObjectDialPrefix(String number) {
        this.number = number;
    }
}
