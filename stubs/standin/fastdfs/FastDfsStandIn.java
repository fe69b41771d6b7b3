/*
 * Stand-in for a FastDFS tracker and storage server (none is served by a package registry):
 * one loopback port answers the part of the protocol that the org.csource client uses -
 * query store storage (no group), query fetch storage, upload file, download file and quit.
 * Files live in a folder: a file put into it is served as GROUP + "/" + its relative path.
 * Run: java -cp target/classes standin.fastdfs.FastDfsStandIn PORT FOLDER
 */
package standin.fastdfs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

/**
 * The tracker and storage roles share this one port, whereas FastDFS runs them as separate
 * servers.
 */
public class FastDfsStandIn implements Runnable, AutoCloseable {
    public static final String GROUP = "group1";

    private static final byte CMD_RESP = 100;
    private static final byte CMD_QUIT = 82;
    private static final byte CMD_QUERY_STORE = 101;
    private static final byte CMD_QUERY_FETCH = 102;
    private static final byte CMD_UPLOAD = 11;
    private static final byte CMD_DOWNLOAD = 14;
    private static final byte ENOENT = 2;
    private static final byte EINVAL = 22;
    private static final int GROUP_LEN = 16;
    private static final int IP_LEN = 15;
    private static final int EXT_LEN = 6;

    private final ServerSocket server;
    private final File folder;

    public FastDfsStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "fastdfs-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        try (FastDfsStandIn s = new FastDfsStandIn(Integer.parseInt(args[0]), new File(args[1]))) {
            System.out.println("FastDFS stand-in on " + s.getTracker() + ", folder " + s.folder.getAbsolutePath());
            Thread.currentThread().join();
        }
    }

    /** @return host:port, as the tracker_server setting takes it */
    public String getTracker() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(() -> serve(socket), "fastdfs-stand-in-conn").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                long len = in.readLong();
                byte cmd = in.readByte();
                in.readByte();
                if (cmd == CMD_QUIT) {
                    return;
                }
                byte[] body = new byte[(int) len];
                in.readFully(body);
                handle(cmd, body, out);
                out.flush();
            }
        } catch (EOFException e) {
            // client went away
        } catch (IOException e) {
            System.err.println("FastDFS stand-in: " + e);
        }
    }

    private void handle(byte cmd, byte[] body, DataOutputStream out) throws IOException {
        switch (cmd) {
            case CMD_QUERY_STORE:
                reply(out, 0, concat(storageAddress(), new byte[]{0}));
                break;
            case CMD_QUERY_FETCH:
                reply(out, 0, storageAddress());
                break;
            // The store path index is skipped, so every upload goes into the one folder under
            // data/ with a random UUID name.
            case CMD_UPLOAD: {
                // store path index (1), file size (8), extension (6), content
                int size = (int) readLong(body, 1);
                String ext = text(body, 9, EXT_LEN);
                String name = "data/" + UUID.randomUUID() + (ext.isEmpty() ? "" : "." + ext);
                File file = new File(folder, name);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), Arrays.copyOfRange(body, 9 + EXT_LEN, 9 + EXT_LEN + size));
                reply(out, 0, concat(fixed(GROUP, GROUP_LEN), name.getBytes(StandardCharsets.UTF_8)));
                break;
            }
            // The offset and length fields are ignored and the whole file is always sent, whereas
            // a FastDFS storage server returns only the requested range.
            case CMD_DOWNLOAD: {
                // offset (8), length (8), group (16), file name
                String name = new String(body, 16 + GROUP_LEN, body.length - 16 - GROUP_LEN, StandardCharsets.UTF_8);
                File file = new File(folder, name);
                if (!GROUP.equals(text(body, 16, GROUP_LEN)) || !file.isFile()) {
                    reply(out, ENOENT, new byte[0]);
                } else {
                    reply(out, 0, Files.readAllBytes(file.toPath()));
                }
                break;
            }
            default:
                reply(out, EINVAL, new byte[0]);
        }
    }

    private byte[] storageAddress() {
        byte[] port = new byte[8];
        writeLong(port, server.getLocalPort());
        return concat(concat(fixed(GROUP, GROUP_LEN), fixed(server.getInetAddress().getHostAddress(), IP_LEN)), port);
    }

    private static void reply(DataOutputStream out, int status, byte[] body) throws IOException {
        // the client reads a header in one read: it goes out whole, with the body, at the flush
        out.writeLong(body.length);
        out.writeByte(CMD_RESP);
        out.writeByte(status);
        out.write(body);
    }

    private static byte[] fixed(String s, int len) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), len);
    }

    private static String text(byte[] b, int from, int len) {
        String s = new String(b, from, len, StandardCharsets.UTF_8);
        int zero = s.indexOf('\0');
        return zero < 0 ? s : s.substring(0, zero);
    }

    private static long readLong(byte[] b, int from) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[from + i] & 0xff);
        }
        return v;
    }

    private static void writeLong(byte[] b, long v) {
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
