/*
 * Turns advice entries into list rows and connects their taps to system settings screens. Each row
 * shows the advice text. A closable entry gets two listeners. Tapping its text opens a power-saver
 * or special-permission screen, chosen by matching the end of the text against string resources.
 * Tapping its close button records the dismissal through MultiSimSelector, removes the matching
 * entry and refreshes the list. ArrayAdapter keeps the list given to the constructor, so removing
 * entries from values changes what the list shows.
 */
package com.mivezo.multisimselector;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdviceArrayAdapter extends ArrayAdapter<Advice> {
    private final Context context;
    /**
     * This is the same list reference that was given to the base adapter, so the close listener
     * can remove from it directly and then call notifyDataSetChanged.
     */
    private final ArrayList<Advice> values;

    public AdviceArrayAdapter(Context context, ArrayList<Advice> values) {
        super(context, R.layout.list_item_advise, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and its listeners are built fresh for that row.
        View rowView = inflater.inflate(R.layout.list_item_advise, parent, false);
        final TextView textViewAdvice = (TextView) rowView.findViewById(R.id.textview_advice);
        textViewAdvice.setText(values.get(position).value);
        final ImageButton imageViewClose = (ImageButton) rowView.findViewById(R.id.imagebutton_advice_close);
        // A non-closable entry hides its close button and gets no click listeners, so tapping its
        // text does nothing.
        if(!values.get(position).closable) {
            imageViewClose.setVisibility(View.GONE);
        } else {
            // The tag stores the advice text so the close listener can tell which advice it is
            // dismissing without knowing the row position.
            imageViewClose.setTag(textViewAdvice.getText().toString());
            textViewAdvice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView textView = (TextView) view;
                    // The check uses endsWith, so text with anything in front of the resource
                    // string still matches. The power-saver and special-permission checks run one
                    // after the other, not as alternatives.
                    if(textView.getText().toString().endsWith(context.getResources().getString(R.string.advicepowersaver))) {
                        try {
                            Intent intent = MultiSimSelector.getPowerSaverIntent();
                            if(intent != null) {
                                context.startActivity(intent);
                            }
                        }catch (SecurityException ex) {
                            context.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    new Uri.Builder().scheme("package").opaquePart("com.mivezo.multisimselector").build()));
                        }catch (Exception ex) {
                            Log.e("MainActivity", "textViewAdvice.setOnClickListener advicepowersaver", ex);
                            MultiSimSelector.getLogger().info("textViewAdvice.setOnClickListener advicepowersaver " + ex.toString());
                        }
                    }
                    if(textView.getText().toString().endsWith(context.getResources().getString(R.string.advicespecialpermission))) {
                        try {
                            Intent intent = MultiSimSelector.getSpecialPermissionIntent();
                            if (intent != null) {
                                // The intent from MultiSimSelector gets this app's package as both
                                // its data URI and the extra_pkgname extra before it is launched.
                                intent.setData(Uri.parse("package:com.mivezo.multisimselector"));
                                intent.putExtra("extra_pkgname", "com.mivezo.multisimselector");
                                context.startActivity(intent);
                            }
                        }catch (Exception ex) {
                            Log.e("MainActivity", "textViewAdvice.setOnClickListener advicespecialpermission", ex);
                            MultiSimSelector.getLogger().info("textViewAdvice.setOnClickListener advicespecialpermission " + ex.toString());
                        }
                    }
                }
            });
            imageViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageView imageView = (ImageView) view;
                    // The dismissal is saved through the hide setter before the entry is removed.
                    // ArrayList.remove uses Advice.equals, which compares text only. So the first
                    // entry whose text equals the resource string exactly is removed, whatever its
                    // closable flag.
                    if (imageView.getTag().toString().endsWith(context.getResources().getString(R.string.advicepowersaver))) {
                        MultiSimSelector.setPowerSaverIntentHide(true);
                        values.remove(new Advice(context.getResources().getString(R.string.advicepowersaver), true));
                        notifyDataSetChanged();
                    }
                    if (imageView.getTag().toString().endsWith(context.getResources().getString(R.string.advicespecialpermission))) {
                        MultiSimSelector.setSpecialPermissionIntentHide(true);
                        values.remove(new Advice(context.getResources().getString(R.string.advicespecialpermission), true));
                        notifyDataSetChanged();
                    }
                }
            });
        }
        return rowView;
    }
}
