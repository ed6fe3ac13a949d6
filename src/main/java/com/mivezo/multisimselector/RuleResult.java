/*
 * Groups a selected SIM value with a dial prefix string as one result.
 */
package com.mivezo.multisimselector;

public class RuleResult {
    String dialprefix;
    int simselected;

    public RuleResult(int simselected,String dialprefix)
    {
        this.dialprefix=dialprefix;
        this.simselected=simselected;
    }
}
