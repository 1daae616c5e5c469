/*
 * Stand-in for the message server that MessageClient logs in to: no real one can be had, so this
 * one file, on the JDK alone, speaks the wire format that MessageParser writes and reads. It listens
 * on loopback only. It keeps the server's rules: users and passwords come from the properties file;
 * a login answers status 1 for an unknown user or a wrong password, and 2 for a client clock further
 * off than the allowed skew; a second login of a user kicks the older connection out; a chat for a
 * user who is not logged in is held until that user logs in.
 *
 * Start: java stubs/MessageServer.java PORT USERS_FILE [ALLOWED_SKEW_MS]
 * USERS_FILE is a properties file, one user=password a line; the skew defaults to 300000 ms.
 * It prints one line for each packet that it receives.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MessageServer {
    static final Charset GBK = Charset.forName("GBK");
    static final int HEAD = 0x1D02, HEAD_LENGTH = 28;
    static final int AUTHOR = 0x0001, QUIT = 0x0002, CHAT = 0x0003, ACT = 0x0004, RESP = 0x8000;
    static final String[] WORDS = { null, "Author", "Quit", "Chat", "Act" };

    static Properties users = new Properties();
    static long allowedSkew = 300000;
    /** Logged-in connections by user name, and chats held for users who are not connected. */
    static final Map<String, Connection> online = new HashMap<>();
    static final Map<String, List<byte[]>> held = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/MessageServer.java PORT USERS_FILE [ALLOWED_SKEW_MS]");
            System.exit(2);
        }
        try (Reader in = new FileReader(args[1])) {
            users.load(in);
        }
        if (args.length > 2) allowedSkew = Long.parseLong(args[2]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("MessageServer listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(new Connection(socket)).start();
        }
    }

    static String words(int cmd) {
        int base = cmd & ~RESP;
        String word = base > 0 && base < WORDS.length ? WORDS[base] : "Unknown command " + cmd;
        return (cmd & RESP) != 0 ? word + " response" : word;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static byte[] packet(int cmd, byte[] uuid, byte[] content) {
        return ByteBuffer.allocate(HEAD_LENGTH + content.length).putShort((short) HEAD).putShort((short) cmd)
                .putInt(0).put(uuid).putInt(content.length).put(content).array();
    }

    static String name(ByteBuffer content) {
        byte[] bytes = new byte[content.get() & 0xFF];
        content.get(bytes);
        return new String(bytes, GBK);
    }

    static class Connection implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        String user;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(byte[] packet) throws IOException {
            out.write(packet);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] head = new byte[HEAD_LENGTH];
                    in.readFully(head);
                    ByteBuffer h = ByteBuffer.wrap(head);
                    if ((h.getShort() & 0xFFFF) != HEAD) throw new IOException("bad packet head");
                    int cmd = h.getShort() & 0xFFFF;
                    h.getInt();
                    byte[] uuid = new byte[16];
                    h.get(uuid);
                    byte[] content = new byte[h.getInt()];
                    in.readFully(content);
                    if (!handle(cmd, uuid, content)) break;
                }
            } catch (IOException e) {
                // the peer closed, or the packet was bad: the connection ends
            } finally {
                close();
                synchronized (online) {
                    if (user != null && online.get(user) == this) online.remove(user);
                }
            }
        }

        /** Handles one packet; false ends the connection. */
        boolean handle(int cmd, byte[] uuid, byte[] content) throws IOException {
            ByteBuffer c = ByteBuffer.wrap(content);
            String line = (user == null ? "-" : user) + " " + words(cmd) + " " + hex(uuid);
            String to = null;
            byte[] text = null;
            if (cmd == CHAT) {
                String from = name(c);
                to = name(c);
                text = new byte[c.remaining()];
                c.get(text);
                line += " " + from + " " + to + " " + new String(text, GBK);
            }
            System.out.println(line);
            if (user == null) return cmd == AUTHOR && login(uuid, c);
            switch (cmd) {
            case CHAT:
                chat(uuid, to, text);
                return true;
            case ACT:
                send(packet(ACT | RESP, uuid, new byte[0]));
                return true;
            case QUIT:
                send(packet(QUIT | RESP, uuid, new byte[0]));
                return false;
            case QUIT | RESP:
                return false;
            default:
                return true; // a chat response is only printed
            }
        }

        boolean login(byte[] uuid, ByteBuffer c) throws IOException {
            String name = name(c), password = name(c);
            long clientTime = c.getLong();
            byte status = 0;
            if (!password.equals(users.getProperty(name))) status = 1;
            else if (Math.abs(System.currentTimeMillis() - clientTime) > allowedSkew) status = 2;
            send(packet(AUTHOR | RESP, uuid, new byte[] { status }));
            if (status != 0) return false;
            Connection older;
            List<byte[]> waiting;
            synchronized (online) {
                user = name;
                older = online.put(name, this);
                waiting = held.remove(name);
            }
            if (older != null) {
                byte[] reason = "kicked out: the same user logged in again".getBytes(GBK);
                byte[] kick = ByteBuffer.allocate(1 + reason.length).put((byte) 1).put(reason).array();
                try {
                    older.send(packet(QUIT, newUuid(), kick));
                } catch (IOException e) {
                    older.close();
                }
            }
            if (waiting != null) {
                for (byte[] p : waiting) send(p);
            }
            return true;
        }

        void chat(byte[] uuid, String to, byte[] text) throws IOException {
            byte[] from = user.getBytes(GBK), toBytes = to.getBytes(GBK);
            byte[] forward = packet(CHAT, uuid, ByteBuffer.allocate(2 + from.length + toBytes.length + text.length)
                    .put((byte) from.length).put(from).put((byte) toBytes.length).put(toBytes).put(text).array());
            send(packet(CHAT | RESP, uuid, new byte[0]));
            Connection recipient;
            synchronized (online) {
                recipient = online.get(to);
                if (recipient == null) held.computeIfAbsent(to, k -> new ArrayList<>()).add(forward);
            }
            if (recipient != null) {
                try {
                    recipient.send(forward);
                } catch (IOException e) {
                    recipient.close();
                }
            }
        }
    }

    static byte[] newUuid() {
        java.util.UUID u = java.util.UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }
}
