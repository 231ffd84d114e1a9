/*
 * Robolectric tests of the message list. With two messages stored in CallDatabase, the screen must
 * list them newest first, give the type-1 message the red background, show the stored balance and
 * hide the placeholder. With no messages, it shows the placeholder and sets no adapter.
 * Backgrounds are compared through ConstantState, because each getDrawable call returns a new
 * Drawable while loads of the same resource share one state.
 */
package com.dalsano.mobile.dialer.activities.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.data.CallDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    @Test
    public void listsTheStoredMessagesWithTypeOneInRed() throws Exception {
        CallDatabase db = new CallDatabase(RuntimeEnvironment.getApplication());
        // The two rows differ in their millisecond timestamps, 86400000 ms or one day apart, and
        // in their type, 0 against 1; title and body are what the rows display.
        db.insertMessage("1700000000000", 0, "Welcome", "Thanks for joining", 1, "");
        db.insertMessage("1700086400000", 1, "Low balance", "Please recharge", 1, "");
        // Closed before the screen opens, so the activity reads the rows from its own connection.
        db.close();
        new AppPreferences(RuntimeEnvironment.getApplication()).setBalance("12.5");

        MessageNotification screen = Robolectric.buildActivity(MessageNotification.class).setup().get();
        // The screen sets its adapter only after loading; up to 100 rounds of a 20 ms sleep plus a
        // main-looper idle allow about two seconds.
        for (int i = 0; i < 100 && screen.adapter == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = screen.findViewById(R.id.recycler_view_message);
        // Under Robolectric a RecyclerView lays out no children until it is measured and laid out;
        // an exact 720x1280 gives room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);

        assertEquals("12.5", ((TextView) screen.findViewById(R.id.text_balance)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.image_notification).getVisibility());
        assertEquals(2, list.getChildCount());
        // Child 0 carries the later timestamp, so the list is sorted with the newest message
        // first.
        View newest = list.getChildAt(0);
        View oldest = list.getChildAt(1);
        assertEquals("Low balance", text(newest, R.id.txtMessageTop));
        assertEquals("Please recharge", text(newest, R.id.txtMessageBottom));
        assertEquals("Welcome", text(oldest, R.id.txtMessageTop));
        // assertSame on the ConstantState proves the row uses that exact drawable resource: red
        // for type 1, normal for type 0.
        assertSame(drawable(screen, R.drawable.message_red), background(newest));
        assertSame(drawable(screen, R.drawable.message_normal), background(oldest));
    }

    @Test
    public void showsThePlaceholderWhenNoMessageIsStored() {
        MessageNotification screen = Robolectric.buildActivity(MessageNotification.class).setup().get();
        // Idling the main looper runs the work already posted by setup before the placeholder is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_notification).getVisibility());
        assertNull(((RecyclerView) screen.findViewById(R.id.recycler_view_message)).getAdapter());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Drawable.ConstantState drawable(Activity screen, int id) {
        return screen.getDrawable(id).getConstantState();
    }

    private static Drawable.ConstantState background(View row) {
        return row.findViewById(R.id.RelLayColorForMessage).getBackground().getConstantState();
    }
}
