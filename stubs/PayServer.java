/*
 * Stand-in for the game's online server (/payServer.do). It is not the real server, which is not
 * part of the project: it keeps accounts and submitted scores in memory and answers the six
 * commands the game sends, in the game's binary layout.
 *
 * Run: java stubs/PayServer.java <port>     (then set payServer=127.0.0.1:<port> in /data/config.txt)
 *
 * Request body: short command, then the fields the game writes (writeUTF strings):
 *   3  login          name, password
 *   4  register       name, password, phone, nickName
 *   8  rank list      version, byte, name, short first, short count
 *   9  account update version, name, password, byte
 *   14 score upload   name, password, version, byte, int score, cid, stats text, int
 *   15 profile edit   name, password, phone, nickName
 * Reply: short command, byte ok (1 = done), UTF message. The login and account-update messages
 * carry the profile as nickName= and phoneNumber= lines; the rank list is a rank: ... rankEnd
 * table of rank, name, nickName ("0" = none), best score, then yourRank= and yourScore=.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayServer {
    static final class Account {
        String password, phone, nickName;
        int bestScore;
        boolean scored;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        // port 0 takes a free port; the line below tells which
        System.out.println("payServer stand-in on port " + new PayServer().start(port));
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/payServer.do", exchange -> {
            byte[] reply;
            try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
                reply = answer(in);
            } catch (IOException e) {
                reply = encode(0, false, "Bad request");
            }
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized byte[] answer(DataInputStream in) throws IOException {
        int command = in.readShort();
        switch (command) {
            case 3: {
                String name = in.readUTF(), password = in.readUTF();
                Account a = accounts.get(name);
                if (a == null || !a.password.equals(password)) {
                    return encode(command, false, "Tài khoản hoặc mật khẩu sai");
                }
                return encode(command, true, profile(a));
            }
            case 4: {
                String name = in.readUTF(), password = in.readUTF(), phone = in.readUTF(), nick = in.readUTF();
                if (accounts.containsKey(name)) {
                    return encode(command, false, "Tài khoản đã tồn tại");
                }
                Account a = new Account();
                a.password = password;
                a.phone = phone;
                a.nickName = nick;
                accounts.put(name, a);
                return encode(command, true, "Đăng ký thành công");
            }
            case 8: {
                in.readUTF(); // version
                in.readByte();
                String name = in.readUTF();
                int first = in.readShort(), count = in.readShort();
                return encode(command, true, rankList(name, first, count));
            }
            case 9: {
                in.readUTF(); // version
                String name = in.readUTF(), password = in.readUTF();
                Account a = accounts.get(name);
                if (a == null || !a.password.equals(password)) {
                    return encode(command, false, "Tài khoản hoặc mật khẩu sai");
                }
                return encode(command, true, profile(a));
            }
            case 14: {
                String name = in.readUTF(), password = in.readUTF();
                in.readUTF(); // version
                in.readByte();
                int score = in.readInt();
                in.readUTF(); // cid
                in.readUTF(); // kill statistics
                Account a = accounts.get(name);
                if (a == null || !a.password.equals(password)) {
                    return encode(command, false, "Tài khoản hoặc mật khẩu sai");
                }
                if (!a.scored || score > a.bestScore) {
                    a.bestScore = score;
                }
                a.scored = true;
                return encode(command, true, "Gửi điểm thành công");
            }
            case 15: {
                String name = in.readUTF(), password = in.readUTF(), phone = in.readUTF(), nick = in.readUTF();
                Account a = accounts.get(name);
                if (a == null || !a.password.equals(password)) {
                    return encode(command, false, "Tài khoản hoặc mật khẩu sai");
                }
                a.phone = phone;
                a.nickName = nick;
                return encode(command, true, "Sửa đổi thành công");
            }
            default:
                return encode(command, false, "Mệnh lệnh không rõ: " + command);
        }
    }

    private static String profile(Account a) {
        return "nickName=" + a.nickName + "\r\nphoneNumber=" + a.phone;
    }

    /** Ranks by best score, highest first; rows first..first+count-1 (1-based). */
    private String rankList(String name, int first, int count) {
        List<Map.Entry<String, Account>> ranked = new ArrayList<>();
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (e.getValue().scored) {
                ranked.add(e);
            }
        }
        ranked.sort((x, y) -> Integer.compare(y.getValue().bestScore, x.getValue().bestScore));
        StringBuilder sb = new StringBuilder("rank:\r\n");
        int yourRank = 0, yourScore = 0;
        for (int i = 0; i < ranked.size(); i++) {
            Account a = ranked.get(i).getValue();
            int rank = i + 1;
            if (rank >= first && rank < first + count) {
                String nick = a.nickName == null || a.nickName.isEmpty() ? "0" : a.nickName;
                sb.append(rank).append('\t').append(ranked.get(i).getKey()).append('\t').append(nick)
                        .append('\t').append(a.bestScore).append("\r\n");
            }
            if (ranked.get(i).getKey().equals(name)) {
                yourRank = rank;
                yourScore = a.bestScore;
            }
        }
        sb.append("rankEnd\r\nyourRank=").append(yourRank).append("\r\nyourScore=").append(yourScore);
        return sb.toString();
    }

    private static byte[] encode(int command, boolean ok, String message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeShort(command);
            out.writeByte(ok ? 1 : 0);
            out.writeUTF(message);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
