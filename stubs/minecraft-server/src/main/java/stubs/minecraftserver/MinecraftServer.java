// Stand-in for a Minecraft server: answers the handshake, the status request and the ping of the server list.
package stubs.minecraftserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one client at a time, on loopback only, with a fixed status; a real server serves many at
 * once and by default listens on all interfaces.
 */
public final class MinecraftServer implements AutoCloseable {
    private final ServerSocket socket;
    private final String status;

    /** Listens on the loopback port (0 for any free one) and reports these player counts. */
    public MinecraftServer(int port, int onlinePlayers, int maxPlayers) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        status = "{\"version\":{\"name\":\"1.20.1\",\"protocol\":763},\"players\":{\"max\":" + maxPlayers
                + ",\"online\":" + onlinePlayers + "},\"description\":{\"text\":\"A Minecraft server stand-in\"}}";
        Thread thread = new Thread(this::serve, "minecraft-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(5000);
                answer(new DataInputStream(client.getInputStream()),
                        new DataOutputStream(new BufferedOutputStream(client.getOutputStream())));
            } catch (EOFException e) {
                // The client hung up after its ping.
            } catch (IOException e) {
                if (!socket.isClosed()) System.out.println("Client connection ended: " + e.getMessage());
            }
        }
    }

    private void answer(DataInputStream in, DataOutputStream out) throws IOException {
        DataInputStream handshake = readPacket(in);
        readVarInt(handshake); // packet id
        readVarInt(handshake); // protocol version
        handshake.skipNBytes(readVarInt(handshake));
        handshake.readUnsignedShort();
        // Any next state but status ends the connection here; a real server goes on to handle
        // login (state 2).
        if (readVarInt(handshake) != 1) return;
        while (true) {
            DataInputStream packet = readPacket(in);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(reply);
            // Any other packet id counts as a ping, and the loop keeps answering; a vanilla server
            // closes the connection after the pong.
            if (packet.readUnsignedByte() == 0x00) {
                data.writeByte(0x00);
                byte[] json = status.getBytes(StandardCharsets.UTF_8);
                writeVarInt(data, json.length);
                data.write(json);
            } else {
                data.writeByte(0x01);
                data.writeLong(packet.readLong());
            }
            writeVarInt(out, reply.size());
            out.write(reply.toByteArray());
            out.flush();
        }
    }

    private static DataInputStream readPacket(DataInputStream in) throws IOException {
        byte[] packet = new byte[readVarInt(in)];
        in.readFully(packet);
        return new DataInputStream(new ByteArrayInputStream(packet));
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt is too long");
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Arguments: port, online players, max players. */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(args.length > 0 ? Integer.parseInt(args[0]) : 25565,
                args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 20);
        System.out.println("Minecraft server stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
