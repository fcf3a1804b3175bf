package com.e1c.ScanOPOSPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e1c.Host;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class ScanOPOSTest {
  private static final String OPEN_FAILED = "Не удалось установить соединение. Возможно, настройки заданы неверно";
  private static final String TEST_FAILED = "Ошибка при проверка соединения. Возможно, настройки заданы неверно";

  @Rule public Host host = new Host();

  @Test
  public void openAndTestAnswerWhenTheAdapterRejectsTheAddressAtOnce() throws Exception {
    Host.enabledAdapter();
    ScanOPOS scanner = new ScanOPOS(host.activity, 3);
    try {
      assertFalse(Host.answer(() -> scanner.OpenDevice("bt", 2, 0, "nonsense")));
      assertEquals(OPEN_FAILED, scanner.GetLastError());
      scanner.SetError("");
      assertFalse(Host.answer(() -> scanner.TestDevice("nonsense")));
      assertEquals(TEST_FAILED, scanner.GetLastError());
    } finally {
      scanner.StopReconnectRoutine("bt");
    }
  }

  @Test
  public void searchWithoutAdapterAnswersWithAnEmptyList() throws Exception {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    ScanOPOS scanner = new ScanOPOS(host.activity, 3);
    assertTrue(Host.answer(scanner::SearchDevices));
    assertEquals("", scanner.GetDevicesList());
  }
}
