/*
 * Runs each class against the host once, in turn. The keyboard scanner, PKeyboard, PBluetooth, the
 * broadcast receiver, then the scanner over Bluetooth. Each is closed before the next one opens,
 * so the window callback is restored and a closed socket is not reused. Each step waits for its
 * expected line in the printed output before moving on.
 */
package com.e1c.piodevice;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.KeyEvent;
import com.e1c.Host;
import com.e1c.ScanOPOSPackage.ScanOPOS;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The README's example, run with {@code mvn -B test -Dtest=HostExample}. It does the native
 * host's part: an activity, the library registered for delayed load and loaded, each class made
 * and given one sample input. The host's stand-in (stubs/host.c) prints what reaches the host.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  private static final String ADDRESS = "00:11:22:33:44:55";

  @Rule public Host host = new Host();

  @Test
  public void run() throws Exception {
    ScanOPOS scanner = new ScanOPOS(host.activity, 1);
    scanner.show();

    scanner.OpenDevice("keyboard", 1, 0, "DEV_KEYBOARD");
    host.type(0, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER);
    host.awaitPrinted("SendBarcodeEx(1, \"keyboard\", 1, 0, \"460\")");
    scanner.CloseDevice("keyboard");

    // PKeyboard takes over the window callback only after the scanner's keyboard reader was closed
    // and gave it back.
    PKeyboard keyboard = new PKeyboard(host.activity, 2);
    keyboard.open("timeout=50;");
    host.type(0, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2);
    // Each key event is sent as keycode, a state number and Base64 text, with empty text on key
    // up. With timeout=50, the down and up events of both keys arrive in one call.
    host.awaitPrinted("PKeyboardDataSend(2, \"11:1:NA==;11:0:;9:1:Mg==;9:0:;\")");
    keyboard.close();

    Host.enabledAdapter();
    BluetoothSocket socket = Host.socket();
    PBluetooth bluetooth = new PBluetooth(host.activity, 3);
    bluetooth.open("address=" + ADDRESS + ";flags=3");
    Host.feed(socket, "hello");
    host.awaitPrinted("PBluetoothDataSend(3, \"hello\")");
    bluetooth.write("ping".getBytes(StandardCharsets.UTF_8));
    Host.endReadOnClose(socket);
    bluetooth.close();

    PBroadcastReceaver receiver = new PBroadcastReceaver(host.activity, 4);
    receiver.open("action_name=com.example.SCAN;action_category_name=scanner;fields=barcode(9)");
    host.activity.sendBroadcast(new Intent("com.example.SCAN").putExtra("barcode", "4601234567890"));
    // Only the call's start is checked here; the XML it carries is checked in
    // PBroadcastReceaverTest.
    host.awaitPrinted("PBroadcastReceaverSendString(4, ");
    receiver.close();

    // A reset gives the scanner a fresh socket instead of the one PBluetooth used and closed.
    ShadowBluetoothDevice.reset();
    socket = Host.socket();
    scanner.OpenDevice("scanner", 2, 0, ADDRESS);
    Host.feed(socket, "2900000000017");
    host.awaitPrinted("SendBarcodeEx(1, \"scanner\", 2, 0, \"2900000000017\")");
    Host.endReadOnClose(socket);
    scanner.CloseDevice("scanner");
  }
}
