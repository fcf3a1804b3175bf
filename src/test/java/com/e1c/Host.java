package com.e1c;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import com.e1c.player.PLibLoader;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in a test: an activity, the stand-in library loaded the way the host has it
 * loaded, and what the stand-in printed.
 */
public class Host extends ExternalResource {
  public static final String LIBRARY = "com_1c_ScanOPOS";
  private static final long WAIT_MS = 10000;

  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private PrintStream savedOut;
  public Activity activity;

  @Override
  protected void before() {
    savedOut = System.out;
    OutputStream both = new OutputStream() {
      @Override
      public void write(int b) {
        savedOut.write(b);
        synchronized (printed) {
          printed.write(b);
        }
      }
    };
    System.setOut(new PrintStream(both, true, StandardCharsets.UTF_8));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    PLibLoader.registerForDelayedLoad(LIBRARY);
    PLibLoader.loadDelayed();
  }

  @Override
  protected void after() {
    System.setOut(savedOut);
  }

  public String printed() {
    synchronized (printed) {
      return printed.toString(StandardCharsets.UTF_8);
    }
  }

  /** Waits until the stand-in has printed the text, running the main looper meanwhile. */
  public void awaitPrinted(String text) {
    await(() -> printed().contains(text), "the host to get: " + text + "\nit got:\n" + printed());
  }

  /** Waits until a line logged under the tag holds the text, count times in all. */
  public static void awaitLogged(String tag, String text, int count) {
    await(() -> ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count() >= count,
        count + " log lines with: " + text);
  }

  public static void await(Callable<Boolean> condition, String what) {
    long end = System.currentTimeMillis() + WAIT_MS;
    try {
      while (!condition.call()) {
        if (System.currentTimeMillis() > end) {
          fail("waited in vain for " + what);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
          shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(20);
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Runs a call that blocks on another thread and gives its answer, failing if none comes. */
  public static <T> T answer(Callable<T> call) throws Exception {
    return start(call).get(WAIT_MS, TimeUnit.MILLISECONDS);
  }

  /** Starts a call on another thread, as a host thread calls in. */
  public static <T> FutureTask<T> start(Callable<T> call) {
    FutureTask<T> task = new FutureTask<>(call);
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.start();
    return task;
  }

  public static BluetoothAdapter enabledAdapter() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    return adapter;
  }

  public static BluetoothDevice device(String address, String name) {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    return device;
  }

  /** The broadcast of a discovery that found the device. */
  public static Intent found(BluetoothDevice device) {
    return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
  }

  /** The socket that the next connection to any device gets. */
  public static BluetoothSocket socket() throws Exception {
    return device("00:00:00:00:00:01", "any").createRfcommSocketToServiceRecord(UUID.randomUUID());
  }

  /** Hands bytes to the reader of the socket. */
  public static void feed(BluetoothSocket socket, String text) throws Exception {
    shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
    shadowOf(socket).getInputStreamFeeder().flush();
  }

  /**
   * Ends the read on the socket once the code has closed it: unlike a device's, the stand-in
   * socket's close does not end a blocked read.
   */
  public static void endReadOnClose(BluetoothSocket socket) {
    Thread thread = new Thread(() -> {
      try {
        while (!"CLOSED".equals(ReflectionHelpers.getField(shadowOf(socket), "state").toString())) {
          Thread.sleep(10);
        }
        shadowOf(socket).getInputStreamFeeder().close();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  /** Presses and releases each key through the window, as the device's input reaches it. */
  public void type(int metaState, int... keyCodes) {
    for (int keyCode : keyCodes) {
      for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, metaState));
      }
    }
  }
}
