/*
 * Tests PLogger and PLibLoader, whose settings are static and therefore reset after each test.
 * PLogger writes each message to logcat under its tag, appends it to its file, and sends it to the
 * host for its object. PLibLoader loads queued libraries together, loads direct ones at once, and
 * posts async ones to the main looper. It never starts a library that is already loaded a second
 * time.
 */
package com.e1c.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.e1c.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  private static final String TAG = "PlayerTest";

  @Rule public Host host = new Host();
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void resetLogger() {
    // The settings outlive the test, so they are cleared to keep later tests free of this tag,
    // file and object.
    PLogger.setObject(0);
    PLogger.setLogFile("");
    PLogger.setTag("");
  }

  private static List<String> logged() {
    return ShadowLog.getLogsForTag(TAG).stream().map(l -> l.msg).collect(Collectors.toList());
  }

  /** A library not loaded yet: a copy of the host's stand-in under a new name. */
  private static String newLibrary(String name) throws Exception {
    // The nanoTime suffix gives each copy a new name, so it counts as not yet loaded.
    String library = name + System.nanoTime();
    Path folder = Paths.get(System.getProperty("java.library.path"));
    // The copy goes next to the original so that it is found on java.library.path.
    Files.copy(folder.resolve("lib" + Host.LIBRARY + ".so"), folder.resolve("lib" + library + ".so"));
    return library;
  }

  @Test
  public void loggerWritesToLogcatTheFileAndTheHost() throws Exception {
    Path file = folder.newFile("player.log").toPath();
    // Existing text comes first, which shows that the logger appends instead of overwriting.
    Files.writeString(file, "earlier\n");
    PLogger.setTag(TAG);
    PLogger.setLogFile(file.toString());
    PLibLoader.registerForDelayedLoad(Host.LIBRARY);
    PLogger.setObject(61);
    PLogger.write("first");
    PLogger.write("second");
    List<String> lines = Files.readAllLines(file);
    assertEquals("earlier", lines.get(0));
    assertTrue(lines.toString(), lines.indexOf("first") > 0 && lines.indexOf("second") > lines.indexOf("first"));
    assertTrue(logged().containsAll(List.of("first", "second")));
    // The host gets each message prefixed with the tag and ": ".
    host.awaitPrinted("PLoggerWrite(61, \"PlayerTest: first\")");
    host.awaitPrinted("PLoggerWrite(61, \"PlayerTest: second\")");
  }

  @Test
  public void libraryLoaderLoadsQueuedOnesAtOnceAndOnTheUiThread() throws Exception {
    PLogger.setTag(TAG);
    String queued = newLibrary("queued");
    String direct = newLibrary("direct");
    String async = newLibrary("async");
    // There is no library named "missing", so its load fails and is logged while the queued one
    // still loads.
    PLibLoader.registerForDelayedLoad("missing");
    PLibLoader.registerForDelayedLoad(queued);
    PLibLoader.loadDelayed();
    assertTrue(logged().contains("PLibLoader::staticLoad: " + queued + " loaded"));
    assertTrue(logged().stream().anyMatch(m -> m.startsWith("PLibLoader::staticLoad: missing load failed")));
    assertTrue(PLibLoader.staticLoad(direct));
    assertTrue(logged().contains("PLibLoader::staticLoad: " + direct + " loaded"));
    PLibLoader.setActivity(host.activity);
    // loadAsync is called off the main thread, so it returns after posting the load, which then
    // waits for the main looper.
    Host.answer(() -> {
      PLibLoader.loadAsync(async);
      return null;
    });
    assertTrue(logged().contains("PLibLoader::loadAsync end "));
    assertFalse(logged().contains("PLibLoader::staticLoad: " + async + " loaded"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(logged().contains("PLibLoader::staticLoad: " + async + " loaded"));
  }

  @Test
  public void aLoadedLibraryIsNotQueuedAgain() throws Exception {
    PLogger.setTag(TAG);
    String library = newLibrary("again");
    assertTrue(PLibLoader.staticLoad(library));
    PLibLoader.registerForDelayedLoad(library);
    PLibLoader.loadDelayed();
    // Queued again after a direct load, the library is skipped, so only one "started" line is
    // logged.
    assertEquals(1, logged().stream().filter(m -> m.equals("PLibLoader::staticLoad: started " + library)).count());
  }
}
