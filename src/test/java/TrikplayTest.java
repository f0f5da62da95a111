import static org.junit.Assert.*;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import javax.sound.sampled.*;
import org.junit.*;
import processing.core.PApplet;
import processing.event.MouseEvent;
import processing.serial.Serial;

// Runs the sketch in a window against light controller stand-ins on pseudo-terminals and the
// sound server of stubs/hosts.sh.
public class TrikplayTest {
  static final String TLM2 = "/dev/ttyACM90", TLMC = "/dev/ttyACM91", UNKNOWN = "/dev/ttyACM92";
  static Map<String, BlockingQueue<String>> frames = new HashMap<>();
  static List<Process> hosts = new ArrayList<>();
  trikplay s;

  static void host(String port, String other) throws Exception {
    BlockingQueue<String> log = new LinkedBlockingQueue<>();
    frames.put(port, log);
    Process p = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0", other).start();
    hosts.add(p);
    new Thread(() -> {
      try { new BufferedReader(new InputStreamReader(p.getErrorStream())).lines().forEach(log::add); } catch (UncheckedIOException closed) { }
    }).start();
    while (!new File(port).exists()) Thread.sleep(50);
  }

  @BeforeClass public static void hosts() throws Exception {
    host(TLM2, "EXEC:java -cp target/classes TlmDevice 12 TLM2");
    host(TLMC, "EXEC:java -cp target/classes TlmDevice 200 TLMC");
    host(UNKNOWN, "EXEC:java -cp target/classes TlmDevice 5 TLMX");
    host("/dev/ttyACM93", "PTY,link=/tmp/acm93,raw,echo=0");
  }

  @AfterClass public static void stop() { hosts.forEach(Process::destroy); }

  @Before public void start() {
    s = new trikplay();
    PApplet.runSketch(new String[] {"trikplay"}, s);
    settle();
  }

  @After public void close() {
    s.dispose();
    ((PApplet) s).frame.dispose();
  }

  static void await(BooleanSupplier done) {
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
      assertTrue(System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  // waits until the sketch has drawn twice, so that what was posted before has been handled
  void settle() {
    int f = s.frameCount;
    await(() -> s.frameCount > f + 1);
  }

  static Object field(Object o, String name) throws Exception {
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) { }
  }

  void press(int x, int y) { s.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1)); }

  void click(int x, int y) { press(x, y); settle(); }

  void select(String port) throws Exception {
    press(50, 52);					// opens the list
    click(40, 66 + 12 * ((List<?>) field(s.Cdev, "items")).indexOf(port));
  }

  void connect(String port) throws Exception {
    select(port);
    frames.get(port).clear();
    click(205, 55);
  }

  // the lights of a frame that the device shows
  String[] lights(String port) throws Exception { return frames.get(port).poll(10, TimeUnit.SECONDS).substring(6).split(" "); }

  // answers the file dialog: picks file, or cancels where it is null
  void answer(File file) {
    FileDialog[] fd = new FileDialog[1];
    await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof FileDialog && (fd[0] = (FileDialog) w) != null));
    assertEquals("File to play?", fd[0].getTitle());
    if (file != null) { fd[0].setDirectory(file.getParent()); fd[0].setFile(file.getName()); }
    fd[0].setVisible(false);
    settle();
  }

  @Test public void startListsTheSerialPorts() throws Exception {
    assertEquals(Arrays.asList(Serial.list()), field(s.Cdev, "items"));
  }

  @Test public void selectingADeviceShowsItsName() throws Exception {
    select(TLMC);
    assertEquals(Arrays.asList(Serial.list()).indexOf(TLMC), s.usbdevi);
    assertEquals(TLMC, field(s.Cdev, "label"));
  }

  @Test public void connectReadsTheLightCount() throws Exception {
    connect(UNKNOWN);
    assertFalse(s.usb_connectedP);
    assertEquals("", field(s.Tnlights, "label"));
    connect(TLM2);
    assertTrue(s.usb_connectedP);
    assertEquals("Lights: 12", field(s.Tnlights, "label"));
    assertEquals(42, s.frame.length);
    connect(TLMC);
    assertEquals("Lights: 200", field(s.Tnlights, "label"));
    assertEquals(606, s.frame.length);
  }

  @Test public void chaserStepsOneRedLightAFrame() throws Exception {
    connect(TLM2);
    assertArrayEquals(new byte[] {0x7E, 6, 37, 0, 0}, Arrays.copyOf(s.frame, 5));
    assertEquals((byte) 0xE7, s.frame[41]);
    int red = -1;
    for (int n = 0; n < 14; n++) {
      List<String> l = Arrays.asList(lights(TLM2));
      assertEquals(11, Collections.frequency(l, "000000"));
      if (red >= 0) assertEquals((red + 1) % 12, l.indexOf("ff0000"));
      red = l.indexOf("ff0000");
    }
    click(410, 60);					// EFFECT off
    lights(TLM2);
    assertEquals(12, Collections.frequency(Arrays.asList(lights(TLM2)), "000000"));
    click(410, 60);
    lights(TLM2);
    assertTrue(Arrays.asList(lights(TLM2)).contains("ff0000"));
  }

  @Test public void playColoursTheLightsFromTheMusic() throws Exception {
    connect(TLM2);
    press(360, 60);
    answer(null);
    assertTrue(s.playP);
    assertFalse(s.audio);
    PrintStream out = System.out;
    ByteArrayOutputStream said = new ByteArrayOutputStream();
    System.setOut(new PrintStream(said, true));
    press(360, 60);
    answer(new File("/no/such.wav"));
    System.setOut(out);
    assertTrue(said.toString().contains("no such file /no/such.wav"));
    assertFalse(s.audio);

    byte[] b = new byte[44100 * 4 * 3];		// 3 s, 16-bit stereo
    for (int i = 0; i < b.length / 2; i++) {
      short v = (short) (6000 * (Math.sin(i * 0.02) + Math.sin(i * 0.3) + Math.random()));
      b[2 * i] = (byte) v;
      b[2 * i + 1] = (byte) (v >> 8);
    }
    File music = File.createTempFile("music", ".wav");
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(44100, 16, 2, true, false), b.length / 4),
        AudioFileFormat.Type.WAVE, music);
    press(360, 60);
    answer(music);
    assertTrue(s.audio);
    assertEquals(s.fftLog.avgSize(), s.audiofftaverages.length);
    boolean coloured = false;
    for (int n = 0; n < 15; n++)
      for (String l : lights(TLM2)) {
        int c = 0xFF000000 | Integer.parseInt(l, 16);
        coloured |= c != s.C_BLACK;
        assertTrue(c == s.C_BLACK || IntStream.of(s.wheel).anyMatch(w -> w == c));
      }
    assertTrue(coloured);
  }

  @Test public void replyFraming() throws Exception {
    s.usbport = new Serial(s, "/dev/ttyACM93");
    try (FileOutputStream device = new FileOutputStream("/tmp/acm93")) {
      device.write(new byte[] {1, 2, 0x7E, (byte) 0xF5, 0, 0, (byte) 0xE7});	// noise, then no data
      assertEquals(0xF5, s.usbapp_getreply());
      assertEquals(0, s.udlen);
      byte[] big = new byte[75];			// 70 data bytes
      big[0] = 0x7E;
      big[1] = (byte) 0xF1;
      big[2] = 70;
      for (int i = 0; i < 70; i++) big[4 + i] = (byte) i;
      big[74] = (byte) 0xE7;
      device.write(big);
      assertEquals(0xF1, s.usbapp_getreply());
      assertEquals(64, s.udlen);
      assertEquals(63, s.usbrbuf[63]);
      assertEquals(69, s.usbrbuf[64]);
    }
  }
}
