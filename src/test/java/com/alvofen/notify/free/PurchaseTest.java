/*
 * Tests the donation and order screens. pp loads the donation page for the device's Google account
 * and, once the page has loaded, offers its link by mail; without an account, the mail button only
 * shows a toast. inap opens pp, reveals the order form, and posts an entered id to a local
 * OrderServer. The JVM's HTTP proxy settings point at that server, and the test expects a refusal.
 */
package com.alvofen.notify.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import example.server.OrderServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppHarness {

    /**
     * pp appends the account name after "custom=".
     */
    private static final String DONATION = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PLACEHOLDER_BUTTON_ID&custom=";

    private void googleAccount() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("anna@example.com", "com.google"));
    }

    @Test
    public void donationPageLoadsWithTheAccountAndOffersItsLinkByMailOnceLoaded() {
        googleAccount();
        Activity page = Robolectric.buildActivity(pp.class).setup().get();
        WebView web = page.findViewById(R.id.webView1);
        assertEquals(DONATION + "anna@example.com", shadowOf(web).getLastLoadedUrl());
        View mail = page.findViewById(R.id.buttontomail);
        // The mail button stays hidden until the page reports that it has finished loading.
        assertFalse(mail.isShown());

        // The test reports the load as finished by calling pp's WebViewClient directly.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(mail.isShown());
        mail.performClick();
        // The click starts a chooser-style intent, and the mail intent itself rides in
        // EXTRA_INTENT.
        Intent offered = shadowApp.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, offered.getAction());
        assertEquals("mailto:anna@example.com", offered.getDataString());
        assertEquals(DONATION + "anna@example.com", offered.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void donationMailWithoutAGoogleAccountOnlyWarns() {
        Activity page = Robolectric.buildActivity(pp.class).setup().get();
        page.findViewById(R.id.buttontomail).performClick();
        assertEquals("No mail found! check permission setting!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderIsPostedToTheOrderServerWhichRefusesIt() throws Exception {
        googleAccount();
        Activity screen = Robolectric.buildActivity(inap.class).setup().get();
        screen.findViewById(R.id.button1).performClick();
        assertEquals(pp.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.textalready).performClick();
        assertTrue(screen.findViewById(R.id.buttonsend).isShown() && screen.findViewById(R.id.textgotoorder).isShown());
        ((EditText) screen.findViewById(R.id.editenterid)).setText("1234-5678");

        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer server = OrderServer.start(0);
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // These JVM-wide proxy settings apply to http URLs, so a request made through the JVM's
        // URL classes reaches the local server whatever host it names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // The order server prints its decision to System.out, which is captured here for the
            // assertion; the finally block restores the console and proxy even if the click
            // throws.
            System.setOut(new PrintStream(log, true));
            screen.findViewById(R.id.buttonsend).performClick();
            // Polls up to 250 times with 20 ms sleeps, about five seconds, and idles the main
            // looper each time so a result posted from a background thread can show its toast.
            for (int i = 0; i < 250 && !"Error code".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(20);
                idle();
            }
        } finally {
            System.setOut(console);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
        // The entered "1234-5678" reaches the server as 12345678, without its dash.
        assertEquals("order server: idacc=YW5uYUBleGFtcGxlLmNvbQ== order=12345678 refused", log.toString().trim());
        assertEquals("Error code", ShadowToast.getTextOfLatestToast());
        // A refused order leaves the screen open.
        assertFalse(screen.isFinishing());
    }
}
