package com.e1c.piodevice;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.e1c.Host;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PKeyboardTest {
  @Rule public Host host = new Host();

  @Test
  public void gsKeyGivesTheGroupSeparatorAndIgnoreStateZeroesTheState() {
    PKeyboard keyboard = new PKeyboard(host.activity, 22);
    assertTrue(keyboard.open("timeout=20;gs1symbolkey=8a;ignore_state=1;"));
    host.type(0, KeyEvent.KEYCODE_F8, KeyEvent.KEYCODE_1);
    host.awaitPrinted("PKeyboardDataSend(22, \"138:0:HQ==;138:0:;8:0:MQ==;8:0:;\")");
    keyboard.close();
  }
}
