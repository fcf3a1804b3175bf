/*
 * Drives ScanOPOS as the host would. Each test builds a scanner with its own object number and
 * calls its entry points, using another thread where a call blocks. It then checks the calls that
 * reached the host in printed output, or lines logged under ScanOPOSNative. Keyboard devices get
 * keys through the activity's window. Bluetooth devices get Robolectric shadow sockets: the socket
 * made last by Host.socket is the one the scanner's next connection receives.
 */
package com.e1c.ScanOPOSPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import com.e1c.Host;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScanOPOSTest {
  /**
   * Tag of the scanner's log lines; tests count lines such as "BTPerformerResponce 5 res true" and
   * "res false", which follow each connect attempt.
   */
  private static final String LOG_TAG = "ScanOPOSNative";
  private static final String ADDRESS = "00:11:22:33:44:55";
  /**
   * Exact texts GetLastError gives after a failed open and after a failed connection test; they
   * are compared verbatim, so they must match ScanOPOS's messages character for character.
   */
  private static final String OPEN_FAILED = "Не удалось установить соединение. Возможно, настройки заданы неверно";
  private static final String TEST_FAILED = "Ошибка при проверка соединения. Возможно, настройки заданы неверно";

  /**
   * A new rule per test: an activity, the library loaded, and System.out captured until the test
   * ends.
   */
  @Rule public Host host = new Host();

  /**
   * The watcher is started before CloseDevice so that the read blocked on the shadow socket ends
   * as soon as the socket is closed.
   */
  private static void closeBluetooth(ScanOPOS scanner, String devId, BluetoothSocket socket) throws Exception {
    Host.endReadOnClose(socket);
    assertTrue(scanner.CloseDevice(devId));
  }

  @Test
  public void showLoadsTheLibraryOnTheUiThread() throws Exception {
    ScanOPOS scanner = new ScanOPOS(host.activity, 1);
    // show is called from a separate thread so that the library load it causes has to go through
    // the main looper.
    Host.answer(() -> {
      scanner.show();
      return null;
    });
    // Until the main looper runs, the load is only queued, so no "loaded" line may exist yet.
    assertTrue(ShadowLog.getLogsForTag(LOG_TAG).stream().noneMatch(l -> l.msg.equals("com_1c_ScanOPOS loaded")));
    shadowOf(Looper.getMainLooper()).idle();
    Host.awaitLogged(LOG_TAG, "com_1c_ScanOPOS loaded", 1);
    // No call has failed, so GetLastError gives the scanner's default message.
    assertEquals("Неизвестная ошибка приложения", scanner.GetLastError());
  }

  @Test
  public void searchListsFoundAndPairedDevices() throws Exception {
    BluetoothAdapter adapter = Host.enabledAdapter();
    shadowOf(adapter).setBondedDevices(Set.of(Host.device("AA:00:00:00:00:03", "Paired")));
    ScanOPOS scanner = new ScanOPOS(host.activity, 2);
    // SearchDevices only returns once discovery has finished, so it runs on its own thread. The
    // test waits until the adapter is discovering before sending any broadcast.
    FutureTask<Boolean> search = Host.start(scanner::SearchDevices);
    Host.await(adapter::isDiscovering, "discovery");
    host.activity.sendBroadcast(Host.found(Host.device("AA:00:00:00:00:01", "First")));
    host.activity.sendBroadcast(Host.found(Host.device("AA:00:00:00:00:02", "Second")));
    // The finished broadcast is what lets the search return; like the found broadcasts, it is
    // delivered when the main looper idles.
    host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(search.get(10, TimeUnit.SECONDS));
    String list = scanner.GetDevicesList();
    String[] items = {
      "<Item Value=\"AA:00:00:00:00:01\">First\n[AA:00:00:00:00:01]</Item>",
      "<Item Value=\"AA:00:00:00:00:02\">Second\n[AA:00:00:00:00:02]</Item>",
      "<Item Value=\"AA:00:00:00:00:03\">Paired\n[AA:00:00:00:00:03]</Item>"};
    for (String item : items) {
      assertTrue(list, list.contains(item));
    }
    // Matching the joined length proves the list holds just these three items, found and paired
    // alike, in any order and with nothing between them.
    assertEquals(String.join("", items).length(), list.length());
  }

  @Test
  public void searchSwitchesTheAdapterOnWhenItIsOff() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(false);
    ScanOPOS scanner = new ScanOPOS(host.activity, 2);
    FutureTask<Boolean> search = Host.start(scanner::SearchDevices);
    Host.await(adapter::isDiscovering, "discovery");
    // The search switched the adapter on itself, and also started the system's enable request.
    assertTrue(adapter.isEnabled());
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.activity).getNextStartedActivity().getAction());
    host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(search.get(10, TimeUnit.SECONDS));
  }

  @Test
  public void keyboardScannerSendsTheBufferOnEnterUntilClosed() {
    ScanOPOS scanner = new ScanOPOS(host.activity, 3);
    // The address DEV_KEYBOARD opens a keyboard reader, which installs its own window callback.
    // The 1 and 0 are passed back unchanged in each SendBarcodeEx.
    assertTrue(scanner.OpenDevice("kbd", 1, 0, "DEV_KEYBOARD"));
    assertTrue(host.activity.getWindow().getCallback() instanceof KeyLogWindowCallback);
    host.type(0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER);
    // Each Enter sends what was typed since the previous Enter, so "12" and "a" go out separately.
    // Letters come out lower case because no shift meta is set.
    host.awaitPrinted("[host] SendBarcodeEx(3, \"kbd\", 1, 0, \"12\")\n[host] SendBarcodeEx(3, \"kbd\", 1, 0, \"a\")\n");
    assertTrue(scanner.CloseDevice("kbd"));
    // Closing puts the activity itself back as the window callback.
    assertSame(host.activity, host.activity.getWindow().getCallback());
  }

  @Test
  public void keyboardBufferTakesTheGsKeyAndAltCodesAndIsDroppedAfterASecond() throws Exception {
    ScanOPOS scanner = new ScanOPOS(host.activity, 4);
    // With an empty id, reads go out through SendBarcode rather than SendBarcodeEx.
    assertTrue(scanner.OpenDevice("", 1, 0, "DEV_KEYBOARD"));
    host.type(0, KeyEvent.KEYCODE_F8);
    host.activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT));
    host.type(KeyEvent.META_ALT_ON, KeyEvent.KEYCODE_NUMPAD_6, KeyEvent.KEYCODE_NUMPAD_5);
    host.activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT));
    host.type(0, KeyEvent.KEYCODE_ENTER);
    host.awaitPrinted("SendBarcode(4, \"\u001dA\")");
    host.type(0, KeyEvent.KEYCODE_9);
    // Waiting over a second makes the pending "9" stale, so the next Enter sends an empty barcode.
    Thread.sleep(1200);
    shadowOf(Looper.getMainLooper()).idle();
    host.type(0, KeyEvent.KEYCODE_ENTER);
    host.awaitPrinted("SendBarcode(4, \"\")");
    scanner.CloseDevice("");
  }

  @Test
  public void bluetoothScannerSendsEachReadUntilClosed() throws Exception {
    Host.enabledAdapter();
    BluetoothSocket socket = Host.socket();
    ScanOPOS scanner = new ScanOPOS(host.activity, 5);
    assertTrue(scanner.OpenDevice("bt", 2, 1, ADDRESS));
    // Each read from the socket is sent on its own, with the id and the two numbers given to
    // OpenDevice.
    Host.feed(socket, "4600000000001");
    host.awaitPrinted("SendBarcodeEx(5, \"bt\", 2, 1, \"4600000000001\")");
    Host.feed(socket, "4600000000002");
    host.awaitPrinted("SendBarcodeEx(5, \"bt\", 2, 1, \"4600000000002\")");
    closeBluetooth(scanner, "bt", socket);
    assertFalse(socket.isConnected());
  }

  @Test
  public void failedOpenAndLostLinkAreRetriedUntilTheDeviceAnswers() throws Exception {
    Host.enabledAdapter();
    // Closing the next socket before the open makes the first connect fail.
    Host.socket().close();
    ScanOPOS scanner = new ScanOPOS(host.activity, 6);
    // OpenDevice fails at once but keeps retrying in the background. The failed attempt is logged,
    // and a later attempt reaches the socket made after the reset.
    assertFalse(scanner.OpenDevice("bt", 2, 0, ADDRESS));
    assertEquals(OPEN_FAILED, scanner.GetLastError());
    Host.awaitLogged(LOG_TAG, "BTPerformerResponce 5 res false", 1);
    // Reset clears the shadow devices, so the next Host.socket call makes the socket that the
    // retry will receive.
    ShadowBluetoothDevice.reset();
    BluetoothSocket lost = Host.socket();
    Host.awaitLogged(LOG_TAG, "BTPerformerResponce 5 res true", 1);
    Host.feed(lost, "777");
    host.awaitPrinted("SendBarcodeEx(6, \"bt\", 2, 0, \"777\")");

    ShadowBluetoothDevice.reset();
    BluetoothSocket socket = Host.socket();
    // Closing the feeder ends the read the way a lost link would, and the reconnect to the new
    // socket is the second "res true" line.
    shadowOf(lost).getInputStreamFeeder().close();
    Host.awaitLogged(LOG_TAG, "BTPerformerResponce 5 res true", 2);
    Host.feed(socket, "888");
    host.awaitPrinted("SendBarcodeEx(6, \"bt\", 2, 0, \"888\")");

    ShadowBluetoothDevice.reset();
    BluetoothSocket slow = Host.socket();
    // The reconnect is held inside connect while a second OpenDevice with a bad address starts.
    // Once the hold is released, that open must still finish within ten seconds with its own false
    // result.
    shadowOf(slow).blockConnect();
    shadowOf(socket).getInputStreamFeeder().close();
    Host.await(slow::isConnected, "the retry to be connecting");
    FutureTask<Boolean> other = Host.start(() -> scanner.OpenDevice("other", 2, 0, "nonsense"));
    Thread.sleep(500);
    shadowOf(slow).unblockConnect();
    assertFalse(other.get(10, TimeUnit.SECONDS));
    scanner.CloseDevice("other");
    closeBluetooth(scanner, "bt", slow);
    assertFalse(slow.isConnected());
  }

  @Test
  public void testDevicePassesTheKeyboardAndOpensAndClosesATestConnection() throws Exception {
    ScanOPOS scanner = new ScanOPOS(host.activity, 8);
    // The keyboard passes the test without any Bluetooth.
    assertTrue(scanner.TestDevice("DEV_KEYBOARD"));
    Host.enabledAdapter();
    BluetoothSocket socket = Host.socket();
    Host.endReadOnClose(socket);
    // Testing a Bluetooth address connects, then closes the connection again, so the socket ends
    // up disconnected.
    assertTrue(Host.answer(() -> scanner.TestDevice(ADDRESS)));
    assertFalse(socket.isConnected());
  }

  @Test
  public void lastErrorIsTheLatestCallsError() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    ScanOPOS scanner = new ScanOPOS(host.activity, 9);
    // An empty address fails the open; the failed test that follows replaces that message.
    assertFalse(scanner.OpenDevice("kbd", 1, 0, ""));
    assertEquals("Устройство не задано.", scanner.GetLastError());
    assertFalse(scanner.TestDevice(ADDRESS));
    assertEquals("Bluetooth отключен.", scanner.GetLastError());
  }

  @Test
  public void openRefusesAnOpenAddressAndCloseAnUnknownId() {
    ScanOPOS scanner = new ScanOPOS(host.activity, 10);
    assertTrue(scanner.OpenDevice("kbd", 1, 0, "DEV_KEYBOARD"));
    // A second id on an address that is already open is refused, and so is closing an id that was
    // never opened.
    assertFalse(scanner.OpenDevice("kbd2", 1, 0, "DEV_KEYBOARD"));
    assertFalse(scanner.CloseDevice("unknown"));
    assertTrue(scanner.CloseDevice("kbd"));
  }

  @Test
  public void openAndTestFailWhenTheAddressIsRejectedOrNoSocketIsMade() throws Exception {
    Host.enabledAdapter();
    ScanOPOS scanner = new ScanOPOS(host.activity, 11);
    try {
      // "nonsense" is not a valid Bluetooth address, so no socket can be made for it.
      assertFalse(Host.answer(() -> scanner.OpenDevice("bt", 2, 0, "nonsense")));
      assertEquals(OPEN_FAILED, scanner.GetLastError());
      // Clearing the message shows that the next text comes from TestDevice alone.
      scanner.SetError("");
      assertFalse(Host.answer(() -> scanner.TestDevice("nonsense")));
      assertEquals(TEST_FAILED, scanner.GetLastError());
      // The device throws security exceptions, so opening it fails with the same message.
      shadowOf(Host.device(ADDRESS, "refuses")).setShouldThrowSecurityExceptions(true);
      assertFalse(Host.answer(() -> scanner.OpenDevice("bt", 2, 0, ADDRESS)));
      assertEquals(OPEN_FAILED, scanner.GetLastError());
    } finally {
      // Failed opens keep retrying, as the later test shows, so the id is closed to end them.
      Host.answer(() -> scanner.CloseDevice("bt"));
    }
  }

  @Test
  public void closeEndsTheReconnectsOfAnOpenAndOfAFailedOpen() throws Exception {
    Host.enabledAdapter();
    BluetoothSocket socket = Host.socket();
    ScanOPOS scanner = new ScanOPOS(host.activity, 13);
    assertTrue(scanner.OpenDevice("gun", 2, 0, ADDRESS));
    Host.feed(socket, "111");
    host.awaitPrinted("SendBarcodeEx(13, \"gun\", 2, 0, \"111\")");
    ShadowBluetoothDevice.reset();
    BluetoothSocket inRange = Host.socket();
    // A fresh socket is ready for a reconnect when the device is closed. Since no reconnect may
    // follow, that socket stays unconnected and its "222" never reaches the host.
    closeBluetooth(scanner, "gun", socket);
    Host.feed(inRange, "222");
    Host.awaitLogged(LOG_TAG, "disconnected", 1);
    Thread.sleep(1000);
    assertFalse(inRange.isConnected());
    assertFalse(host.printed().contains("222"));

    ShadowBluetoothDevice.reset();
    Host.socket().close();
    assertFalse(scanner.OpenDevice("gun", 2, 0, ADDRESS));
    long failed = System.currentTimeMillis();
    Host.awaitLogged(LOG_TAG, "BTPerformerResponce 5 res false", 1);
    // Closing after a failed open returns false, yet it still ends the retries.
    assertFalse(scanner.CloseDevice("gun"));
    ShadowBluetoothDevice.reset();
    BluetoothSocket cameOn = Host.socket();
    // The test waits until six seconds after the failed open; a retry within that time would have
    // connected the socket that came on.
    Thread.sleep(Math.max(0, failed + 6000 - System.currentTimeMillis()));
    assertFalse(cameOn.isConnected());
  }

  @Test
  public void withoutAdapterSearchGivesAnEmptyListAndTestFails() throws Exception {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    ScanOPOS scanner = new ScanOPOS(host.activity, 12);
    // Without Bluetooth support the search still succeeds, but with an empty list.
    assertTrue(Host.answer(scanner::SearchDevices));
    assertEquals("", scanner.GetDevicesList());
    assertFalse(scanner.TestDevice(ADDRESS));
    assertEquals("Bluetooth не поддерживается вашим Android-устройством.", scanner.GetLastError());
  }
}
