// A stand-in for a DM8 database server, for running and testing this project where no DM server can be had.
// It speaks just enough of DM's wire protocol, as the DM JDBC driver 8.1.2.192 uses it, for the driver to
// start up (UTF-8, message version 9, no encryption, no CRC), log in (any user and password; the first schema
// is the user name in upper case), allocate, prepare and execute statements, and switch schema with
// `set schema NAME`. It keeps no tables: a select gives an empty result with no columns and no rows.
// It prints one line per SQL statement received: the current schema, a colon, the SQL.
// Run: java stubs/DmServer.java [port]   (port 5236 when none is given; loopback only)

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmServer implements Runnable {
    static final short LOGIN = 1, STMT_ALLOCATE = 3, PREPARE = 5, EXECUTE = 6, EXECUTE2 = 13, STARTUP = 200;
    static final short TYPE_SET_SCHEMA = 153, TYPE_SELECT = 160;
    static final Pattern SET_SCHEMA = Pattern.compile("(?is)\\s*set\\s+schema\\s+(\"[^\"]+\"|[^\\s;]+)\\s*;?\\s*");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5236;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("DM stand-in listening on " + server.getLocalSocketAddress());
        while (true) {
            new Thread(new DmServer(server.accept())).start();
        }
    }

    private final Socket socket;
    private final Map<Integer, String> statements = new HashMap<>();
    private String schema;
    private int handles;

    DmServer(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] request = new byte[64];
            while (true) {
                in.readFully(request);
                ByteBuffer header = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
                byte[] body = new byte[header.getInt(6)];
                in.readFully(body);
                ByteBuffer reply = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
                ByteArrayOutputStream replyBody = new ByteArrayOutputStream();
                answer(header, body, reply, replyBody);
                reply.putInt(6, replyBody.size());
                byte checksum = 0;
                for (int i = 0; i < 19; i++) {
                    checksum ^= reply.get(i);
                }
                reply.put(19, checksum);
                out.write(reply.array());
                replyBody.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            // the driver closed the connection
        }
    }

    private void answer(ByteBuffer header, byte[] body, ByteBuffer reply, ByteArrayOutputStream replyBody) throws IOException {
        int handle = header.getInt(0);
        short command = header.getShort(4);
        reply.putInt(0, handle).putShort(4, command);
        switch (command) {
            case STARTUP:
                reply.putInt(28, 1).putShort(48, (short) 9);
                replyBody.write(new byte[16]);
                writeString(replyBody, "8.1.2.192");
                break;
            case LOGIN:
                schema = new String(body, 4, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(0), StandardCharsets.UTF_8).toUpperCase();
                reply.putInt(29, 1);
                replyBody.write(new byte[16]);
                for (String field : new String[] {"DMSERVER", schema, "", ""}) {
                    writeString(replyBody, field);
                }
                replyBody.write(new byte[12]);
                writeString(replyBody, "");
                writeString(replyBody, "DAMENG");
                replyBody.write(new byte[28]);
                break;
            case STMT_ALLOCATE:
                reply.putInt(0, ++handles);
                break;
            case PREPARE:
                int end = 0;
                while (end < body.length && body[end] != 0) {
                    end++;
                }
                String sql = new String(body, 0, end, StandardCharsets.UTF_8);
                statements.put(handle, sql);
                System.out.println(schema + ": " + sql);
                if (header.get(21) == 0) {
                    reply.putShort(20, isSelect(sql) ? TYPE_SELECT : 0);
                    break;
                }
                // execute now: the same reply as an execute
            case EXECUTE:
            case EXECUTE2:
                execute(statements.get(handle), reply, replyBody);
                break;
            default:
                break;
        }
    }

    private void execute(String sql, ByteBuffer reply, ByteArrayOutputStream replyBody) throws IOException {
        Matcher setSchema = SET_SCHEMA.matcher(sql);
        if (setSchema.matches()) {
            String name = setSchema.group(1);
            schema = name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
            reply.putShort(20, TYPE_SET_SCHEMA);
            writeString(replyBody, schema);
        } else if (isSelect(sql)) {
            reply.putShort(20, TYPE_SELECT);
        }
    }

    private static boolean isSelect(String sql) {
        return sql.trim().toLowerCase().startsWith("select");
    }

    private static void writeString(ByteArrayOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
        out.write(bytes);
    }
}
