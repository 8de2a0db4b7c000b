/*
 * Tests EmppClient against one gateway process, launched once for the class from
 * stubs/EmppGateway.java on port 8900 with four accounts, and against one-shot loopback servers
 * that give scripted replies. The shared process keeps queued SMS across tests, so the tests that
 * count or receive messages use recipients no other test sends to. Results are checked through the
 * client's boolean and numeric returns, the arrays it fills, its log file and what main prints.
 */
package empp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Each test sends to its own accounts, since all share one gateway stand-in.
public class EmppClientTest {
    private static Process gateway;

    @BeforeClass
    public static void startGateway() throws IOException {
        // Runs the gateway as a single-file source program with the current JVM's java binary; the
        // relative path requires the project root as working directory. Arguments are the port,
        // then USER:PASSWORD pairs, and stderr is inherited so gateway errors show in the test
        // output.
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EmppGateway.java", "8900",
                "010000000000:password", "13800000000:secret", "13700000000:count", "13600000000:receive")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the gateway prints that it is bound, so no test connects before the port is
        // listening.
        assertEquals("listening on 8900", new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.destroy();
    }

    /**
     * Asserts both steps, so a test using this helper fails here rather than later if the gateway
     * refuses.
     */
    private static EmppClient login(String userName, String password) {
        EmppClient client = new EmppClient();
        assertTrue(client.connect("localhost", 8900));
        assertTrue(client.login(userName, password));
        return client;
    }

    // a client of a gateway that answers its lines with these replies, then closes the line
    private static EmppClient connectedTo(String... replies) throws IOException {
        // Port 0 lets the system pick a free port, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closes the listener and the accepted socket after the last scripted reply, so the
            // client then sees the connection end.
            try (server; Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                // Greets first, as the gateway does, before reading any request.
                out.println("+OK ready");
                // One reply per line the client sends; with no replies the connection closes right
                // after the greeting.
                for (String reply : replies) {
                    in.readLine();
                    out.println(reply);
                }
            } catch (IOException e) {
            }
        }).start();
        EmppClient client = new EmppClient();
        assertTrue(client.connect("localhost", server.getLocalPort()));
        return client;
    }

    @Test
    public void connect() {
        assertTrue(new EmppClient().connect("localhost", 8900));
        // Nothing is expected to listen on port 1, so connect must report failure instead of
        // throwing.
        assertFalse(new EmppClient().connect("localhost", 1));
    }

    @Test
    public void login() throws IOException {
        EmppClient client = new EmppClient();
        // Login without a connection must fail.
        assertFalse(client.login("13800000000", "secret"));
        assertTrue(client.connect("localhost", 8900));
        // Removed first so the check below sees only this failed attempt.
        new File("EmppClient.log").delete();
        assertFalse(client.login("13800000000", "wrong"));
        assertTrue(new String(Files.readAllBytes(Paths.get("EmppClient.log"))).contains("login fail!"));
        // A user name holding a line break must fail to log in.
        assertFalse(client.login("13800000000\nSM_HASMSG", "secret"));
        // The same connection still works after the failed attempts.
        assertTrue(client.login("13800000000", "secret"));
        // A reply of plain OK, without the leading plus sign, must count as a failed login, and a
        // closed connection with no reply must give false.
        assertFalse(connectedTo("OK").login("13800000000", "secret"));
        assertFalse(connectedTo().login("13800000000", "secret"));
    }

    @Test
    public void sendSms() {
        EmppClient client = new EmppClient();
        assertTrue(client.connect("localhost", 8900));
        // Sending before login must fail.
        assertFalse(client.sendSms("13500000000", "hello"));
        assertTrue(client.login("13800000000", "secret"));
        // The one-element array receives the message id, which the gateway returns as digits in
        // its +OK ID reply.
        String[] msg = {""};
        assertTrue(client.sendSms("13500000000", "hello", msg));
        assertTrue(msg[0].matches("\\d+"));
        assertTrue(client.sendSms("13500000000", "hello"));
        // A line break in the destination must make the send fail.
        assertFalse(client.sendSms("13500000000\nQUIT", "hello"));
    }

    @Test
    public void sendVoiceAndUms() {
        EmppClient client = login("13800000000", "secret");
        String[] msg = {""};
        assertTrue(client.sendVoice("13500000000", "call me", msg));
        assertTrue(msg[0].matches("\\d+"));
        assertTrue(client.sendUms("13500000000", "mail me", msg));
        assertTrue(msg[0].matches("\\d+"));
    }

    @Test
    public void hasSmMsg() {
        // A client that never connected reports -1.
        assertEquals(-1, new EmppClient().hasSmMsg());
        EmppClient sender = login("13800000000", "secret");
        assertTrue(sender.sendSms("13700000000", "one"));
        assertTrue(sender.sendSms("13700000000", "two"));
        // Exactly 2, since only this test sends to 13700000000.
        assertEquals(2, login("13700000000", "count").hasSmMsg());
    }

    @Test
    public void receiveSms() throws IOException {
        // Non-ASCII text checks that the text survives the UTF-8 and Base64 round trip both ways.
        assertTrue(login("13800000000", "secret").sendSms("13600000000", "你好, world"));
        EmppClient receiver = login("13600000000", "receive");
        // Filled in order: sender, destination, text, time.
        String[] msg = new String[4];
        assertTrue(receiver.receiveSms(msg));
        assertEquals("13800000000", msg[0]);
        assertEquals("13600000000", msg[1]);
        assertEquals("你好, world", msg[2]);
        assertTrue(msg[3].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // With nothing left, receive still succeeds and leaves the array untouched.
        String[] none = {"a", "b", "c", "d"};
        assertTrue(receiver.receiveSms(none));
        assertArrayEquals(new String[] {"a", "b", "c", "d"}, none);
        // A scripted gateway that accepts the login and then answers the receive with -ERR, which
        // must give false.
        EmppClient refused = connectedTo("+OK logged in", "-ERR no message");
        assertTrue(refused.login("13600000000", "receive"));
        assertFalse(refused.receiveSms(none));
    }

    @Test
    public void quit() throws Exception {
        EmppClient client = login("13800000000", "secret");
        assertTrue(client.quit());
        assertFalse(client.sendSms("13500000000", "too late"));
        // Reads the private socket field by reflection to check that quit closed it.
        Field socket = EmppClient.class.getDeclaredField("socket");
        socket.setAccessible(true);
        assertTrue(((Socket) socket.get(client)).isClosed());
        // This server closes right after its greeting, so quit fails, yet the socket must still
        // end closed.
        EmppClient cut = connectedTo();
        assertFalse(cut.quit());
        assertTrue(((Socket) socket.get(cut)).isClosed());
    }

    @Test
    public void main() {
        // Queues the SMS for 010000000000 that main's output is checked against.
        assertTrue(login("13800000000", "secret").sendSms("010000000000", "ping"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            EmppClient.main(new String[0]);
        } finally {
            // Restored in finally so a throwing main doesn't leave later output captured.
            System.setOut(stdout);
        }
        // \R splits on any line break, whatever the platform.
        String[] lines = printed.toString().split("\\R");
        assertArrayEquals(new String[] {"13800000000", "010000000000", "ping"}, java.util.Arrays.copyOf(lines, 3));
        assertTrue(lines[3].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
