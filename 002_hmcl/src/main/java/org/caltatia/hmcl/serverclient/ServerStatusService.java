/*
 * Runs the Minecraft server-list ping over a plain socket. It sends a handshake asking for status
 * and an empty status request, then reads the JSON answer for the player counts. A ping carrying a
 * timestamp follows, and its echo gives the latency. Queries run on a cached pool of daemon
 * threads and come back as a CompletableFuture. writePacket and readPacket frame every packet with
 * a VarInt length, using writeVarInt and readVarInt.
 */
package org.caltatia.hmcl.serverclient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

/// Asks a Minecraft server for its status with the server-list ping.
@NotNullByDefault
public final class ServerStatusService {
    /**
     * Used when the address contains no colon.
     */
    private static final int DEFAULT_PORT = 25565;
    /// The protocol version of Minecraft 1.20.1.
    private static final int PROTOCOL_VERSION = 763;
    /**
     * Bounds both the connect and, through setSoTimeout, each blocking read.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Daemon threads, so a query still waiting out its timeout does not keep the JVM alive at
     * exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "server-status");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * latency is in milliseconds; error is null exactly when online is true.
     */
    public record Status(boolean online, int onlinePlayers, int maxPlayers, long latency, @Nullable String error) {
    }

    private ServerStatusService() {
    }

    /// Queries `host` or `host:port` off the JavaFX thread. A server that can't be reached completes
    /// the future exceptionally; one whose answer is unreadable gives an offline status with the error.
    public static CompletableFuture<Status> queryAsync(String address) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // query lets only connection-stage failures escape; checked ones are rethrown
                // unchecked so supplyAsync can complete the future exceptionally.
                return query(address);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, EXECUTOR);
    }

    private static Status query(String address) throws IOException {
        // lastIndexOf takes the port after the final colon: "mc.example:25566" gives host
        // mc.example and port 25566, while "mc.example" gives port 25565. A non-numeric port
        // throws NumberFormatException before any socket opens, which also fails the future.
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
        try (Socket socket = new Socket()) {
            // This is outside the inner try, so an unreachable server fails the future instead of
            // giving an offline status.
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            // Buffered so that a packet's length and body leave together at writePacket's flush.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            try {
                ByteArrayOutputStream handshake = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(handshake);
                writeVarInt(data, PROTOCOL_VERSION);
                writeString(data, host);
                // writeShort sends the low 16 bits, so ports above 32767 still go out as the right
                // unsigned bytes.
                data.writeShort(port);
                // Next state 1 asks for status rather than login.
                writeVarInt(data, 1);
                writePacket(out, 0x00, handshake.toByteArray());
                // The status request is packet id 0 with no fields.
                writePacket(out, 0x00, new byte[0]);

                DataInputStream status = readPacket(in, 0x00);
                // The status packet holds one VarInt-prefixed UTF-8 string, the JSON document.
                byte[] json = new byte[readVarInt(status)];
                status.readFully(json);
                // Only players.online and players.max are read; a JSON without players leads to a
                // NullPointerException, which the catch turns into an offline status.
                JsonObject players = JsonParser.parseString(new String(json, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("players");

                // The nanoTime value is the ping payload, and the server must echo the same 8
                // bytes back.
                long sent = System.nanoTime();
                writePacket(out, 0x01, ByteBuffer.allocate(Long.BYTES).putLong(sent).array());
                if (readPacket(in, 0x01).readLong() != sent) throw new IOException("The ping answer does not match");
                // Nanoseconds to milliseconds, truncated: 12_700_000 ns gives 12.
                long latency = (System.nanoTime() - sent) / 1_000_000;
                return new Status(true, players.get("online").getAsInt(), players.get("max").getAsInt(), latency, null);
            } catch (IOException | RuntimeException e) {
                return new Status(false, 0, 0, 0, "Unreadable server answer: " + e.getMessage());
            }
        }
    }

    /**
     * Frame layout: VarInt length of id plus data, then the VarInt id, then the data. The empty
     * status request is therefore the bytes 0x01 0x00.
     */
    private static void writePacket(DataOutputStream out, int id, byte[] data) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream packetData = new DataOutputStream(packet);
        writeVarInt(packetData, id);
        packetData.write(data);
        // The length counts the id's VarInt bytes too, which is why the packet is assembled in a
        // buffer first.
        writeVarInt(out, packet.size());
        out.write(packet.toByteArray());
        out.flush();
    }

    private static DataInputStream readPacket(DataInputStream in, int expectedId) throws IOException {
        int length = readVarInt(in);
        // Rejects zero, negative and anything above 2 MiB (1 << 21 = 2,097,152) before allocating
        // the array.
        if (length <= 0 || length > 1 << 21) throw new IOException("Bad packet length " + length);
        byte[] packet = new byte[length];
        in.readFully(packet);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(packet));
        // The returned stream sits just past the id, at the packet's fields.
        int id = readVarInt(data);
        if (id != expectedId) throw new IOException("Expected packet " + expectedId + " but got " + id);
        return data;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Writes seven bits per byte, low bits first, with the high bit set on all but the last
        // byte. For example, 763 becomes 0xFB 0x05.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            // The unsigned shift lets a negative value run out of set bits after five bytes
            // instead of looping forever.
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // An int fits in at most five bytes (shifts 0 to 28), so a sixth byte is refused.
            if (shift >= 35) throw new IOException("VarInt is too long");
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
