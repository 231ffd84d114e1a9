package com.dalsano.mobile.dialer.zzprobe;

import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Window;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.stripe.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PaymentOptions.class).putExtra("PageName", "x");
        PaymentOptions o = Robolectric.buildActivity(PaymentOptions.class, i).setup().get();
        LayoutInflater inf = LayoutInflater.from(o);
        System.out.println("A inflate close");
        inf.inflate(R.layout.common_dialog_with_close, null);
        System.out.println("B empty dialog");
        Dialog d = new Dialog(o);
        d.show();
        System.out.println("C notitle dialog");
        d = new Dialog(o);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.common_dialog_with_close);
        d.show();
        System.out.println("D form");
        inf.inflate(R.layout.fragment_payment_form, null);
        System.out.println("E spinner item");
        inf.inflate(android.R.layout.simple_spinner_item, null);
        System.out.println("F payment layout in activity");
        o.setContentView(R.layout.payment_activity);
        System.out.println("G vector");
        inf.inflate(R.layout.activity_card_recharge, null);
        System.out.println("H done");
    }
}
