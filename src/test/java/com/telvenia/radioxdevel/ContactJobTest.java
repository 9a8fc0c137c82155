/*
 * Launches the main screen, opens the contact screen from the info button, then taps each link
 * view and checks the VIEW intent it starts, through one helper that clicks and takes the next
 * started activity from Robolectric's shadow. The WhatsApp row is tapped twice, before and after a
 * fake package is installed in the shadow package manager, so both of its branches are checked.
 * The mail row is checked apart: it stays in the app and loads the station's contact page in a
 * WebView.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The contact screen's mail, site, WhatsApp and social links start what they should. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobTest {
    @Test
    public void contactLinksOpenSiteWhatsAppSocialsAndMailPage() {
        MainActivity main = AppTestSupport.launch();
        // The expected social and contact URLs are read from the config's current channel, so the
        // test follows whatever config the launch loaded.
        Channel station = RadioTelveniaApplication.getRadioResult().getChannel();
        main.findViewById(R.id.info_imagebutton).performClick();
        // The contact views exist only once that screen is inflated; waiting for one before any
        // click keeps findViewById from returning null below.
        assertTrue("contact screen", AppTestSupport.idleUntil(() -> main.findViewById(R.id.contact_site_layout) != null, 2000));

        assertEquals("https://radiox.example.com", opened(main, R.id.contact_site_layout).getDataString());
        assertEquals("https://radiox.example.com", opened(main, R.id.contact_radio_logo_image_view).getDataString());

        // Without WhatsApp: a message and its store page; with it: a chat with the station's number.
        assertEquals("market://details?id=com.whatsapp", opened(main, R.id.contact_whatsapp_layout).getDataString());
        // The toast is read right after the first WhatsApp tap, while the package is still absent,
        // since only the latest toast is checked.
        assertEquals(main.getString(R.string.contact_whatsapp_not_installed_msg), ShadowToast.getTextOfLatestToast());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // From here the shadow package manager reports WhatsApp as installed, so the second tap
        // takes the chat branch.
        shadowOf(main.getPackageManager()).installPackage(whatsapp);
        assertEquals("https://api.whatsapp.com/send?phone=+390212345678",
                opened(main, R.id.contact_whatsapp_layout).getDataString());

        // Without the social apps each button opens the station's page.
        assertEquals(station.getFacebookUrl(), opened(main, R.id.contact_facebook_image_button).getDataString());
        assertEquals(station.getTiktokUrl(), opened(main, R.id.contact_tiktok_image_button).getDataString());
        assertEquals(station.getTwitterUrl(), opened(main, R.id.contact_twitter_image_button).getDataString());
        assertEquals(station.getYoutubeUrl(), opened(main, R.id.contact_youtube_image_button).getDataString());
        assertEquals(station.getInstagramUrl(), opened(main, R.id.contact_instagram_image_button).getDataString());

        // The mail row opens the station's contact page in the app.
        main.findViewById(R.id.contact_mail_layout).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> main.findViewById(R.id.myWebView) != null, 2000));
        assertEquals(station.contactUrl, shadowOf((WebView) main.findViewById(R.id.myWebView)).getLastLoadedUrl());
    }

    /**
     * Each call consumes the next started intent, so every check sees only the intent of its own
     * click; if the click started nothing, getNextStartedActivity gives null and getAction throws.
     */
    private static Intent opened(MainActivity main, int viewId) {
        main.findViewById(viewId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }
}
