// Stand-in for the USB light controller: speaks its framed protocol on stdin/stdout
// (0x7E, command, length low, length high, data, 0xE7) and logs each light frame on stderr.
// Run: java stubs/TlmDevice.java LIGHTS [TLMC|TLM2]
import java.io.DataInputStream;
import java.io.IOException;

public class TlmDevice {
  public static void main(String[] args) throws IOException {
    int lights = Integer.parseInt(args[0]);
    String variant = args.length > 1 ? args[1] : "TLM2";
    DataInputStream in = new DataInputStream(System.in);
    while (true) {
      if (in.readUnsignedByte() != 0x7E) continue;
      int cmd = in.readUnsignedByte();
      int len = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
      byte[] data = new byte[len];
      in.readFully(data);
      if (in.readUnsignedByte() != 0xE7) continue;
      if (cmd == 0xF0) {				// status: '3' 'W' variant, 0, 0, light count
        byte[] r = {0x7E, (byte) 0xF1, 10, 0, '3', 'W', 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xE7};
        for (int i = 0; i < 4; i++) r[6 + i] = (byte) variant.charAt(i);
        if (variant.equals("TLMC")) r[12] = (byte) lights;
        else { r[12] = (byte) (lights >> 8); r[13] = (byte) lights; }
        System.out.write(r);
        System.out.flush();
      }
      if (cmd == 0x06) {				// flags, then R, G, B per light
        StringBuilder line = new StringBuilder("frame");
        for (int i = 1; i + 2 < len; i += 3)
          line.append(String.format(" %02x%02x%02x", data[i], data[i + 1], data[i + 2]));
        System.err.println(line);
      }
    }
  }
}
