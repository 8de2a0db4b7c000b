// A stand-in for the SMS gateway that EmppClient talks to, not the gateway itself: it speaks
// the client's text line protocol on localhost, checks logins against the accounts it is given
// and keeps the SMS sent to each account until that account receives them.
// Start: java stubs/EmppGateway.java PORT USER:PASSWORD...

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each accepted connection gets its own thread, which keys every line by its first word and word
 * count, handles QUIT and LOGIN itself and passes other commands on only once a login has
 * succeeded. The synchronized answer method alone touches the waiting list and id counter; only
 * SM_SEND queues a message, and SM_RECEIVE returns and removes the earliest one addressed to the
 * caller.
 */
public class EmppGateway {
    private static Map<String, String> accounts = new HashMap<>();
    // each waiting SMS: sender, dest, text, time
    private static List<String[]> waiting = new ArrayList<>();
    private static int lastId = 0;

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println("+OK EMPP gateway stand-in ready");
            String user = null;
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split(" +");
                String command = words[0] + "/" + words.length;
                if (command.equals("QUIT/1")) {
                    out.println("+OK bye");
                    return;
                } else if (command.equals("LOGIN/3")) {
                    boolean known = words[2].equals(accounts.get(words[1]));
                    user = known ? words[1] : user;
                    out.println(known ? "+OK logged in" : "-ERR wrong user or password");
                } else if (user == null) {
                    out.println("-ERR not logged in");
                } else {
                    out.println(answer(user, command, words));
                }
            }
        } catch (IOException e) {
            System.out.println("connection lost: " + e.getMessage());
        }
    }

    private static synchronized String answer(String user, String command, String[] words) {
        if (command.matches("(SM|VOICE|UMS)_SEND/3")) {
            String text = new String(Base64.getDecoder().decode(words[2]), StandardCharsets.UTF_8);
            int id = ++lastId;
            System.out.println(words[0] + " id " + id + " from " + user + " to " + words[1] + ": " + text);
            if (command.startsWith("SM_"))
                waiting.add(new String[] {user, words[1], text,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
            return "+OK ID " + id;
        } else if (command.equals("SM_HASMSG/1")) {
            return "+OK COUNT " + waiting.stream().filter(sms -> sms[1].equals(user)).count();
        } else if (command.equals("SM_RECEIVE/1")) {
            for (String[] sms : waiting) {
                if (sms[1].equals(user)) {
                    waiting.remove(sms);
                    return "+OK FROM " + sms[0] + " TO " + sms[1] + " DATA " + encode(sms[2]) + " TIME " + encode(sms[3]);
                }
            }
            return "+OK NONE";
        }
        return "-ERR unknown command or wrong number of words";
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
