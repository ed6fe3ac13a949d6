/*
 * Rule that matches dialled numbers beginning with a stored prefix, tried in three steps. First
 * the digit-normalized prefix is checked against the normalized number and its E.164 form, then
 * against a pattern built from the prefix text, then by a literal startsWith. The first step that
 * succeeds returns true.
 */
package com.mivezo.multisimselector;

import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;

import java.util.regex.Pattern;

public class RuleObjectNumberStartsWith extends RuleObject {

    String number="";
    String dialprefix=null;

    public RuleObjectNumberStartsWith()
    {

    }

    public RuleObjectNumberStartsWith(String number)
    {
        this.number=number;
    }

    @Override
    public Boolean matchNumber(String number)
    {
        String countryCode=MultiSimSelector.getNetworkCountryCode();
        if(number==null)
            return false;
        // normalizeNumber drops non-digit characters but keeps a leading plus, so a prefix of 0049
        // 30 compares as 004930. When nothing is left, both the digit step and the pattern step
        // are skipped.
        String normalizedNumber=PhoneNumberUtils.normalizeNumber(this.number);
        if(!normalizedNumber.isEmpty())
        {
            if(PhoneNumberUtils.normalizeNumber(number).startsWith(normalizedNumber))
                return true;
            else
            {
                String e164Number=PhoneNumberUtils.formatNumberToE164(number, countryCode);
                if(e164Number!=null && e164Number.startsWith(normalizedNumber))
                    return true;
            }
        }
        // Example: 0049,+49 becomes ^(?:0049|\+49) and 01# becomes ^(?:01[0-9]). Other regex
        // characters pass through unescaped, and a compile error falls through to the literal
        // check.
        try {
            // "," separates alternatives, each anchored at the start; "#" stands for any digit
            Pattern p=Pattern.compile("^(?:"+this.number.replace("*","\\*").replace("+","\\+").replace(",","|").replace("#","[0-9]").replace(" ","")+")");
            if(!normalizedNumber.isEmpty())
            {
                if(p.matcher(number).find())
                    return true;
                else
                {
                    String e164Number=PhoneNumberUtils.formatNumberToE164(number, countryCode);
                    if(e164Number!=null && p.matcher(e164Number).find())
                        return true;
                }
            }
        }
        catch (Exception ex)
        {

        }
        // The literal check compares the raw stored text, spaces and all.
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
        return MultiSimSelector.getAppContext().getResources().getString(R.string.ruleNumberStartsWith);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_code;
    }
}
