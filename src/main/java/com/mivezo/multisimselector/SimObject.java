/*
 * Holds one SIM account as a settings-list entry: its id, phone-account type and id, display name,
 * color, and default and embedded flags. As a SettingObject it offers only its name, an empty
 * description and no switch. Its value is a debug line built on each call by getDebugInfo, which
 * looks the SIM up again by the stored id.
 */
package com.mivezo.multisimselector;

import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;

import static com.mivezo.multisimselector.MultiSimSelector.getPhoneAccountHandle;
import static com.mivezo.multisimselector.MultiSimSelector.getSubscriptionInfoById;

public class SimObject implements SettingObject {
    Integer id;
    String phoneAccountType;
    String displayName;
    Integer color;
    String phoneAccountId;
    Boolean isDefault;
    Boolean isEmbedded;

    /**
     * Parameter order differs from field order: phoneAccountType comes before phoneAccountId,
     * followed by id, name, color and the two flags.
     */
    public SimObject(String phoneAccountType, String phoneAccountId, int id, String displayName, Integer color, Boolean isDefault, Boolean isEmbedded) {
        this.phoneAccountId = phoneAccountId;
        this.phoneAccountType = phoneAccountType;
        this.displayName = displayName;
        this.id = id;
        this.color = color;
        this.isDefault = isDefault;
        this.isEmbedded = isEmbedded;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public boolean hasChecked() {
        return false;
    }

    @Override
    public boolean getChecked() {
        return false;
    }

    @Override
    public Object getValue() {
        return getDebugInfo();
    }
    /**
     * A missing handle or subscription leaves its parts as the literal text "null" rather than
     * failing. For example, id 2 with neither found gives "MyId: 2; PhoneAccountHandle: null;
     * SubscriptionIcc: null; SubscriptionId: null; SlotIdx: null".
     */
    public String getDebugInfo() {
        PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandle(id);
        SubscriptionInfo subscriptionInfo = getSubscriptionInfoById(id);
        String handleId = "null";
        String subId = "null";
        String subIdx = "null";
        String iccId = "null";
        if (phoneAccountHandle != null) {
            handleId = phoneAccountHandle.getId();
        }
        // Subscription id and slot index are formatted as decimal text so that all fields go
        // through the same %s slots as the "null" defaults.
        if (subscriptionInfo != null) {
            subId = String.format("%d", subscriptionInfo.getSubscriptionId());
            subIdx = String.format("%d", subscriptionInfo.getSimSlotIndex());
            iccId = subscriptionInfo.getIccId();
        }
        return String.format (
                "MyId: %d; PhoneAccountHandle: %s; SubscriptionIcc: %s; SubscriptionId: %s; SlotIdx: %s",
                id,
                handleId,
                iccId,
                subId,
                subIdx
        );
    }
}
