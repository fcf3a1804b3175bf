/*
 * Tests PKeyboard. While open, it replaces the window callback and sends key events in batches
 * after the given timeout. Each event is keycode, a state and Base64 text, and events are
 * separated by semicolons. Close gives the callback back to the activity.
 */
package com.e1c.piodevice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
  public void keyEventsGoToTheHostInBatchesUntilClosed() {
    PKeyboard keyboard = new PKeyboard(host.activity, 21);
    assertTrue(keyboard.open("timeout=20;"));
    assertTrue(host.activity.getWindow().getCallback() instanceof PKeyboardKeyLogWindowCallback);
    host.type(KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A);
    // With shift held, down events carry state 3 and up events state 2; with no meta they are 1
    // and 0.
    host.awaitPrinted("PKeyboardDataSend(21, \"8:3:IQ==;8:2:;29:3:QQ==;29:2:;\")");
    keyboard.close();
    assertSame(host.activity, host.activity.getWindow().getCallback());
  }

  @Test
  public void gsKeyGivesTheGroupSeparatorAndIgnoreStateZeroesTheState() {
    PKeyboard keyboard = new PKeyboard(host.activity, 22);
    // gs1symbolkey is hex, so 8a selects keycode 138, which is F8. ignore_state=1 makes every
    // state 0.
    assertTrue(keyboard.open("timeout=20;gs1symbolkey=8a;ignore_state=1;"));
    host.type(0, KeyEvent.KEYCODE_F8, KeyEvent.KEYCODE_1);
    host.awaitPrinted("PKeyboardDataSend(22, \"138:0:HQ==;138:0:;8:0:MQ==;8:0:;\")");
    keyboard.close();
  }

  @Test
  public void openRules() {
    // Object number 0 cannot be opened.
    assertFalse(new PKeyboard(host.activity, 0).open("timeout=20;"));
    PKeyboard keyboard = new PKeyboard(host.activity, 23);
    // A bad item fails the parameters as a whole, so ignore_state=1 is not applied either.
    assertTrue(keyboard.open("ignore_state=1;timeout=20;bad"));
    // A second open is refused while the first is still active.
    assertFalse(keyboard.open("timeout=20;"));
    host.type(0, KeyEvent.KEYCODE_1);
    host.awaitPrinted("PKeyboardDataSend(23, \"8:1:MQ==;8:0:;\")");
    keyboard.close();
  }
}
