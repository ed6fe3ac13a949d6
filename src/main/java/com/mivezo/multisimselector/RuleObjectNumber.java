/*
 * Rule that matches one fixed phone number and labels itself with that number and, when contacts
 * may be read, with the contact's name.
 */
package com.mivezo.multisimselector;

import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;

public class RuleObjectNumber extends RuleObject {

    String number="";
    String dialprefix=null;

    public RuleObjectNumber()
    {

    }

    public RuleObjectNumber(String number)
    {
        this.number=number;
    }

    /**
     * Uses the loose PhoneNumberUtils comparison twice: once on the whole dialled string and once
     * on its network portion. A stored number therefore still matches when the dialled one carries
     * trailing post-dial characters such as pauses.
     */
    @Override
    public Boolean matchNumber(String number)
    {
        return PhoneNumberUtils.compare(number,this.number)
                || PhoneNumberUtils.compare(PhoneNumberUtils.extractNetworkPortion(number),this.number);
    }

    @Override
    public Drawable getPic()
    {
        return MultiSimSelector.getAppContext().getResources().getDrawable(R.drawable.ic_blank);
    }

    @Override
    public String getDialPrefix() {
        return dialprefix;
    }

    public String getTitle()
    {
        return number;
    }

    /**
     * Looks the contact up only if testContactsPermissions passes. With no permission or no name
     * found, only the rule label is returned; otherwise the label, a colon and the name.
     */
    @Override
    public String getDescription()
    {
        String name=null;
        if(MultiSimSelector.testContactsPermissions())
        {
            name=MultiSimSelector.LookupContactDisplayName(number);
        }
        if(name==null)
            return MultiSimSelector.getAppContext().getResources().getString(R.string.ruleNumber);
        else
            return MultiSimSelector.getAppContext().getResources().getString(R.string.ruleNumber)+": "+name;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_dialpad;
    }
}
