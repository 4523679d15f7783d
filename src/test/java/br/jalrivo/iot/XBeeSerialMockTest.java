/*
 * Tests an XBeeSerialMock through a socat pair of linked pseudo-terminals: the mock opens one end,
 * and the tests read its outgoing frames from the other end and write raw incoming packet bytes
 * into it. The socat process and both device streams are started once and shared by every test.
 * Each test gets a newly initialized mock with packet size 4, which is closed after the test.
 */
package br.jalrivo.iot;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import org.junit.*;
import org.junit.rules.Timeout;

// socat plays the radio: the library opens target/ttyXBee, the test uses target/ttyDevice.
public class XBeeSerialMockTest {

  static final String PORT = new File("target/ttyXBee").getAbsolutePath();
  static final String DEVICE = new File("target/ttyDevice").getAbsolutePath();
  static Process socat;
  static DataInputStream fromDevice;
  static OutputStream toDevice;
  XBeeSerialMock xbee;

  @Rule
  public Timeout timeout = Timeout.seconds(20);

  @BeforeClass
  public static void startSocat() throws Exception {
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT,
            "pty,raw,echo=0,link=" + DEVICE).inheritIO().start();
    // Wait until socat has created both links, since opening a missing path would fail.
    while (!Files.exists(Paths.get(PORT)) || !Files.exists(Paths.get(DEVICE))) {
      Thread.sleep(50);
    }
    // This is set before any mock is created, so RXTX lists the link path as a serial port.
    System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
    fromDevice = new DataInputStream(new FileInputStream(DEVICE));
    toDevice = new FileOutputStream(DEVICE);
  }

  @AfterClass
  public static void stopSocat() {
    socat.destroy();
  }

  @Before
  public void open() {
    // With packet size 4, each incoming packet is 6 bytes: two address bytes, then four payload
    // bytes.
    xbee = new XBeeSerialMock(PORT, 4);
    xbee.initialize();
  }

  @After
  public void close() {
    xbee.close();
  }

  private void sendAndExpect(byte[] payload, byte[] frame) throws IOException {
    // Per the expected frames, the second constructor byte (9) goes out first, then 7, then the
    // payload length.
    xbee.send(new XBeeSerialMock.MockMessageOut((byte) 7, (byte) 9, payload));
    byte[] got = new byte[frame.length];
    fromDevice.readFully(got);
    assertArrayEquals(frame, got);
  }

  @Test
  public void sendsHighAddressLowAddressLengthPayload() throws IOException {
    sendAndExpect(new byte[]{1, 2, 3}, new byte[]{9, 7, 3, 1, 2, 3});
  }

  @Test
  public void receivesPacketsArrivingInPieces() throws Exception {
    // This holds one whole packet and the first 3 bytes of the next, so the mock must join the
    // second packet across two reads.
    toDevice.write(new byte[]{5, 0, 10, 11, 12, 13, 6, 1, 20});
    Thread.sleep(200);
    toDevice.write(new byte[]{21, 22, 23});
    XBeeSerialMock.MockMessageIn in = xbee.getPacket();
    assertEquals("Packet(To_RemoteAddress16: [5, 0], Payload: [10, 11, 12, 13]", in.toString());
    in = xbee.getPacket();
    assertEquals(6, in.remoteAddressL);
    assertEquals(1, in.remoteAddressM);
    assertArrayEquals(new byte[]{20, 21, 22, 23}, in.payload);
  }

  @Test
  public void reopensPortAfterClose() throws IOException {
    // The port is closed, then reopened by a new mock through open(), which @After closes.
    xbee.close();
    open();
    sendAndExpect(new byte[]{4}, new byte[]{9, 7, 1, 4});
  }

  @Test
  public void wrongPortNameThrows() {
    IllegalStateException ex = assertThrows(IllegalStateException.class,
        () -> new XBeeSerialMock("/dev/noSuchXBee", 4).initialize());
    assertTrue(ex.getCause() instanceof gnu.io.NoSuchPortException);
  }

  @Test
  public void hasPacketOnlyOnceWholePacketQueued() throws Exception {
    toDevice.write(new byte[]{1, 0, 1, 2});
    Thread.sleep(500);
    assertFalse(xbee.hasPacket());
    toDevice.write(new byte[]{3, 4});
    while (!xbee.hasPacket()) {
      Thread.sleep(10);
    }
    assertArrayEquals(new byte[]{1, 2, 3, 4}, xbee.getPacket().payload);
  }

  @Test
  public void keepsEveryByteWhenQueueFills() throws Exception {
    // 1800 bytes make 300 packets of 6, with byte i = i/6 + i%6. For example, packet 2 is {2, 3,
    // 4, 5, 6, 7}: the low address is 2 and the payload is {4, 5, 6, 7}.
    byte[] packets = new byte[1800];
    for (int i = 0; i < packets.length; i++) {
      packets[i] = (byte) (i / 6 + i % 6);
    }
    toDevice.write(packets);
    Thread.sleep(500);
    for (int p = 0; p < 300; p++) {
      XBeeSerialMock.MockMessageIn in = xbee.getPacket();
      assertEquals((byte) p, in.remoteAddressL);
      assertArrayEquals(new byte[]{(byte) (p + 2), (byte) (p + 3), (byte) (p + 4),
          (byte) (p + 5)}, in.payload);
    }
  }
}
