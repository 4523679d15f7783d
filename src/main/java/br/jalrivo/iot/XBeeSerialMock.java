/*
 * Turns an RXTX serial port into fixed-size inbound packets and length-framed outbound messages.
 * initialize opens the port at 9600 baud, 8N1, and registers this object as its listener. From
 * then on, serialEvent copies each chunk of received bytes into a bounded byte deque. getPacket
 * drains that deque on the caller's thread, while send writes framed messages straight to the
 * output stream. initialize must run first, because the port and both streams stay null until
 * then.
 */
package br.jalrivo.iot;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class XBeeSerialMock implements SerialPortEventListener {

  private final String comPortString;
  private SerialPort port;
  private InputStream input;
  private OutputStream output;
  private byte[] bbuffer = new byte[1024];
  private final BlockingDeque<Byte> byteDeque;
  final int packetSize;

  public XBeeSerialMock(String comPortString, int packetSize) {
    this.comPortString = comPortString;
    // Capacity is 1024 bytes; when the deque is full, putLast blocks the listener thread until
    // getPacket removes bytes.
    byteDeque = new LinkedBlockingDeque<>(1024);
    this.packetSize = packetSize;
  }

  public void initialize() {
    try {
      CommPortIdentifier ident = CommPortIdentifier.
              getPortIdentifier(comPortString);
      port = (SerialPort) ident.open("XBeeSerialMock", 1000);

      port.setSerialPortParams(9600, SerialPort.DATABITS_8,
              SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      port.addEventListener(this);
      port.notifyOnDataAvailable(true);
      output = port.getOutputStream();
      input = port.getInputStream();
    } catch (Exception ex) {

      throw new IllegalStateException(ex);
    }

  }

  @Override
  public synchronized void serialEvent(SerialPortEvent oEvent) {
    try {
      switch (oEvent.getEventType()) {
        case SerialPortEvent.DATA_AVAILABLE:
          // Reads at most 1024 bytes per event; a result of -1 skips the loop, so nothing is
          // queued.
          int n = input.read(bbuffer);
          for (int i = 0; i < n; i++) {
            byteDeque.putLast(bbuffer[i]);
          }
          break;
      }
    } catch (Exception e) {
      System.err.println(e.toString());
    }
  }

  // Blocks until the whole buffer has been filled from the received bytes.
  private void getBytes(byte[] buffer) {
    Byte b;
    for (int i = 0; i < buffer.length; i++) {

      // Polls every 10 ms; an interrupt is swallowed, so this keeps waiting until a byte arrives.
      while ((b = byteDeque.pollFirst()) == null) {
        try {
          Thread.sleep(10);
        } catch (Exception ex) {
        }
      }
      buffer[i] = b;
    }
  }

  private void send(byte[] bytes) {
    try {
      output.write(bytes);
      output.flush();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  // A packet is two address bytes followed by packetSize payload bytes.
  public MockMessageIn getPacket() {
    // With packetSize 4, six bytes are read, and bytes 2 through 5 become the payload.
    byte[] buffer = new byte[packetSize + 2];
    getBytes(buffer);
    ByteBuffer bb = ByteBuffer.allocate(packetSize);
    bb.put(buffer, 2, packetSize);
    // The first received byte becomes remoteAddressL and the second remoteAddressM.
    return new MockMessageIn(buffer[0], buffer[1], bb.array());
  }

  /**
   * True once a whole packet is queued, so getPacket will not block.
   */
  public boolean hasPacket() {
    // Counts raw queued bytes, so it says nothing about where a packet boundary lies.
    return byteDeque.size() >= packetSize + 2;
  }

  public void send(MockMessageOut message) {
    try {
      // The frame is high address, low address, payload length, then payload, so a 3-byte payload
      // gives 6 bytes.
      ByteBuffer bb = ByteBuffer.allocate(message.payload.length+3);
      // The high byte goes first, although the constructor takes the low byte first.
      bb.put(message.myAddressM);
      bb.put(message.myAddressL);
      bb.put((byte)message.payload.length);
      bb.put(message.payload);
      send(bb.array());
    } catch (Exception ex) {
      throw ex;
    }
  }

  public void close() {
    port.close();
  }

  public static class MockMessageOut {

    public final byte[] payload;
    public final byte myAddressL;
    public final byte myAddressM;

    public MockMessageOut(byte myL, byte myM, byte[] message) {
      payload = message;
      myAddressL = myL;
      myAddressM = myM;
    }

  }

  public static class MockMessageIn extends MockMessageOut {

    public final byte remoteAddressL;
    public final byte remoteAddressM;

    @Override
    public String toString() {
      return new StringBuilder("Packet(To_RemoteAddress16: ")
              .append(Arrays.toString(new byte[]{remoteAddressL, remoteAddressM}))
              .append(", Payload: ")
              .append(Arrays.toString(payload)).toString();
    }

    public MockMessageIn(int remoteL, int remoteM, byte[] message) {
      // The local address is fixed at low 0, high 1.
      super((byte)0, (byte)1, message);
      remoteAddressL = (byte) (remoteL & 0xFF);
      remoteAddressM = (byte) (remoteM & 0xFF);
    }

  }

}
