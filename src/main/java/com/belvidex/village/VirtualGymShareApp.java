/*
 * Lists five ways to share the app in a RecyclerView and starts the matching action when a row is
 * tapped. onCreateView inflates the layout and binds the views. It then calls createShareOptions,
 * which reads the share link and message from the preferences, builds the option list and attaches
 * the adapter. The inner adapter reads that list and the two strings from the fragment, and picks
 * each row's action by comparing its label with the string resources.
 */
package com.belvidex.village;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;

import java.util.ArrayList;

public class VirtualGymShareApp extends Fragment {

    SharedPreferences prefs;
    View rootView;
    RecyclerView recyclerViewShareOptions;
    MainActivity mainActivity;
    String shareLink;
    String shareLinkMsg;
    /**
     * Rows in display order; the adapter's item count and bindings come from this list.
     */
    ArrayList<ShareOption> shareOptions;

    /**
     * Needs rootView already set, so it runs after inflation in onCreateView.
     */
    public void importarAssets() {

        prefs = getActivity().getSharedPreferences("com.virtualgym", mainActivity.MODE_PRIVATE);
        recyclerViewShareOptions = rootView.findViewById(R.id.recyclerViewShareOptions);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.share_app, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets();
        setHasOptionsMenu(true);

        createShareOptions();
        return rootView;
    }

    private void createShareOptions() {

        // Both default to empty strings when nothing is stored; the actions still run, just with
        // empty text.
        shareLink = prefs.getString("shareLink", "");
        shareLinkMsg = prefs.getString("shareLinkMsg", "");

        shareOptions = new ArrayList<>();
        shareOptions.add(new ShareOption(R.drawable.part_mensagem, getString(R.string.share_sms)));
        shareOptions.add(new ShareOption(R.drawable.part_whatsapp, getString(R.string.share_whatsapp)));
        shareOptions.add(new ShareOption(R.drawable.part_mail, getString(R.string.share_email)));
        shareOptions.add(new ShareOption(R.drawable.part_link, getString(R.string.share_copy)));
        shareOptions.add(new ShareOption(R.drawable.part_mais, getString(R.string.share_more)));

        CustomAdapter adapter = new CustomAdapter();
        recyclerViewShareOptions.setAdapter(adapter);
        recyclerViewShareOptions.setLayoutManager(new LinearLayoutManager(getContext()));
    }


    /**
     * One row: an icon resource and a label. The label also decides which action runs on tap.
     */
    class ShareOption {
        int imageResource;
        String descricao;

        ShareOption(int imageResource, String descricao) {
            this.imageResource = imageResource;
            this.descricao = descricao;
        }

    }

    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_app_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int i) {

            final ShareOption item = shareOptions.get(i);
            holder.imageView.setImageResource(item.imageResource);
            holder.textViewDesc.setText(item.descricao);

            // Only the first row shows its top separator.
            if (i == 0) {
                holder.linearLayoutSeparator.setVisibility(View.VISIBLE);
            } else {
                holder.linearLayoutSeparator.setVisibility(View.GONE);
            }


            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Any exception thrown in the branches below is caught and ignored, leaving
                    // the screen unchanged.
                    try {
                        // Labels are compared in this order, so if two string resources held the
                        // same text, the earlier branch would run.
                        if (item.descricao.equals(getString(R.string.share_more))) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // Generic text share: any app that handles ACTION_SEND with text/plain
                            // can receive the message.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareLinkMsg);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        } else if (item.descricao.equals(getString(R.string.share_sms))) {
                            // Opens an SMS app with no recipient, prefilling the body through the
                            // sms_body extra.
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.putExtra("sms_body", shareLinkMsg);
                            sendIntent.setData(Uri.parse("sms:"));
                            startActivity(sendIntent);
                        } else if (item.descricao.equals(getString(R.string.share_email))) {
                            Intent emailIntent = new Intent(Intent.ACTION_VIEW);

                            // The subject is the share_app string followed directly by "Village",
                            // and the message goes into the mailto URI as written.
                            String uriText =
                                    "mailto:?subject=" + getString(R.string.share_app) +
                                            "Village&body=" + shareLinkMsg;
                            Uri uri = Uri.parse(uriText);
                            emailIntent.setData(uri);
                            startActivity(emailIntent);


                        } else if (item.descricao.equals(getString(R.string.share_copy))) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies the link itself, not the message, then confirms with a
                            // dialog.
                            ClipData clip = ClipData.newPlainText("", shareLink);
                            clipboard.setPrimaryClip(clip);
                            new LayoutUtilities.CustomDialog(getActivity(), getString(R.string.link_copied), getString(R.string.link_copied_msg), getString(R.string.Compreendi_label), null, null, null).
                                    showDialog();
                        } else if (item.descricao.equals(getString(R.string.share_whatsapp))) {
                            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                            whatsappIntent.setType("text/plain");
                            // Limited to the WhatsApp package; if it is not installed, the
                            // ActivityNotFoundException is ignored and nothing happens.
                            whatsappIntent.setPackage("com.whatsapp");
                            whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareLinkMsg);
                            try {
                                startActivity(whatsappIntent);
                            } catch (ActivityNotFoundException ex) {

                            }
                        }
                    } catch (Exception e) {

                    }

                }
            });
        }

        @Override
        public int getItemCount() {

            return shareOptions.size();
        }
    }

    /**
     * Holds the row views; view is the whole row and receives the click listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewDesc;
        ImageView imageView;
        LinearLayout linearLayoutSeparator;
        LinearLayout linearLayoutSeparatorBottom;
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            textViewDesc = (TextView) itemView.findViewById(R.id.textViewDesc);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            linearLayoutSeparator = (LinearLayout) view.findViewById(R.id.linearLayoutSeparator);
            linearLayoutSeparatorBottom = (LinearLayout) view.findViewById(R.id.linearLayoutSeparatorBottom);

        }
    }

}
