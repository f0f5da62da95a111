/*
 * Each light controller is hosted on a pseudo-terminal by socat, which runs TlmDevice with a light
 * count and variant, and a reader thread turns that device's logged frames into a per-port queue.
 * Each test starts a fresh sketch and drives it by posting mouse presses into Processing's event
 * queue. It waits for frames to pass, then checks the sketch's fields, the controlP5 stub fields
 * read by reflection, and the frames the device logged. play() answers the AWT file dialog from a
 * window listener.
 */
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import javax.sound.sampled.*;
import org.junit.*;
import processing.core.PApplet;
import processing.event.MouseEvent;
import processing.serial.Serial;

// Runs the sketch in a window against light controller stand-ins on pseudo-terminals and the
// sound server of stubs/hosts.sh.
public class TrikplayTest {
  /**
   * TlmDevice runs as TLM2 with 12 lights on TLM2, as TLMC with 200 on TLMC, and with the variant
   * TLMX and 5 lights on UNKNOWN.
   */
  static final String TLM2 = "/dev/ttyACM90", TLMC = "/dev/ttyACM91", UNKNOWN = "/dev/ttyACM92";
  /**
   * Keyed by port path, each queue holds the lines the device there wrote to stderr, which socat
   * passes on as its own stderr.
   */
  static Map<String, BlockingQueue<String>> frames = new HashMap<>();
  static List<Process> hosts = new ArrayList<>();
  trikplay s;

  static void host(String port, String other) throws Exception {
    BlockingQueue<String> log = new LinkedBlockingQueue<>();
    frames.put(port, log);
    // socat makes a raw, non-echoing pseudo-terminal with a symlink at port and joins it to the
    // other address.
    Process p = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0", other).start();
    hosts.add(p);
    new Thread(() -> {
      // The reader ends with UncheckedIOException once stop() destroys socat and closes the
      // stream, so that exception is dropped.
      try { new BufferedReader(new InputStreamReader(p.getErrorStream())).lines().forEach(log::add); } catch (UncheckedIOException closed) { }
    }).start();
    while (!new File(port).exists()) Thread.sleep(50);
  }

  @BeforeClass public static void hosts() throws Exception {
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");	// the Java file dialog, with its fields and buttons
    host(TLM2, "EXEC:java -cp target/classes TlmDevice 12 TLM2");
    host(TLMC, "EXEC:java -cp target/classes TlmDevice 200 TLMC");
    host(UNKNOWN, "EXEC:java -cp target/classes TlmDevice 5 TLMX");
    // Joins two pseudo-terminals, so bytes written to /tmp/acm93 arrive at whoever opened
    // /dev/ttyACM93, as replyFraming does.
    host("/dev/ttyACM93", "PTY,link=/tmp/acm93,raw,echo=0");
  }

  @AfterClass public static void stop() { hosts.forEach(Process::destroy); }

  /**
   * Each test gets a new sketch in its own window, and settle() lets setup and two draws finish
   * first.
   */
  @Before public void start() {
    s = new trikplay();
    PApplet.runSketch(new String[] {"trikplay"}, s);
    settle();
  }

  @After public void close() {
    s.dispose();
    ((PApplet) s).frame.dispose();
  }

  /**
   * Polls every 20 ms and fails the test once 10 s pass without done becoming true.
   */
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

  /**
   * Walks up the superclasses, because label is declared in Controller while items is in ListBox;
   * a name found in no class ends in NullPointerException once c becomes null.
   */
  static Object field(Object o, String name) throws Exception {
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) { }
  }

  /**
   * The press is queued and handled on the sketch's thread, where the ControlP5 stub's mouseEvent
   * matches it against each control.
   */
  void press(int x, int y) { s.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1)); }

  void click(int x, int y) { press(x, y); settle(); }

  void select(String port) throws Exception {
    // No settle here: the next press is queued behind this one, so the two are handled in order.
    press(50, 52);					// opens the list
    // Items are 12 px high from y 66, so the port's index picks its row; index 2 gives y 90.
    click(40, 66 + 12 * ((List<?>) field(s.Cdev, "items")).indexOf(port));
  }

  void connect(String port) throws Exception {
    select(port);
    // Cleared so that lights() reads only frames sent after this connect.
    frames.get(port).clear();
    click(205, 55);
  }

  // the lights of a frame that the device shows
  String[] lights(String port) throws Exception { return frames.get(port).poll(10, TimeUnit.SECONDS).substring(6).split(" "); }

  // the component c and all that it holds
  static Stream<Component> parts(Component c) {
    // Depth-first, with a container before what it holds, so the last TextField is the last one in
    // that order.
    return Stream.concat(Stream.of(c), c instanceof Container ? Arrays.stream(((Container) c).getComponents()).flatMap(TrikplayTest::parts) : Stream.empty());
  }

  // presses PLAY and, once the file dialog is open, types the path of file and presses OK, or Cancel where file is null
  void play(File file) {
    // A one-slot array, so the listener lambda can hand the title back to this thread.
    String[] title = new String[1];
    AWTEventListener answer = e -> {
      if (e.getID() != WindowEvent.WINDOW_OPENED || !(e.getSource() instanceof FileDialog)) return;
      FileDialog fd = (FileDialog) e.getSource();
      title[0] = fd.getTitle();
      // The last TextField in the dialog is taken as the file name field.
      if (file != null) parts(fd).filter(c -> c instanceof TextField).reduce((a, b) -> b).ifPresent(t -> ((TextField) t).setText(file.getPath()));
      // get() throws when the dialog has no button with that label, which fails the test.
      Button b = (Button) parts(fd).filter(c -> c instanceof Button && ((Button) c).getLabel().equals(file != null ? "OK" : "Cancel")).findFirst().get();
      b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
    };
    // Registered before PLAY is pressed, so the WINDOW_OPENED event cannot be missed.
    Toolkit.getDefaultToolkit().addAWTEventListener(answer, AWTEvent.WINDOW_EVENT_MASK);
    press(360, 60);
    await(() -> title[0] != null);
    Toolkit.getDefaultToolkit().removeAWTEventListener(answer);
    assertEquals("File to play?", title[0]);
    // Lets the sketch act on the chosen file before the caller checks it.
    settle();
  }

  @Test public void startListsTheSerialPorts() throws Exception {
    assertEquals(Arrays.asList(Serial.list()), field(s.Cdev, "items"));
  }

  @Test public void selectingADeviceShowsItsName() throws Exception {
    select(TLMC);
    // usbdevi is the picked port's index in Serial.list(), the order the list was filled in.
    assertEquals(Arrays.asList(Serial.list()).indexOf(TLMC), s.usbdevi);
    assertEquals(TLMC, field(s.Cdev, "label"));
  }

  @Test public void connectReadsTheLightCount() throws Exception {
    connect(UNKNOWN);
    // The TLMX variant is refused, so the sketch stays unconnected and the light label stays
    // empty.
    assertFalse(s.usb_connectedP);
    assertEquals("", field(s.Tnlights, "label"));
    connect(TLM2);
    assertTrue(s.usb_connectedP);
    assertEquals("Lights: 12", field(s.Tnlights, "label"));
    // 4 header bytes, 1 flag byte, 12 × 3 colour bytes and the 0xE7 end byte give 42; for 200
    // lights the same count gives 606.
    assertEquals(42, s.frame.length);
    connect(TLMC);
    assertEquals("Lights: 200", field(s.Tnlights, "label"));
    assertEquals(606, s.frame.length);
  }

  @Test public void chaserStepsOneRedLightAFrame() throws Exception {
    connect(TLM2);
    // Command 6 with length 37 (1 flag byte and 36 colour bytes), and the flag byte 0 at index 4.
    assertArrayEquals(new byte[] {0x7E, 6, 37, 0, 0}, Arrays.copyOf(s.frame, 5));
    assertEquals((byte) 0xE7, s.frame[41]);
    int red = -1;
    // 14 frames run past 12, so the red light wraps from 11 to 0 at least once, which the modulo
    // allows.
    for (int n = 0; n < 14; n++) {
      List<String> l = Arrays.asList(lights(TLM2));
      assertEquals(11, Collections.frequency(l, "000000"));
      if (red >= 0) assertEquals((red + 1) % 12, l.indexOf("ff0000"));
      red = l.indexOf("ff0000");
    }
    click(410, 60);					// EFFECT off
    // The first frame is discarded, since it may have been sent before the click took effect.
    lights(TLM2);
    assertEquals(12, Collections.frequency(Arrays.asList(lights(TLM2)), "000000"));
    click(410, 60);
    lights(TLM2);
    assertTrue(Arrays.asList(lights(TLM2)).contains("ff0000"));
  }

  // 3 s of low tones at gain, clipped to full scale, as a 16-bit stereo WAV
  static File music(double gain, int rate) throws Exception {
    // 3 s of frames, each 2 channels of 2 bytes; 44100 Hz gives 529200 bytes.
    byte[] b = new byte[rate * 4 * 3];
    // i counts 16-bit samples, and i / 2 is the frame, so both channels get the same value.
    for (int i = 0; i < b.length / 2; i++) {
      double v = 0;
      // Because f is an int, 1.5 times it truncates: 30, 45, 67, 100, 150, 225, 337, 505, 757,
      // 1135, which makes ten tones whose sum can reach ±10 before gain and clipping.
      for (int f = 30; f < 1500; f *= 1.5) v += Math.sin(2 * Math.PI * f * (i / 2) / rate + f);
      short x = (short) (32767 * Math.max(-1, Math.min(1, gain * v)));
      // Low byte first, to match the little-endian AudioFormat given to AudioSystem.write.
      b[2 * i] = (byte) x;
      b[2 * i + 1] = (byte) (x >> 8);
    }
    File music = File.createTempFile("music", ".wav");
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(rate, 16, 2, true, false), b.length / 4),
        AudioFileFormat.Type.WAVE, music);
    return music;
  }

  // reads 15 frames of lights that are black or from the wheel; true where some are coloured
  boolean coloured() throws Exception {
    boolean coloured = false;
    frames.get(TLM2).clear();
    for (int n = 0; n < 15; n++)
      for (String l : lights(TLM2)) {
        // The device logs bare RGB, so alpha 0xFF is added to compare with the sketch's opaque
        // colour ints.
        int c = 0xFF000000 | Integer.parseInt(l, 16);
        coloured |= c != s.C_BLACK;
        assertTrue(c == s.C_BLACK || IntStream.of(s.wheel).anyMatch(w -> w == c));
      }
    return coloured;
  }

  @Test public void playColoursTheLightsFromTheMusic() throws Exception {
    File music = music(0.15, 44100);
    // Not yet connected, so the sketch plays its jingle instead of the file.
    play(music);					// before any connect
    assertTrue(s.jingle.isPlaying());
    connect(TLM2);
    play(null);
    assertTrue(s.playP);
    assertFalse(s.audio);
    PrintStream out = System.out;
    ByteArrayOutputStream said = new ByteArrayOutputStream();
    // stdout is captured to catch the sketch's message, and restored before the assertion so a
    // failure reports to the real stream.
    System.setOut(new PrintStream(said, true));
    play(new File("/tmp/no-such.wav"));
    System.setOut(out);
    assertTrue(said.toString().contains("no such file /tmp/no-such.wav"));
    assertFalse(s.audio);
    play(music);
    assertTrue(s.audio);
    assertEquals(s.fftLog.avgSize(), s.audiofftaverages.length);
    assertTrue(coloured());
    play(music(3, 44100));				// loud: the mean level passes 50
    // The result is ignored; only the rule that every light is black or a wheel colour is checked.
    coloured();
    connect(TLMC);					// 200 lights, more than the bands at 22050 Hz
    play(music(0.15, 22050));
    assertEquals(200, lights(TLMC).length);
  }

  @Test public void replyFraming() throws Exception {
    // Opens the sketch's port directly, without connect, so the replies come from the test.
    s.usbport = new Serial(s, "/dev/ttyACM93");
    try (FileOutputStream device = new FileOutputStream("/tmp/acm93")) {
      device.write(new byte[] {1, 2, 0x7E, (byte) 0xF5, 0, 0, (byte) 0xE7});	// noise, then no data
      // The bytes 1 and 2 before 0x7E are skipped, and the reply's command byte is returned.
      assertEquals(0xF5, s.usbapp_getreply());
      assertEquals(0, s.udlen);
      // 4 header bytes, 70 data bytes and the end byte; big[3], the high length byte, stays 0.
      byte[] big = new byte[75];			// 70 data bytes
      big[0] = 0x7E;
      big[1] = (byte) 0xF1;
      big[2] = 70;
      for (int i = 0; i < 70; i++) big[4 + i] = (byte) i;
      big[74] = (byte) 0xE7;
      device.write(big);
      assertEquals(0xF1, s.usbapp_getreply());
      // Only 64 of the 70 data bytes are counted; usbrbuf[63] holds the 64th, and usbrbuf[64] ends
      // up holding 69, the last data byte.
      assertEquals(64, s.udlen);
      assertEquals(63, s.usbrbuf[63]);
      assertEquals(69, s.usbrbuf[64]);
    }
  }
}
