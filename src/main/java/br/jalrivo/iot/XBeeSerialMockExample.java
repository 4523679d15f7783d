package br.jalrivo.iot;

// Example: sends a text, then prints the given number of received packets.
// Args: port name, packet size, number of packets, message text.
public class XBeeSerialMockExample {

  public static void main(String[] args) {
    XBeeSerialMock xbee = new XBeeSerialMock(args[0], Integer.parseInt(args[1]));
    xbee.initialize();
    xbee.send(new XBeeSerialMock.MockMessageOut((byte) 0, (byte) 1, args[3].getBytes()));
    for (int i = 0; i < Integer.parseInt(args[2]); i++) {
      System.out.println(xbee.getPacket());
    }
    xbee.close();
  }

}
