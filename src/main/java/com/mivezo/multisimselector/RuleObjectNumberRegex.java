/*
 * Rule whose stored text is a regular expression searched for in the dialled number and then in
 * its E.164 form. A literal prefix check on the raw text is the last resort.
 */
package com.mivezo.multisimselector;

import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;

import java.util.regex.Pattern;

public class RuleObjectNumberRegex extends RuleObject {

    String number="";
    String dialprefix=null;

    public RuleObjectNumberRegex()
    {

    }

    public RuleObjectNumberRegex(String number)
    {
        this.number=number;
    }

    @Override
    public Boolean matchNumber(String number)
    {
        String countryCode=MultiSimSelector.getNetworkCountryCode();
        if(number==null)
            return false;
        try {
            Pattern p=Pattern.compile(this.number);
            if(!this.number.isEmpty())
            {
                // find() is unanchored, so a pattern such as 123 matches 0123456; a pattern meant
                // for the start needs ^.
                if(p.matcher(number).find())
                    return true;
                // Retries on the number formatted to E.164 with the network country as default, so
                // a pattern like ^\+49 can match a locally dialled number; a null result skips
                // this step.
                String e164Number=PhoneNumberUtils.formatNumberToE164(number, countryCode);
                if(e164Number!=null)
                    return p.matcher(e164Number).find();
            }
        }
        catch (Exception ex)
        {
            // invalid pattern: fall back to a plain prefix match
        }
        // Reached when the regex does not match, when the pattern is invalid or when it is empty.
        // An empty stored text makes startsWith true, so it matches every non-null number.
        if(number.startsWith(this.number))
            return true;
        return false;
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

    @Override
    public String getDescription()
    {
        return MultiSimSelector.getAppContext().getResources().getString(R.string.ruleRegex);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_regex;
    }
}
