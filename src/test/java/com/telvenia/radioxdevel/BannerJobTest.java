package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.telvenia.radioin102.R;
import com.telvenia.radioxdevel.model.AppConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The banner and its delay rule: sponsor banners turn over, each staying its own delay or else the
 * config's bannerDelay after the options apply, and open their links; without stations the ad is tried.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerJobTest {
    @Test
    public void sponsorBannersTurnOverWithTheirDelaysAndOpenTheirLinks() {
        MainActivity main = AppTestSupport.launch();
        // The stand-in config has bannerDelay 8 and options (mode 3) with bannerDelay 6; of the
        // sponsors (files/feeds/stations.json) two stays its own 5 s, one and three have 0.
        assertEquals(6, (int) RadioTelveniaApplication.getRadioResult().getBannerDelay());
        for (int i = 1; i <= 3; i++) {
            // Cached images show at once, so a change on screen marks the turnover's own time.
            Picasso.with(main).load(main.getString(R.string.api_base_url) + "files/img/banner" + i + ".png").fetch();
        }
        ImageView banner = main.findViewById(R.id.banner_imageview);
        List<String> links = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // A one-element array lets the lambda keep the last drawable seen.
        Drawable[] last = {banner.getDrawable()};
        AppTestSupport.idleUntil(() -> {
            // A different drawable instance marks a new banner on screen.
            if (banner.getDrawable() != last[0]) {
                last[0] = banner.getDrawable();
                times.add(System.currentTimeMillis());
                // Each sponsor link is reduced to its bare name, such as "two".
                links.add(clickedLink(main, banner).replaceAll("https://sponsor-|\\.example\\.com", ""));
            }
            // The first change seen may have waited in the queue, so sponsor two must come later.
            return links.lastIndexOf("two") >= 1 && links.size() >= links.lastIndexOf("two") + 3;
        }, 40000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(MainActivity.bannerHeight, banner.getLayoutParams().height);
        int two = links.lastIndexOf("two");
        assertTrue("turnover seen: " + links, two >= 1 && links.size() >= two + 3);
        assertEquals(List.of("two", "three", "one"), links.subList(two, two + 3));
        // Sponsor two must last 4.5–5.5 s (its own 5 s). Sponsor three, with 0, must fall back to
        // the configured 6 s, accepted as 5.5–6.7 s.
        long afterTwo = times.get(two + 1) - times.get(two);
        long afterThree = times.get(two + 2) - times.get(two + 1);
        assertTrue("sponsor two stays its own 5 s: " + afterTwo, afterTwo > 4500 && afterTwo < 5500);
        assertTrue("sponsor three stays the configured 6 s: " + afterThree, afterThree > 5500 && afterThree < 6700);
    }

    @Test
    public void withoutStationsTheAdBannerIsTriedAndTheLogoKeepsItsSize() throws Exception {
        // The station list goes missing: the config's stream URL is cleared after the splash has
        // loaded it and before the main screen, whose onCreate runs the banner code, is built.
        Field streamUrl = AppConfig.class.getDeclaredField("streamUrl");
        streamUrl.setAccessible(true);
        MainActivity main = AppTestSupport.launch(() -> {
            try {
                // An empty stream URL leaves the app with no stations.
                streamUrl.set(RadioTelveniaApplication.getRadioResult(), "");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // adLoaded stays null until the ad attempt ends one way or the other.
        AppTestSupport.idleUntil(() -> main.adLoaded != null, 5000);

        assertEquals("the stand-in ad fails to load", Boolean.FALSE, main.adLoaded);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.banner_imageview).getVisibility());
        // The logo must be taller than the cover size less the banner height, which shows no
        // banner space was taken from it.
        assertTrue("no banner space is taken from the logo", main.findViewById(R.id.logo_radio).getLayoutParams().height
                > (int) main.getResources().getDimension(R.dimen.play_cover_dimen) - MainActivity.bannerHeight);
    }

    private static String clickedLink(MainActivity main, View banner) {
        banner.performClick();
        // getNextStartedActivity consumes the intent, so each click is checked against its own
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
