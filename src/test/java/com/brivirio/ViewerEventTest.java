package com.brivirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brivirio.activity.PaymentActivity;
import com.brivirio.activity.TelFragmentActivity;
import com.brivirio.signle.delicious.R;
import com.fentevia.util.UPreferences;

import org.junit.Test;

/** Every event type the viewer handles, read in the sample book's chapters 2 to 13. */
public class ViewerEventTest extends ReaderBase {

    /** Choices 1-3 and replies 4, read from chapter 2 on: a choice shows its replies, or with none the next page;
     * type 2 asks again until the right choice, type 3 until the right one is picked twice; replies end the event. */
    @Test
    public void choicesAndReplies() throws Exception {
        menu();
        Activity v = open("2");
        tapTo(v, "집에 있을래");
        click(v, "집에 있을래");
        assertNotNull(find(v, "그럼 다음엔 뭐 하지?"));
        tapTo(v, "맛있는 거 먹자");
        click(v, "맛있는 거 먹자");
        assertNotNull(find(v, "내가 살게!"));
        tapTo(v, "고양이");
        click(v, "고양이");
        assertNotNull(find(v, "땡! 다시 골라 봐."));
        tapTo(v, "케이크");
        click(v, "유리");
        assertNotNull(find(v, "정답! 역시 미나야."));
        tapTo(v, "좋아해");
        click(v, "좋아해");
        assertNotNull(find(v, "한 번 더 말해 줘."));
        tapTo(v, "좋아해");
        click(v, "좋아해");
        tapTo(v, "헤헤, 이제 됐어.");
        tapTo(v, "오늘 날씨 좋다.");
        tapTo(v, "...들었어? 못 들은 걸로 해.");
    }

    /** SMS send (5): a sent message brings her replies, then her answer arrives in the SMS screen (200); SMS receive
     * (6) shows her message there, and a reply brings her answers. */
    @Test
    public void smsSendAndReceive() throws Exception {
        menu();
        Activity v = open("6");
        tapTo(v, "린에게 문자를 보내시겠습니까?");
        click(v, "보내기");
        assertEquals(Activity.RESULT_OK, shadowOf(sms(v, "곧 갈게")).getResultCode());
        tapTo(v, "린에게서 문자가 왔습니다.");
        click(v, "확인");
        String thread = AppHost.texts(sms(v, null).getWindow().getDecorView());
        assertTrue(thread, thread.contains("곧 갈게") && thread.contains("나도 보고 싶었어. 지금 갈게!"));
        assertNotNull(find(v, "답장을 보고 웃음이 나왔다."));
        tapTo(v, "린에게서 문자가 왔습니다.");
        click(v, "확인");
        thread = AppHost.texts(sms(v, "응").getWindow().getDecorView());
        assertTrue(thread, thread.contains("유리야, 집에 잘 들어갔어?"));
        assertNotNull(find(v, "답장 고마워."));
    }

    /** Calls: the right choice of type 7 rings, plays and closes the call screen, then its reply shows; the incoming
     * call (8) rejected shows the second choice's replies. */
    @Test
    public void callOnChoiceAndIncomingCall() throws Exception {
        menu();
        Activity v = open("8");
        tapTo(v, "전화한다");
        click(v, "전화한다");
        assertEquals(Activity.RESULT_OK, shadowOf(call(v, 0)).getResultCode());
        assertNotNull(find(v, "전화해 줘서 고마워, 미나야."));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(call(v, R.id.lay_accept_reject)).getResultCode());
        assertNotNull(find(v, "...왜 안 받아?"));
    }

    /** Branches: the chosen heart of type 10 picks the next chapter (10 -> 12); type 11 with index 1 also keeps the
     * chosen voice (13 -> 15, which an unpaid reader must buy). */
    @Test
    public void branchesPickTheNextChapter() throws Exception {
        menu();
        Activity v = open("10");
        tapTo(v, "린의 집");
        click(v, "린의 집");
        tapTo(v, "12화 린의 방");
        Activity w = open("13");
        tapTo(w, "그건 좀...");
        click(w, "그건 좀...");
        tapUntil(w, () -> started(w, PaymentActivity.class));
        assertEquals("15", pref("pref_book_chapter"));
        assertEquals(1, UPreferences.getInt(logo, "pref_quarter_cter"));
    }

    /** Follows the call screen the viewer opens (tapping on to it), clicks button (0: none) and hands its result back. */
    private static Activity call(Activity v, int button) throws Exception {
        tapUntil(v, () -> started(v, TelFragmentActivity.class));
        Activity tel = AppHost.follow(v);
        AppHost.run(300);
        if (button != 0) {
            tel.findViewById(button).performClick();
        }
        assertTrue(AppHost.runUntil(tel::isFinishing, 12000));
        AppHost.giveResult(v, tel);
        AppHost.run(300);
        return tel;
    }
}
