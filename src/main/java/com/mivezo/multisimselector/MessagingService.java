/*
 * Builds notification actions labelled "SIM n". Each action's pending intent starts this service
 * with action ACTION_REPLY and the SIM id in EXTRA_SIM_SELECTED. onHandleIntent reads that id,
 * defaulting to -1, and the action into local variables.
 */
package com.mivezo.multisimselector;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

public class MessagingService extends IntentService {
    public static final String REMOTE_INPUT_RESULT_KEY = "reply_input";
    public static final String ACTION_REPLY = "multisimselector_reply_sim_id";
    public static final String EXTRA_SIM_SELECTED = "multisimselector_sim_id";



    // The system starts a service through its no-argument constructor.
    public MessagingService() {
        super(MessagingService.class.getName());
    }

    public MessagingService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int simid = intent.getIntExtra(EXTRA_SIM_SELECTED, -1);
        String action = intent.getAction();
    }

    /**
     * Builds a RemoteInput keyed by REMOTE_INPUT_RESULT_KEY, with no label or choices set.
     */
    static RemoteInput createReplyRemoteInput(Context context){
        // Key for the string that's delivered in the action's intent.
        return new RemoteInput.Builder(REMOTE_INPUT_RESULT_KEY).build();
    }

    static Intent createReplyIntent(Context context, int simid) {
        Intent intent = new Intent(context, MessagingService.class);
        intent.setAction(ACTION_REPLY);
        intent.putExtra(EXTRA_SIM_SELECTED, simid);
        return intent;
    }

    public static NotificationCompat.Action createReplyAction(Context context, int simid, int requestCode) {
        Intent intent = createReplyIntent(context, simid);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent for the same requestCode and an
        // equal intent has its extras replaced. A distinct requestCode per action keeps the SIM
        // ids of different actions apart.
        PendingIntent replyIntent = PendingIntent.getService(context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Marked as a reply action that opens no user interface, so tapping it only starts the
        // service.
        return new NotificationCompat.Action.Builder(R.drawable.ic_sim,
                String.format("SIM %d", simid), replyIntent)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .build();
    }
}
