package com.e1c.piodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import com.e1c.Host;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PBluetoothTest {
  @Rule public Host host = new Host();

  @Test
  public void eachReadReachesTheHostExactlyAndWritesReachTheDevice() throws Exception {
    Host.enabledAdapter();
    BluetoothSocket socket = Host.socket();
    PBluetooth bluetooth = new PBluetooth(host.activity, 31);
    assertTrue(bluetooth.open("address=00:11:22:33:44:55;flags=3"));
    Host.feed(socket, "ABC");
    host.awaitPrinted("PBluetoothDataSend(31, \"ABC\")");
    Host.feed(socket, "DE");
    host.awaitPrinted("PBluetoothDataSend(31, \"DE\")");
    assertTrue(bluetooth.write("xy".getBytes(StandardCharsets.UTF_8)));
    byte[] written = new byte[2];
    shadowOf(socket).getOutputStreamSink().read(written);
    assertEquals("xy", new String(written, StandardCharsets.UTF_8));
    Host.endReadOnClose(socket);
    bluetooth.close();
    assertEquals(PBluetooth.STATE_NONE, bluetooth.getState());
  }
}
