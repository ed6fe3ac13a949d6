/*
 * Sets up Robolectric's telephony and telecom services so that the app sees a given number of
 * SIMs. For each slot, install registers an active subscription and an enabled phone account that
 * share the same id. handle rebuilds a slot's account handle so tests can remap or remove it
 * later. buyLicence stores the licence SKU directly, as the billing client here never reports a
 * purchase.
 */
package com.mivezo.multisimselector;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Gives the Robolectric host SIM cards: subscriptions, phone accounts and the phone permissions. */
final class TestSims {
    private TestSims() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantPhonePermissions() {
        // These are the phone, call and call log permissions the app's SIM and call log code
        // needs.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_NUMBERS);
    }

    /** Subscription id of slot i is 10 + i; its phone account has that id as its handle id. */
    static void install(int count) {
        grantPhonePermissions();
        TelephonyManager telephonyManager = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Sets both the phone count and the active modem count, so either one reports the given
        // number of SIMs.
        shadowOf(telephonyManager).setPhoneCount(count);
        shadowOf(telephonyManager).setActiveModemCount(count);
        ArrayList<SubscriptionInfo> subscriptions = new ArrayList<>();
        TelecomManager telecomManager = (TelecomManager) app().getSystemService(Context.TELECOM_SERVICE);
        for (int i = 0; i < count; i++) {
            // Slot i gets subscription 10 + i and the name "Carrier i+1"; its tint is 0xff404040
            // for slot 0 and 0xff808080 for slot 1.
            subscriptions.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                    .setId(10 + i).setSimSlotIndex(i).setDisplayName("Carrier " + (i + 1))
                    .setIconTint(0xff000000 | (0x404040 * (i + 1))).buildSubscriptionInfo());
            PhoneAccountHandle handle = handle(i);
            telecomManager.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + (i + 1))
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            // The account is enabled as well as registered.
            shadowOf(telecomManager).enablePhoneAccount(handle, true);
        }
        // The list is set once, after the loop, so it holds all slots together.
        shadowOf((SubscriptionManager) app().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfoList(subscriptions);
    }

    static PhoneAccountHandle handle(int slot) {
        // Builds a new handle each time. PhoneAccountHandle compares equal by component and id, so
        // handle(1) here matches the account registered for slot 1.
        return new PhoneAccountHandle(new ComponentName("com.android.phone",
                "com.android.services.telephony.TelephonyConnectionService"), String.valueOf(10 + slot));
    }

    /** The licence as a purchase made by test code: the only way the app gets paid here. */
    static void buyLicence() {
        // Storing the full-licence SKU makes the licence checks pass, because the billing client
        // never returns a purchase.
        ArrayList<String> skus = new ArrayList<>();
        skus.add("com.mivezo.multisimselector.full_license");
        MultiSimSelector.setSkuObjects(skus);
    }
}
