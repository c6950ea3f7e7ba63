/*
 * FLDevice: a plain stand-in for the robot controller's flashing service, a device these machines
 * lack. It is not the device: it speaks only flashloader2's side of the wire on TCP port 4243 of
 * the loopback address (32-byte headers of eight big-endian ints in FLHdr's field order), keeps
 * the bytes that KFLASH_WRITE and KFLASH_SMALL_ADD carry at their address, and on KFLASH_REBOOT
 * writes them, lowest address first, to the file named by its one argument.
 *
 * Start it with: java stubs/FLDevice.java flashed.bin
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

public class FLDevice
{
    static final int KFLASH_INIT = 1;
    static final int KFLASH_WRITE = 2;
    static final int KFLASH_REBOOT = 6;
    static final int KFLASH_SMALL_INIT = 11;
    static final int KFLASH_SMALL_ADD = 12;
    static final int KFLASH_ACK = 100;
    static final int KFLASH_ERR = -1;
    static final int PKT_KFLASH = 200;
    static final int HDRSIZE = 32;

    /** The device's memory: each chunk's bytes under its address, shared by all connections. */
    static final TreeMap<Integer, byte[]> memory = new TreeMap<>();
    static String imageFile;

    public static void main(String[] args) throws IOException
    {
        imageFile = args[0];
        ServerSocket server = new ServerSocket(4243, 50, InetAddress.getLoopbackAddress());
        System.out.println("FLDevice listening on " + server.getLocalSocketAddress());
        while (true)
        {
            Socket skt = server.accept();
            new Thread(() -> serve(skt)).start();
        }
    }

    /** Serves one connection until the loader closes it or sends KFLASH_REBOOT. */
    static void serve(Socket skt)
    {
        try (skt)
        {
            DataInputStream is = new DataInputStream(new BufferedInputStream(skt.getInputStream()));
            DataOutputStream os = new DataOutputStream(skt.getOutputStream());
            boolean failed = false;
            while (true)
            {
                // pkt, size, id, reserved, proc, address, len, checksum
                int[] hdr = new int[8];
                for (int i = 0; i < hdr.length; i++)
                    hdr[i] = is.readInt();
                int proc = hdr[4], address = hdr[5], len = hdr[6], checksum = hdr[7];
                if (proc == KFLASH_INIT || proc == KFLASH_SMALL_INIT)
                {
                    // a new image starts
                    synchronized (memory) { memory.clear(); }
                }
                if (proc == KFLASH_WRITE || proc == KFLASH_SMALL_ADD)
                {
                    byte[] data = new byte[len];
                    is.readFully(data);
                    int sum = 0;
                    for (byte b : data)
                        sum += b & 0xff;
                    if (sum != checksum)
                        failed = true;
                    else
                        synchronized (memory) { memory.put(address, data); }
                }
                if (proc == KFLASH_REBOOT)
                {
                    reboot();
                    return;
                }
                if (proc != KFLASH_SMALL_ADD)
                {
                    int[] reply = { PKT_KFLASH, HDRSIZE, hdr[2], 0, failed ? KFLASH_ERR : KFLASH_ACK, address, 0, 0 };
                    for (int v : reply)
                        os.writeInt(v);
                    os.flush();
                    failed = false;
                }
            }
        }
        catch (IOException e)
        {
            // the loader closed the connection
        }
    }

    /** Writes the kept bytes in address order to the image file. */
    static void reboot() throws IOException
    {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        synchronized (memory)
        {
            for (byte[] data : memory.values())
                image.write(data);
        }
        Files.write(Paths.get(imageFile), image.toByteArray());
        System.out.println("FLDevice: rebooting, wrote " + image.size() + " bytes to " + imageFile);
    }
}
