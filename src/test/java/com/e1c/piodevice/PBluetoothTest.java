/*
 * Tests PBluetooth, opened with a semicolon-separated "address=...;flags=..." string. It connects
 * to the socket made just before, sends each read to the host in a PBluetoothDataSend call, writes
 * to the socket's output, and reconnects after a lost link. availibleDevices lists the paired
 * devices with Base64 fields.
 */
package com.e1c.piodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import com.e1c.Host;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PBluetoothTest {
  private static final String ADDRESS = "00:11:22:33:44:55";

  @Rule public Host host = new Host();

  @Test
  public void eachReadReachesTheHostExactlyAndWritesReachTheDevice() throws Exception {
    Host.enabledAdapter();
    BluetoothSocket socket = Host.socket();
    PBluetooth bluetooth = new PBluetooth(host.activity, 31);
    assertTrue(bluetooth.open("address=" + ADDRESS + ";flags=3"));
    Host.feed(socket, "ABC");
    // Each feed reaches the host as its own call, "ABC" then "DE", never merged or split.
    host.awaitPrinted("PBluetoothDataSend(31, \"ABC\")");
    Host.feed(socket, "DE");
    host.awaitPrinted("PBluetoothDataSend(31, \"DE\")");
    assertTrue(bluetooth.write("xy".getBytes(StandardCharsets.UTF_8)));
    byte[] written = new byte[2];
    // The output sink holds what write sent, so reading two bytes gets back "xy".
    shadowOf(socket).getOutputStreamSink().read(written);
    assertEquals("xy", new String(written, StandardCharsets.UTF_8));
    Host.endReadOnClose(socket);
    bluetooth.close();
    // Close sets the state back to STATE_NONE.
    assertEquals(PBluetooth.STATE_NONE, bluetooth.getState());
  }

  @Test
  public void lostLinkIsReconnected() throws Exception {
    Host.enabledAdapter();
    BluetoothSocket lost = Host.socket();
    PBluetooth bluetooth = new PBluetooth(host.activity, 32);
    assertTrue(bluetooth.open("address=" + ADDRESS + ";flags=1"));
    // The new socket exists before the link is cut, so the reconnect receives it.
    ShadowBluetoothDevice.reset();
    BluetoothSocket socket = Host.socket();
    // Closing the feeder ends the blocked read, as a dropped link would.
    shadowOf(lost).getInputStreamFeeder().close();
    Host.await(socket::isConnected, "the reconnect");
    Host.feed(socket, "FG");
    host.awaitPrinted("PBluetoothDataSend(32, \"FG\")");
    Host.endReadOnClose(socket);
    bluetooth.close();
  }

  @Test
  public void availibleDevicesListsEachPairedDevice() {
    shadowOf(Host.enabledAdapter()).setBondedDevices(Set.of(
        Host.device("AA:00:00:00:00:01", "One"), Host.device("AA:00:00:00:00:02", "Two")));
    String list = PBluetooth.availibleDevices();
    // "AA:00:00:00:00:01" and "One\n[AA:00:00:00:00:01]" in Base64
    String one = "address:QUE6MDA6MDA6MDA6MDA6MDE=#info:T25lCltBQTowMDowMDowMDowMDowMV0=;";
    String two = "address:QUE6MDA6MDA6MDA6MDA6MDI=#info:VHdvCltBQTowMDowMDowMDowMDowMl0=;";
    // Items follow the bonded set's order, which is not fixed, so either order is accepted.
    assertTrue(list, list.equals(one + two) || list.equals(two + one));
  }
}
