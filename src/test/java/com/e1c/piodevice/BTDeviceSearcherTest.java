/*
 * Tests BTDeviceSearcher directly. Devices from found broadcasts are gathered only until discovery
 * finishes, and paired devices come from the adapter's bonded set. Each entry's full info is the
 * device name, a newline, and the address in brackets.
 */
package com.e1c.piodevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import com.e1c.Host;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTDeviceSearcherTest {
  @Rule public Host host = new Host();

  /**
   * Sorting makes the check independent of discovery order and of the bonded set's iteration
   * order.
   */
  private static List<String> infos(List<BTDeviceInfo> devices) {
    return devices.stream().map(d -> d.mStrAddress + "=" + d.mStrFullInfo).sorted().collect(Collectors.toList());
  }

  @Test
  public void searchGathersFoundDevicesUntilFinishedAndPairedOnesAreListed() {
    BluetoothAdapter adapter = Host.enabledAdapter();
    shadowOf(adapter).setBondedDevices(Set.of(
        Host.device("AA:00:00:00:00:03", "Three"), Host.device("AA:00:00:00:00:04", "Four")));
    BTDeviceSearcher searcher = new BTDeviceSearcher();
    searcher.BTRequest_SearchDevices(host.activity, 10);
    host.activity.sendBroadcast(Host.found(Host.device("AA:00:00:00:00:01", "One")));
    host.activity.sendBroadcast(Host.found(Host.device("AA:00:00:00:00:02", "Two")));
    host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    shadowOf(Looper.getMainLooper()).idle();
    // A device found after the finished broadcast must not be added, so only One and Two remain.
    host.activity.sendBroadcast(Host.found(Host.device("AA:00:00:00:00:05", "Late")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("AA:00:00:00:00:01=One\n[AA:00:00:00:00:01]", "AA:00:00:00:00:02=Two\n[AA:00:00:00:00:02]"),
        infos(searcher.mNewOnlineDevicesList));
    assertEquals(List.of("AA:00:00:00:00:03=Three\n[AA:00:00:00:00:03]", "AA:00:00:00:00:04=Four\n[AA:00:00:00:00:04]"),
        infos(searcher.GetPairedDevices()));
  }
}
