/*
 * Rule that matches numbers by contact source account: an account named workprofile goes to
 * LookupWorkprofile, and any other goes to matchSource with the whole account. Icon, title and
 * description are all derived from the account's type and name.
 */
package com.mivezo.multisimselector;

import android.graphics.drawable.Drawable;

public class RuleObjectSource extends RuleObject {
    /**
     * Leaves account unset; it must be assigned before matchNumber, getPic, getTitle or
     * getDescription run.
     */
    public RuleObjectSource()
    {

    }

    public RuleObjectSource(CustomAccount ca)
    {
        account=ca;
    }

    CustomAccount account;

    @Override
    public Boolean matchNumber(String number) {
        if(account.name.equals("workprofile"))
            return MultiSimSelector.LookupWorkprofile(number);
        else
            return MultiSimSelector.matchSource(number,account);
    }

    @Override
    public Drawable getPic() {
        return MultiSimSelector.getIconFromProvider(account.type);
    }

    @Override
    public String getDialPrefix() {
        return dialprefix;
    }

    String dialprefix=null;

    public String getTitle()
    {
        return MultiSimSelector.getDisplayNameFromProvider(account.name);
    }

    /**
     * Appends the count in parentheses only when it is positive, e.g. count 3 gives the type name
     * followed by (3).
     */
    @Override
    public String getDescription()
    {
        if(account.count>0)
            return String.format("%s (%d)", MultiSimSelector.getDisplayNameFromProvider(account.type),account.count);
        else
            return MultiSimSelector.getDisplayNameFromProvider(account.type);
    }

    /**
     * Equal when the runtime class names match and the accounts share type and name; count is not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null && o.getClass().getName().equals(this.getClass().getName()))
        {
            RuleObjectSource ruleObjectSource=(RuleObjectSource)o;
            if(ruleObjectSource.account.type.equals(account.type) && ruleObjectSource.account.name.equals(account.name))
                return true;
        }
        return false;
    }

    public CustomAccount getAccount()
    {
        return account;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_source;
    }
}
