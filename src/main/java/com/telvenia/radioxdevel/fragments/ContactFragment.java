/*
 * Builds a contact screen from the AppConfig returned by
 * RadioTelveniaApplication.getRadioResult(). It has mail, website and whatsapp rows plus five
 * social buttons. Each one is shown only when its value is non-null, not the text "null" and not
 * empty, and is hidden otherwise. onAttach must run first so listener holds the MainScreenHost,
 * since most click handlers pass links to it through setScreenTitle or switchFragment. Values are
 * copied into fields in onCreateView and read later by the click listeners; social buttons try the
 * native app through an explicit intent and fall back to the host when the app is missing or the
 * launch fails.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainScreenHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Channel;
import com.telvenia.radioxdevel.model.ContactInfo;
import com.telvenia.radioxdevel.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class ContactFragment extends Fragment {

    public static final String TAG = ContactFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window; only the mail
     * row's click handler checks it for null before use.
     */
    private MainScreenHost listener;

    View rootView;

    /**
     * Filled on each onCreateView from ContactInfo (website, email, whatsapp) and Channel (the
     * social links); the click listeners read these fields at tap time, so reassigning them later
     * changes what a tap opens.
     */
    String websiteUrl, emailAddress, whatsappNumber, facebookUrl, twitterUrl, youtubeUrl, instagramUrl, tiktokUrl;

    /**
     * Sets no arguments, so onCreate finds getArguments() null and skips its reads.
     */
    public static ContactFragment newInstance() {
        ContactFragment fragment = new ContactFragment();
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with onAttach; the mail handler's null check covers taps that arrive after this
        // point.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so each return to this screen counts again.
        RadioTelveniaApplication.logEvent("CONTACTS_display");
    }

    public void openFacebook() {
        final Channel channel = RadioTelveniaApplication.getRadioResult().getChannel();
        try {
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            String facebookPageId = channel.getFacebookPageId();
            if (ai.enabled && !facebookPageId.equals("")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + facebookPageId));
                startActivity(intent);
            } else {
                listener.setScreenTitle(channel.getFacebookUrl());
            }
        } catch (Exception e) {
            listener.setScreenTitle(channel.getFacebookUrl());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement MainScreenHost; any other context fails at attach
        // time with a RuntimeException.
        if (context instanceof MainScreenHost) {
            listener = (MainScreenHost) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(com.telvenia.radioin102.R.layout.fragment_contact, container, false);

        // Read afresh at every view creation, so the screen reflects the configuration current at
        // that moment; radio, channel and contactInfo are dereferenced without null checks.
        final AppConfig radio = RadioTelveniaApplication.getRadioResult();
        final Channel channel = radio.getChannel();
        final ContactInfo contactInfo = radio.contactInfo;

        websiteUrl = contactInfo.websiteUrl;
        emailAddress = contactInfo.email;
        whatsappNumber = contactInfo.whatsappNumber;
        tiktokUrl = channel.getTiktokUrl();
        facebookUrl = channel.getFacebookUrl();
        twitterUrl = channel.getTwitterUrl();
        youtubeUrl = channel.getYoutubeUrl();
        instagramUrl = channel.getInstagramUrl();

        LinearLayout mailLayout = rootView.findViewById(com.telvenia.radioin102.R.id.contact_mail_layout);
        LinearLayout siteLayout = rootView.findViewById(com.telvenia.radioin102.R.id.contact_site_layout);
        LinearLayout whatsappLayout = rootView.findViewById(com.telvenia.radioin102.R.id.contact_whatsapp_layout);
        LinearLayout socialsLayout  = rootView.findViewById(com.telvenia.radioin102.R.id.contact_socials_layout);

        AppCompatImageView logoImage = rootView.findViewById(com.telvenia.radioin102.R.id.contact_radio_logo_image_view);
        ImageView mailImage = rootView.findViewById(com.telvenia.radioin102.R.id.contact_mail_image_view);
        TextView mailText = rootView.findViewById(com.telvenia.radioin102.R.id.contact_mail_text_view);
        ImageView siteImage = rootView.findViewById(com.telvenia.radioin102.R.id.contact_site_image_view);
        TextView siteText = rootView.findViewById(com.telvenia.radioin102.R.id.contact_site_text_view);
        ImageView whatsappImage = rootView.findViewById(com.telvenia.radioin102.R.id.contact_whatsapp_image_view);
        TextView whatsappText = rootView.findViewById(com.telvenia.radioin102.R.id.contact_whatsapp_text_view);
        AppCompatImageButton facebookButton = rootView.findViewById(com.telvenia.radioin102.R.id.contact_facebook_image_button);
        AppCompatImageButton tiktokButton = rootView.findViewById(com.telvenia.radioin102.R.id.contact_tiktok_image_button);
        AppCompatImageButton twitterButton = rootView.findViewById(com.telvenia.radioin102.R.id.contact_twitter_image_button);
        AppCompatImageButton youtubeButton = rootView.findViewById(com.telvenia.radioin102.R.id.contact_youtube_image_button);
        AppCompatImageButton instagramButton = rootView.findViewById(com.telvenia.radioin102.R.id.contact_instagram_image_button);

        // Prefers the dedicated contact logo and falls back to the general logo bitmap when it is
        // null.
        Bitmap logoBitmap = radio.getContactLogo();
        if (logoBitmap != null) {
            logoImage.setImageBitmap(logoBitmap);
        } else {
            logoBitmap = radio.getLogoBitmap();
            logoImage.setImageBitmap(logoBitmap);
        }

        // The divider lines under the three rows take the secondary text color held statically by
        // MainActivity.
        rootView.findViewById(com.telvenia.radioin102.R.id.contact_mail_line).setBackgroundColor(MainActivity.secondaryTextColor);
        rootView.findViewById(com.telvenia.radioin102.R.id.contact_site_line).setBackgroundColor(MainActivity.secondaryTextColor);
        rootView.findViewById(com.telvenia.radioin102.R.id.contact_whatsapp_line).setBackgroundColor(MainActivity.secondaryTextColor);

        // The same three-part test (non-null, not the literal string "null", not empty) gates
        // every row and button below; a value that fails it hides its view with GONE, so it takes
        // no space.
        if (emailAddress != null && !emailAddress.equals("null") && !emailAddress.equals("")) {
            mailText.setText(emailAddress);
            mailText.setTextColor(MainActivity.secondaryTextColor);
            mailImage.setColorFilter(MainActivity.accentBaseColor, PorterDuff.Mode.SRC_IN);

            // The tap does not use the address shown: it opens channel.contactUrl in a
            // WebViewFragment through the host's switchFragment, passing true.
            mailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_send_email");
                    final String contactUrl = channel.contactUrl;
                    // The unbraced if makes the listener check run only when contactUrl is
                    // non-null and not "null"; an empty contactUrl still gets through.
                    if (contactUrl != null && !contactUrl.equals("null"))
                    if (listener != null) {
                        listener.switchFragment(WebViewFragment.newInstance(contactUrl), true);
                    }
                }
            });

        } else {
            mailLayout.setVisibility(View.GONE);
        }
        if (websiteUrl != null && !websiteUrl.equals("null") && !websiteUrl.equals("")) {
            String websiteUrlClean = websiteUrl.replaceFirst("^(http[s]?://|http[s]?://)","");
            String websiteUrlString = websiteUrlClean.replace("/","");
            siteText.setText(websiteUrlString);
            siteText.setTextColor(MainActivity.secondaryTextColor);
            siteImage.setColorFilter(MainActivity.accentBaseColor, PorterDuff.Mode.SRC_IN);

            // Both the logo and the site row send the full URL to the host, so the logo is
            // tappable only when a website exists.
            logoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_website");
                    if (websiteUrl != null && !websiteUrl.equals("null")) {
                        listener.setScreenTitle(websiteUrl);
                    }
                }
            });
            siteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_website");
                    if (websiteUrl != null && !websiteUrl.equals("null") ) {
                        listener.setScreenTitle(websiteUrl);
                    }
                }
            });
        } else {
            siteLayout.setVisibility(View.GONE);
        }
        // Unlike the mail and site rows, the number text is not set here, only recolored, so the
        // text view keeps its layout text.
        if (whatsappNumber != null && !whatsappNumber.equals("null") && !whatsappNumber.equals("")) {
            whatsappText.setTextColor(MainActivity.secondaryTextColor);
            whatsappImage.setColorFilter(MainActivity.accentBaseColor, PorterDuff.Mode.SRC_IN);

            whatsappLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isAppInstalled decides between opening a chat link and sending the user to
                    // the store listing.
                    if (UiUtils.isAppInstalled(getContext(),"com.whatsapp")) {
                        String number = whatsappNumber;
                        if (number != null && !number.equals("null")) {
                            RadioTelveniaApplication.logEvent("CONTACTS_whatsapp");
                            // The number is appended after a "+": "34600111222" yields
                            // phone=+34600111222.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + number));
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(getContext(), com.telvenia.radioin102.R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
                        Uri uri = Uri.parse("market://details?id=com.whatsapp");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            });
        } else {
            whatsappLayout.setVisibility(View.GONE);
        }
        // When MainActivity.backgroundColor is non-zero, all five icons are reset to their
        // drawables and tinted with it using SRC_IN, which keeps each icon's shape but replaces
        // its color; at zero the layout's icons are left as they are.
        if (MainActivity.backgroundColor != 0) {
            facebookButton.setImageResource(com.telvenia.radioin102.R.drawable.ic_contact_facebook);
            facebookButton.setColorFilter(MainActivity.backgroundColor, PorterDuff.Mode.SRC_IN);
            tiktokButton.setImageResource(com.telvenia.radioin102.R.drawable.ic_contact_tiktok);
            tiktokButton.setColorFilter(MainActivity.backgroundColor, PorterDuff.Mode.SRC_IN);
            twitterButton.setImageResource(com.telvenia.radioin102.R.drawable.ic_contact_twitter);
            twitterButton.setColorFilter(MainActivity.backgroundColor, PorterDuff.Mode.SRC_IN);
            youtubeButton.setImageResource(com.telvenia.radioin102.R.drawable.ic_contact_youtube);
            youtubeButton.setColorFilter(MainActivity.backgroundColor, PorterDuff.Mode.SRC_IN);
            instagramButton.setImageResource(com.telvenia.radioin102.R.drawable.ic_contact_instagram);
            instagramButton.setColorFilter(MainActivity.backgroundColor, PorterDuff.Mode.SRC_IN);
        }
        if (tiktokUrl != null && !tiktokUrl.equals("null") && !tiktokUrl.equals("")) {
            tiktokButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_tiktok");
                    // setPackage limits the intent to that one app, so if it cannot handle the
                    // URL, startActivity throws ActivityNotFoundException and the URL goes to the
                    // host instead.
                    if (UiUtils.isAppInstalled(getContext(),"com.zhiliaoapp.musically")) {
                        Uri uri = Uri.parse(tiktokUrl);
                        Intent  tiktokAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                        tiktokAppIntent.setPackage("com.zhiliaoapp.musically");

                        try {
                            startActivity(tiktokAppIntent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            listener.setScreenTitle(tiktokUrl);
                        }
                    } else {
                        listener.setScreenTitle(tiktokUrl);
                    }
                }
            });
        } else {
            tiktokButton.setVisibility(View.GONE);
        }
        if (facebookUrl != null && !facebookUrl.equals("null") && !facebookUrl.equals("")) {
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_facebook");
                    // openFacebook reads the channel again rather than the facebookUrl field: the
                    // visibility test uses the field, while the tap uses the current channel
                    // values.
                    openFacebook();
                }
            });
        } else {
            facebookButton.setVisibility(View.GONE);
        }
        if (twitterUrl != null && !twitterUrl.equals("null") && !twitterUrl.equals("")) {
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_twitter");
                    String twitterLink = twitterUrl;
                    // the part of the link after "twitter.com/"
                    String twitterHandle = StringUtils.substringAfter(twitterLink, "twitter.com/");
                    if (UiUtils.isAppInstalled(getContext(),"com.twitter.android")) {
                        try {
                            // Checks the package again; NameNotFoundException or a failed launch
                            // falls back to passing the URL to the host.
                            getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitterHandle));
                            // FLAG_ACTIVITY_NEW_TASK starts the target app in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
                            Log.e(TAG, e.toString());
                            listener.setScreenTitle(twitterLink);
                        }
                    } else {
                        listener.setScreenTitle(twitterLink);
                    }
                }
            });
        } else {
            twitterButton.setVisibility(View.GONE);
        }
        if (youtubeUrl != null && !youtubeUrl.equals("null") && !youtubeUrl.equals("")) {
            youtubeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_youtube");
                    // This button has no native-app branch: a tap always passes youtubeUrl to the
                    // host.
                    if (youtubeUrl != null && !youtubeUrl.equals("null")) {
                        listener.setScreenTitle(youtubeUrl);
                    }
                }
            });
        } else {
            youtubeButton.setVisibility(View.GONE);
        }
        if (instagramUrl != null && !instagramUrl.equals("null") && !instagramUrl.equals("")) {
            instagramButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_instagram");
                    // Same pattern as the tiktok button: an explicit package intent, with the host
                    // as fallback when the app is absent or rejects the URL.
                    if (UiUtils.isAppInstalled(getContext(),"com.instagram.android")) {
                        Uri uri = Uri.parse(instagramUrl);
                        Intent  instagramAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                        instagramAppIntent.setPackage("com.instagram.android");
                        try {
                            startActivity(instagramAppIntent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            listener.setScreenTitle(instagramUrl);
                        }
                    } else {
                        listener.setScreenTitle(instagramUrl);
                    }
                }
            });
        } else {
            instagramButton.setVisibility(View.GONE);
        }

        // Repeats the five validity tests. If any passes, the follow label is recolored; otherwise
        // the whole socials row is hidden with INVISIBLE, which unlike GONE keeps its space in the
        // layout.
        if ((facebookUrl != null && !facebookUrl.equals("null") && !facebookUrl.equals(""))||
                (tiktokUrl != null && !tiktokUrl.equals("null") && !tiktokUrl.equals(""))||
                (twitterUrl != null && !twitterUrl.equals("null") && !twitterUrl.equals(""))||
                (youtubeUrl != null && !youtubeUrl.equals("null") && !youtubeUrl.equals(""))||
                (instagramUrl != null && !instagramUrl.equals("null") && !instagramUrl.equals(""))) {
            AppCompatTextView follow_text_view = rootView.findViewById(com.telvenia.radioin102.R.id.contact_follow_text_view);
            follow_text_view.setTextColor(MainActivity.secondaryTextColor);
        } else {
            socialsLayout.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }
}
