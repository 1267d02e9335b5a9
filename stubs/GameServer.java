/*
 * Stand-in for the game's server, which cannot be had: a plain HTTP server on 127.0.0.1 that
 * answers the client's protocol (see ServerConnection for the requests, CommandHandler for the
 * replies). Everything is kept in memory: users, halls with their rooms and tables, seats with
 * their ready flags, and the blocks each seat sent in the current game.
 *
 * Start: java -cp target/classes GameServer [port]   (default port 8080)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static final int HALLS = 3;
    /** Rooms per hall; each room has as many tables, so the client's table number is unique. */
    static final int ROOMS = 4;

    static class User {
        String name, password, userId;
        int gender, avatar, score = 100, wins, losses, hall = -1;
    }

    static class Seat {
        User user;
        /** pending: a game started that this seat has not been told of yet. */
        boolean ready, inGame, pending, scored, resigned;
        /** The player who sat here when the current game started. */
        User player;
        List<String> blocks = new ArrayList<>();
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, User> usersById = new HashMap<>();
    /** seats[hall][table][0 or 1] */
    final Seat[][][] seats = new Seat[HALLS][ROOMS * ROOMS][2];
    int nextUserId = 1001;
    /** Versions of the help, cached and welcome texts; a client gets a set whose version is newer. */
    int helpVersion = 1, cacheVersion = 1, welcomeVersion = 1;
    String helpTexts = texts("象棋是中国的传统棋类", "马走日,象走田,车走直路炮翻山", "兵过河后可以横走");
    String cacheTexts = texts("将军时要先应将");
    String welcomeTexts = texts("欢迎来到象棋大厅!", "祝您下棋愉快!");

    GameServer() {
        for (Seat[][] hall : seats) {
            for (Seat[] table : hall) {
                table[0] = new Seat();
                table[1] = new Seat();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Game server stand-in on http://127.0.0.1:" + port);
    }

    static HttpServer start(int port) throws IOException {
        final GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> game.serve(exchange));
        server.start();
        return server;
    }

    void serve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String message = "";
        if (query != null && query.startsWith("message=")) {
            message = URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8);
        }
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Host"), message);
        } catch (RuntimeException e) {
            // A message the fields cannot be read from: code 91, a format error.
            reply = "091";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The fields after the two-character type, each sent as a two-digit length and the value. */
    static List<String> fields(String message) {
        List<String> list = new ArrayList<>();
        int cursor = 2;
        while (cursor + 2 <= message.length()) {
            int len = Integer.parseInt(message.substring(cursor, cursor + 2));
            cursor += 2;
            list.add(message.substring(cursor, Math.min(cursor + len, message.length())));
            cursor += len;
        }
        return list;
    }

    static String ll(Object value) {
        String s = String.valueOf(value);
        return (s.length() < 10 ? "0" : "") + s.length() + s;
    }

    static String lll(String s) {
        return String.format("%03d", s.length()) + s;
    }

    static String texts(String... entries) {
        StringBuilder b = new StringBuilder(String.format("%02d", entries.length));
        for (String e : entries) {
            b.append(ll(e));
        }
        return b.toString();
    }

    synchronized String answer(String path, String host, String message) {
        if (message.length() < 2) {
            return "092";
        }
        String type = message.substring(0, 2);
        List<String> f = fields(message);
        switch (type) {
            case "11":
                return register(f);
            case "12":
                return login(f, host);
            case "14":
                return adTexts(f);
        }
        // The name comes before the user id in types 13, 21 and 22; the others start with the user id.
        User user = usersById.get("13 21 22".contains(type) ? f.get(1) : f.get(0));
        if (user == null) {
            return "094";
        }
        if (type.equals("13")) {
            return serverList(host);
        }
        int hall = hallOf(path);
        if (hall < 0) {
            return "092";
        }
        switch (type) {
            case "21":
                leaveSeat(user);
                user.hall = hall;
                return roomList(hall);
            case "22":
                leaveSeat(user);
                return roomList(hall);
            case "23":
                leaveSeat(user);
                return seatList(hall, Integer.parseInt(f.get(1)));
            case "42":
                leaveSeat(user);
                user.hall = -1;
                return "1";
        }
        int table = Integer.parseInt(f.get(1));
        int side = Integer.parseInt(f.get(2)) - 1;
        if (table < 0 || table >= ROOMS * ROOMS || side < 0 || side > 1) {
            return "082";
        }
        Seat seat = seats[hall][table][side];
        Seat other = seats[hall][table][1 - side];
        switch (type) {
            case "25":
                if (seat.user != null && seat.user != user) {
                    return "081";
                }
                leaveSeat(user);
                seat.user = user;
                seat.ready = false;
                return "1";
            case "27":
                if (seat.user != user) {
                    return "081";
                }
                // A seat that waits is out of its last game, unless a new one started for it.
                seat.ready = f.get(3).equals("1");
                if (seat.pending) {
                    seat.pending = false;
                } else {
                    seat.inGame = false;
                    if (seat.ready && other.user != null && other.ready && !other.inGame) {
                        startGame(seat, other);
                        other.pending = true;
                    }
                }
                return "1" + cards(hall, table, seat.inGame);
            case "31":
                if (seat.user != user) {
                    return "00271";
                }
                return news(other, 2 - side, Integer.parseInt(f.get(3)));
            case "32":
                if (seat.user != user) {
                    return "00271";
                }
                seat.blocks.add(ll(f.get(4)));
                return "1" + news(other, 2 - side, Integer.parseInt(f.get(5)));
            case "40":
                seat.resigned = true;
                return "1010";
            case "41":
                // The score ends this seat's game; the next one needs it ready again.
                seat.inGame = false;
                seat.ready = false;
                if (!seat.scored) {
                    seat.scored = true;
                    int change = Integer.parseInt(f.get(3));
                    user.score += change * roomType(table / ROOMS);
                    if (change > 0) {
                        user.wins++;
                    } else if (change < 0) {
                        user.losses++;
                    }
                }
                return "1";
        }
        return "092";
    }

    String register(List<String> f) {
        if (users.containsKey(f.get(0))) {
            return "001";
        }
        User user = new User();
        user.name = f.get(0);
        user.password = f.get(1);
        user.gender = Integer.parseInt(f.get(2));
        user.avatar = Integer.parseInt(f.get(3));
        users.put(user.name, user);
        return "1";
    }

    String login(List<String> f, String host) {
        User user = users.get(f.get(0));
        if (user == null) {
            return "002L2";
        }
        if (!user.password.equals(f.get(1))) {
            return "002L1";
        }
        if (f.size() > 2) {
            user.avatar = Integer.parseInt(f.get(2));
        }
        if (user.userId == null) {
            user.userId = String.valueOf(nextUserId++);
            usersById.put(user.userId, user);
        }
        return "1" + ll(user.userId) + ll("http://" + host + "/ServerList/Game.list");
    }

    /** A set goes out, flagged 1, only when the client's counter is older than the server's. */
    String adTexts(List<String> f) {
        String flags = (Integer.parseInt(f.get(2)) < helpVersion ? "1" : "0")
                + (Integer.parseInt(f.get(3)) < cacheVersion ? "1" : "0")
                + (Integer.parseInt(f.get(4)) < welcomeVersion ? "1" : "0");
        return "1" + lll(flags) + lll(String.valueOf(helpVersion)) + lll(helpTexts)
                + lll(String.valueOf(cacheVersion)) + lll(cacheTexts)
                + lll(String.valueOf(welcomeVersion)) + lll(welcomeTexts);
    }

    String serverList(String host) {
        StringBuilder b = new StringBuilder("1").append(ll(HALLS));
        for (int h = 0; h < HALLS; h++) {
            int players = 0;
            for (User u : users.values()) {
                if (u.hall == h) {
                    players++;
                }
            }
            b.append(ll(h + 1)).append(ll("大厅" + (h + 1))).append(ll("http://" + host + "/hall" + (h + 1) + "/"))
                    .append(ll(players + "人"));
        }
        return b.toString();
    }

    static int hallOf(String path) {
        if (path.startsWith("/hall") && path.indexOf('/', 1) > 5) {
            int hall = Integer.parseInt(path.substring(5, path.indexOf('/', 1))) - 1;
            return hall < HALLS ? hall : -1;
        }
        return -1;
    }

    /** 0 practice (no score), 1 normal, and the last room counts double. */
    static int roomType(int room) {
        return room == 0 ? 0 : room == ROOMS - 1 ? 2 : 1;
    }

    String roomList(int hall) {
        StringBuilder b = new StringBuilder("1").append(ll(ROOMS));
        for (int r = 0; r < ROOMS; r++) {
            int players = 0;
            for (int t = r * ROOMS; t < (r + 1) * ROOMS; t++) {
                players += (seats[hall][t][0].user != null ? 1 : 0) + (seats[hall][t][1].user != null ? 1 : 0);
            }
            b.append(ll(r)).append(ll(roomType(r))).append(ll(players));
        }
        return b.toString();
    }

    String seatList(int hall, int room) {
        if (room < 0 || room >= ROOMS) {
            return "082";
        }
        StringBuilder b = new StringBuilder("1").append(ll(ROOMS));
        for (int t = 0; t < ROOMS; t++) {
            b.append(ll(t));
            for (Seat seat : seats[hall][room * ROOMS + t]) {
                User u = seat.user;
                b.append(ll(u == null ? "-1" : u.name)).append(ll(u == null ? 0 : u.gender))
                        .append(ll(u == null ? -1 : u.avatar)).append(ll(seat.ready ? 1 : 0));
            }
        }
        return b.toString();
    }

    /**
     * Seat 1's six labels, then seat 2's: name (-1 empty), gender, avatar, score, record, ready.
     * A seat still in a game the asker is not part of is shown as not ready.
     */
    String cards(int hall, int table, boolean askerInGame) {
        StringBuilder b = new StringBuilder();
        for (Seat seat : seats[hall][table]) {
            User u = seat.user;
            if (u == null) {
                b.append(ll("-1")).append(ll(0)).append(ll(0)).append(ll("")).append(ll("")).append(ll(0));
            } else {
                b.append(ll(u.name)).append(ll(u.gender)).append(ll(u.avatar)).append(ll("积分" + u.score))
                        .append(ll("胜" + u.wins + "负" + u.losses))
                        .append(ll(seat.ready && (askerInGame || !seat.inGame) ? 1 : 0));
            }
        }
        return b.toString();
    }

    void startGame(Seat a, Seat b) {
        for (Seat s : new Seat[] {a, b}) {
            s.blocks.clear();
            s.inGame = true;
            s.scored = false;
            s.resigned = false;
            s.player = s.user;
        }
    }

    /** What a listener is told: the opponent resigned, has gone, or the blocks it has not seen. */
    String news(Seat other, int otherSide, int lastPage) {
        if (other.resigned) {
            other.resigned = false;
            return "8801001" + otherSide;
        }
        if (other.user == null || other.user != other.player) {
            return "77";
        }
        StringBuilder b = new StringBuilder();
        for (String block : other.blocks) {
            // A stored block is its length, then the page's length and the page, then the items.
            int page = Integer.parseInt(block.substring(4, 4 + Integer.parseInt(block.substring(2, 4))));
            // parseIncoming counts the packet's length in a byte, so it is kept short.
            if (page > lastPage && b.length() + block.length() < 120) {
                b.append(block);
            }
        }
        return b.length() == 0 ? "00" : "99" + b;
    }

    void leaveSeat(User user) {
        for (Seat[][] hall : seats) {
            for (Seat[] table : hall) {
                for (Seat seat : table) {
                    if (seat.user == user) {
                        seat.user = null;
                        seat.ready = false;
                        seat.inGame = false;
                        seat.pending = false;
                    }
                }
            }
        }
    }
}
