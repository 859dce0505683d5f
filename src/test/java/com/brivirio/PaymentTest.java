package com.brivirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brivirio.activity.LogoActivity;
import com.brivirio.activity.PaymentActivity;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UPreferences;

import org.junit.After;
import org.junit.Test;

/** Payment from the viewer at chapter 15 and from the menu, through the billing stand-in. */
public class PaymentTest extends ReaderBase {

    @After
    public void billingBack() {
        PaidBilling.off();
    }

    /** Unpaid: the viewer at chapter 15 sends the reader to payment, which ends RESULT_CANCELED and closes the
     * viewer; the menu's payment ends the same and the server records nothing. */
    @Test
    public void unpaidPaymentCancelsAndClosesViewer() throws Exception {
        menu();
        Activity v = open("15");
        Activity pay = AppHost.follow(v);
        assertEquals(PaymentActivity.class, pay.getClass());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        AppHost.giveResult(v, pay);
        assertTrue(v.isFinishing());
        logo.onPaymentClicked(null);
        pay = AppHost.follow(logo);
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertFalse(device().paid);
    }

    /** Paid from the viewer: the server records it, the viewer goes on reading chapter 15 into the ending dialog,
     * and after the next handshake the menu hides its payment button. */
    @Test
    public void paidFullVersionLetsViewerGoOn() throws Exception {
        menu();
        PaidBilling.on();
        Activity v = open("15");
        Activity pay = AppHost.follow(v);
        assertTrue(AppHost.runUntil(pay::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(device().paid);
        AppHost.giveResult(v, pay);
        tapTo(v, "그날부터 린은 매일 나를 기다렸다.");
        tapTo(v, "16화 마지막 고백");
        tapTo(v, "이야기가 끝났습니다.");
        click(v, "북마크");
        assertTrue(v.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        UPreferences.setBoolean(logo, "pref_full_version_payment", false);
        LogoActivity next = AppHost.start(LogoActivity.class, new Intent());
        assertTrue(AppHost.runUntil(() -> UPreferences.getBoolean(next, "pref_full_version_payment"), 3000));
        AppHost.run(200);
        assertEquals(View.GONE, next.findViewById(R.id.lay_payment).getVisibility());
    }

    /** A card draw from the menu: the server adds the card and the card list then shows it. */
    @Test
    public void cardDrawShowsInCardList() throws Exception {
        menu();
        PaidBilling.on();
        logo.onGachaClicked(null);
        Activity pay = AppHost.follow(logo);
        assertTrue(AppHost.runUntil(pay::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(Integer.valueOf(1), device().cards.get("1"));
        logo.onMyGachaClicked(null);
        Activity cards = AppHost.follow(logo);
        assertTrue(AppHost.runUntil(() -> find(cards, "봄날의 린") != null, 3000));
        assertNotNull(find(cards, "1장 보유"));
    }
}
