import com.selnotor.common.network.SignalingClient;
import com.selnotor.common.network.SignalingServer;
import com.selnotor.common.signaling.SignalingEndpoint;
import com.selnotor.common.signaling.SignalingRegistry;
import com.selnotor.common.signaling.SignalingSession;
import java.time.Duration;

/** Plain signaling on loopback: an agent registers, hands a session to a viewer, who consumes it. */
public class SignalingExample {
    public static void main(String[] args) throws Exception {
        Duration timeout = Duration.ofSeconds(5);
        try (SignalingServer server = SignalingServer.bind("127.0.0.1", 0, new SignalingRegistry())) {
            int port = server.port();
            String registration = SignalingClient.registerAgent("127.0.0.1", port, timeout, "agent-1",
                    new SignalingEndpoint("127.0.0.1", 5939), Duration.ofMinutes(5));
            SignalingSession created = SignalingClient.createSession("127.0.0.1", port, timeout, registration,
                    "viewer-1", Duration.ofMinutes(2));
            SignalingSession consumed = SignalingClient.consumeSession("127.0.0.1", port, timeout,
                    created.sessionCode(), "viewer-1");
            System.out.println("Session: " + consumed);
        }
    }
}
