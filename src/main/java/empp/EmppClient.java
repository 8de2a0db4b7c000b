/*
 * A client for a line-based text gateway protocol over one TCP socket. The status field enforces
 * the call order: connect, then login, then the send and receive calls, then quit. Every command
 * writes one line and reads one reply line, and a first token of "+OK" counts as success. Message
 * bodies go through the Base64 helper in both directions. Failures are written to the log file and
 * reported as false or -1 instead of being thrown, and strEcho is overwritten with the latest
 * reply.
 */
package empp;

import com.jack.util.Base64;
import com.jack.util.LogFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

public class EmppClient {
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    // 0 = disconnected, 1 = connected, 2 = logged in
    private int status = 0;
    private LogFile log = new LogFile("EmppClient.log");
    /**
     * Holds the last reply line read by any command; it is package-visible and replaced on every
     * call.
     */
    String strEcho;

    public EmppClient() {
    }

    public boolean connect(String serverIp, int port) {
        try {
            socket = new Socket(serverIp, port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Autoflush is on, so each println sends its command at once, before readEcho blocks
            // waiting for the reply.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            // read welcome
            in.readLine();
            status = 1;
        } catch (IOException e) {
            log.writeDate(e.getMessage());
            // close the socket opened here, not a live session's
            if (status == 0)
                close();
            return false;
        }
        return true;
    }

    public boolean login(String userName, String password) {
        // Only a connected but not yet logged-in session may log in; a failed attempt leaves
        // status at 1, so login can be retried.
        if (status != 1)
            return false;
        // A CR or LF inside an argument would end the command line early and start a second
        // command, so such input is rejected before anything is sent.
        if (hasLineBreak(userName) || hasLineBreak(password))
            return false;
        try {
            out.println("LOGIN " + userName + " " + password);
            strEcho = readEcho();
            if (strEcho.startsWith("+OK")) {
                status = 2;
                return true;
            } else {
                log.writeDate("login fail!");
                return false;
            }
        } catch (IOException e) {
            log.write(e.getMessage());
            return false;
        }
    }

    public boolean sendSms(String destAddr, String userData) {
        String[] msg = new String[1];
        msg[0] = "";
        return sendSms(destAddr, userData, msg);
    }

    /**
     * On success, msg[0] receives the third reply token; for a reply "+OK a b", msg[0] becomes
     * "b". The two-argument overload passes a throwaway array for callers that do not need it.
     */
    public boolean sendSms(String destAddr, String userData, String[] msg) {
        if (status != 2)
            return false;
        if (hasLineBreak(destAddr))
            return false;
        userData = Base64.encodeString(userData, false);
        try {
            out.println("SM_SEND " + destAddr + " " + userData);
            strEcho = readEcho();
            log.write(strEcho);
            StringTokenizer st = new StringTokenizer(strEcho);
            if (st.nextToken().equals("+OK")) {
                st.nextToken();
                msg[0] = st.nextToken();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            log.write(e.getMessage());
            return false;
        }
    }

    public boolean sendVoice(String destAddr, String userData) {
        String[] msg = new String[1];
        msg[0] = "";
        return sendVoice(destAddr, userData, msg);
    }

    /**
     * Same flow as sendSms, but with the VOICE_SEND command; msg[0] takes the third token of a
     * "+OK" reply.
     */
    public boolean sendVoice(String destAddr, String userData, String[] msg) {
        if (status != 2)
            return false;
        if (hasLineBreak(destAddr))
            return false;
        userData = Base64.encodeString(userData, false);
        try {
            out.println("VOICE_SEND " + destAddr + " " + userData);
            strEcho = readEcho();
            log.write(strEcho);
            StringTokenizer st = new StringTokenizer(strEcho);
            if (st.nextToken().equals("+OK")) {
                st.nextToken();
                msg[0] = st.nextToken();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            log.write(e.getMessage());
            return false;
        }
    }

    public boolean sendUms(String destAddr, String userData) {
        String[] msg = new String[1];
        msg[0] = "";
        return sendUms(destAddr, userData, msg);
    }

    /**
     * Same flow as sendSms, but with the UMS_SEND command; msg[0] takes the third token of a "+OK"
     * reply.
     */
    public boolean sendUms(String destAddr, String userData, String[] msg) {
        if (status != 2)
            return false;
        if (hasLineBreak(destAddr))
            return false;
        userData = Base64.encodeString(userData, false);
        try {
            out.println("UMS_SEND " + destAddr + " " + userData);
            strEcho = readEcho();
            log.write(strEcho);
            StringTokenizer st = new StringTokenizer(strEcho);
            if (st.nextToken().equals("+OK")) {
                st.nextToken();
                msg[0] = st.nextToken();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            log.write(e.getMessage());
            return false;
        }
    }

    /**
     * Returns the third reply token as a number, so "+OK n 3" yields 3. The value -1 means the
     * session is not logged in, the reply was not "+OK", or an I/O error occurred.
     */
    public int hasSmMsg() {
        if (status != 2)
            return -1;
        try {
            out.println("SM_HASMSG");
            strEcho = readEcho();
            log.write(strEcho);
            StringTokenizer st = new StringTokenizer(strEcho);
            if (st.nextToken().equals("+OK")) {
                st.nextToken();
                return Integer.parseInt(st.nextToken());
            } else {
                return -1;
            }
        } catch (IOException e) {
            log.write(e.getMessage());
            return -1;
        }
    }

    /**
     * The caller must pass an array of at least four elements.
     */
    public boolean receiveSms(String[] msg) {
        if (status != 2)
            return false;
        try {
            out.println("SM_RECEIVE");
            strEcho = readEcho();
            log.write(strEcho);
            StringTokenizer st = new StringTokenizer(strEcho);
            if (st.nextToken().equals("+OK")) {
                // countTokens counts only what remains after "+OK". Of eight tokens t1..t8, the
                // even ones t2, t4, t6 and t8 are kept, and the last two are Base64-decoded. With
                // fewer than eight tokens, msg is left unchanged but true is still returned.
                if (st.countTokens() >= 8) {
                    st.nextToken();
                    msg[0] = st.nextToken();
                    st.nextToken();
                    msg[1] = st.nextToken();
                    st.nextToken();
                    msg[2] = st.nextToken();
                    st.nextToken();
                    msg[3] = st.nextToken();
                    msg[2] = Base64.decodeToString(msg[2]);
                    msg[3] = Base64.decodeToString(msg[3]);
                }
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            log.write(e.getMessage());
            return false;
        }
    }

    public boolean quit() {
        // Quit is allowed from either the connected or the logged-in state.
        if (!((status == 1) || (status == 2)))
            return false;
        try {
            out.println("QUIT");
            strEcho = readEcho();
            log.write(strEcho);
            if (strEcho.startsWith("+OK")) {
                status = 0;
                close();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            log.write(e.getMessage());
            // The socket is closed even after a failed exchange.
            close();
            return false;
        }
    }

    private String readEcho() throws IOException {
        // At end of stream readLine returns null. That case is turned into an EOFException so
        // callers handle it in their IOException branch rather than failing on startsWith or the
        // tokenizer.
        String echo = in.readLine();
        if (echo == null)
            throw new EOFException("connection closed by the gateway");
        return echo;
    }

    private void close() {
        // The socket is null when the Socket constructor in connect threw before assigning it.
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (IOException e) {
            log.write(e.getMessage());
        }
    }

    private static boolean hasLineBreak(String value) {
        // A null value counts as having no line break.
        return value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0);
    }

    /**
     * A demo session. If connect fails, hasSmMsg returns -1 because status is not 2, so nothing is
     * received. The msg array has four elements, as receiveSms requires.
     */
    public static void main(String args[]) {
        String[] msg = new String[4];
        msg[0] = "";
        EmppClient empp = new EmppClient();
        if (empp.connect("localhost", 8900)) {
            empp.login("010000000000", "password");
        }

        //receive sms
        if (empp.hasSmMsg() > 0) {
            empp.receiveSms(msg);
            System.out.println(msg[0]);
            System.out.println(msg[1]);
            System.out.println(msg[2]);
            System.out.println(msg[3]);
        }
        empp.quit();
    }
}
