/*
 * Tests PBroadcastReceaver. open takes a semicolon-separated string naming the action, a category
 * and the extras to read. From then on, each matching broadcast reaches the host as one XML string
 * until close. Refused opens set both an error code and a message.
 */
package com.e1c.piodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.e1c.Host;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PBroadcastReceaverTest {
  /**
   * Extras are listed by key with a number in parentheses; the number is needed, since a key
   * without it is refused.
   */
  private static final String PARAMS = "action_name=com.example.SCAN;action_category_name=scanner;fields=name(9),count(5)";

  @Rule public Host host = new Host();

  private Intent scan() {
    return new Intent("com.example.SCAN").putExtra("name", "Иван").putExtra("count", "5");
  }

  @Test
  public void eachBroadcastReachesTheHostAsXmlUntilClosed() {
    PBroadcastReceaver receiver = new PBroadcastReceaver(host.activity, 41);
    assertTrue(receiver.open(PARAMS));
    host.activity.sendBroadcast(scan());
    host.awaitPrinted("PBroadcastReceaverSendString(41, ");
    String sent = host.printed();
    assertTrue(sent, sent.contains("<action name=\"com.example.SCAN\"><category name=\"scanner\"/><fields><field "));
    // The name's value is written in Base64; the count's value comes out empty even though the
    // extra is set.
    assertTrue(sent, sent.contains("<field key=\"name\" value=\"0JjQstCw0L0=\"/>"));
    assertTrue(sent, sent.contains("<field key=\"count\" value=\"\"/>"));
    assertTrue(sent, sent.contains("/></fields></action>\")"));
    receiver.close();
    host.activity.sendBroadcast(scan());
    shadowOf(Looper.getMainLooper()).idle();
    // A broadcast after close adds nothing to the printed output.
    assertEquals(sent, host.printed());
  }

  /**
   * Passing params as the assertion message makes a failure name the input that broke it.
   */
  private static void assertRefused(PBroadcastReceaver receiver, String params, long code, String error) {
    assertFalse(params, receiver.open(params));
    assertEquals(params, code, receiver.getLastErrorCode());
    assertEquals(params, error, receiver.getLastError());
  }

  @Test
  public void openRefusesWhatItCannotUse() {
    // Compared verbatim, as the class spells it.
    String notInitialized = "Bad paramters. Not initialized properly.";
    // Object number 0 is refused as not initialized, even with valid parameters.
    assertRefused(new PBroadcastReceaver(host.activity, 0), PARAMS,
        PBroadcastReceaver.ERR_NOT_INITIALIZED, "Object is not initialized");
    PBroadcastReceaver receiver = new PBroadcastReceaver(host.activity, 42);
    // An item without "=" is a format error. A missing action_name, or a field without
    // parentheses, gives "not initialized".
    assertRefused(receiver, "action_name", PBroadcastReceaver.ERR_BAD_FORMAT, "Bad parameters format");
    assertRefused(receiver, "fields=name(9)", PBroadcastReceaver.ERR_NOT_INITIALIZED, notInitialized);
    assertRefused(receiver, "action_name=A;fields=name", PBroadcastReceaver.ERR_NOT_INITIALIZED, notInitialized);
    assertTrue(receiver.open(PARAMS));
    // Opening again while open is refused until close.
    assertRefused(receiver, PARAMS, PBroadcastReceaver.ERR_ALREADY_OPENED, "already opened");
    receiver.close();
  }
}
