/*
 * Stand-in for the PC program that the app connects to. The real program moves the PC's mouse
 * and presses its keys; this one answers the app's hello and prints, for every event that
 * arrives, what that program would do. Run from the project's root with the JDK alone:
 *     java stubs/MousetrackServer.java [port]        (45454 when no port is given)
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class MousetrackServer {
    private static final String[] BUTTONS = { "left", "middle", "right" };

    public static void main(String[] args) throws Exception {
        int t_iPort = args.length > 0 ? Integer.parseInt(args[0]) : 45454;
        try (DatagramSocket t_socket = new DatagramSocket(t_iPort)) {
            System.out.println("listening on UDP port " + t_iPort);
            byte[] t_buffer = new byte[1024];
            while (true) {
                DatagramPacket t_packet = new DatagramPacket(t_buffer, t_buffer.length);
                t_socket.receive(t_packet);
                String t_strData = new String(t_buffer, 0, t_packet.getLength());
                if (t_strData.startsWith("@Mousetrack_Client@")) {
                    byte[] t_hello = "@Mousetrack_Server@".getBytes();
                    t_socket.send(new DatagramPacket(t_hello, t_hello.length, t_packet.getSocketAddress()));
                    System.out.println("client " + t_packet.getSocketAddress());
                } else if (t_strData.equals("@@")) {
                    System.out.println("keep-alive");
                } else {
                    for (String t_strItem : t_strData.split("@")) {
                        if (!t_strItem.isEmpty()) {
                            System.out.println(decode(t_strItem.split(";")));
                        }
                    }
                }
            }
        }
    }

    /** One event: its code, then its fields, as MainActivity, MainTouchpad and MainTouchbtn send them. */
    static String decode(String[] item) {
        switch (item[0]) {
            case "1":
                return "move " + item[1] + " " + item[2];
            case "2": case "3": case "4": case "5": case "6": case "7":
                int t_iCode = Integer.parseInt(item[0]);
                return BUTTONS[(t_iCode - 2) / 2] + (t_iCode % 2 == 0 ? " down" : " up");
            case "8":
                return "wheel vertical " + item[3];
            case "9":
                return "wheel horizontal " + item[3];
            case "99":
                return "tool " + item[1];
            case "100":
                return "key down " + item[1];
            case "101":
                return "key up " + item[1];
            default:
                return "unknown " + String.join(";", item);
        }
    }
}
