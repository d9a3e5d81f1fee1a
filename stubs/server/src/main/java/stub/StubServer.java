// Stand-in for the app's server: one HTTPS process on 127.0.0.1:443 answering every placeholder host (REST, downloads, SignalR hubs).
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import io.undertow.Undertow;

/**
 * Start: java -jar stubs/server/target/stub-server.jar [seed.json]. Paths are found from the jar:
 * stubs/server/seed.json, stubs/server/target/ (certificates, trust store, stub-data/) and
 * stubs/hosts. Each part of the app's server is one class with install(...) below.
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Guards all state: every REST handler and hub method runs holding it. */
    static final Object LOCK = new Object();
    static final int PORT = 443;

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        Path target = Path.of(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path serverDir = target.getParent();
        Path seed = args.length > 0 ? Path.of(args[0]) : serverDir.resolve("seed.json");

        SSLContext ssl = Certs.prepare(target, serverDir.getParent().resolve("hosts"));
        State state = new State(seed, target.resolve("stub-data"));
        Router router = new Router(state);
        SignalR signalr = new SignalR(state);

        // Downloads of stored files: /upload/<folder>/<name>.
        router.get("/upload/*", req -> {
            Path file = state.uploadPath(req.param("*"));
            if (file == null) throw new Router.HttpError(404, "not found");
            return Router.Reply.file(file);
        });

        // Start path and main screen.
        MainApi.install(router, state);
        MainUpdateApi.install(router, state);
        OnlineUsersHub online = new OnlineUsersHub(signalr.hub("/onlineUsersHub"), state);

        // Answering: its REST endpoints and the answeringHub's methods go here;
        // the hub feeds the queue through online.setStatusAnswer(userId, status).
        SignalR.Hub answering = signalr.hub("/answeringHub");
        AnsweringApi.install(router, state);
        AnsweringOnlineApi.install(router, state, answering, online);
        AnsweringCallHub.install(answering, router, state);

        // Live class: its REST endpoints and the liveClassRealtimeHub's methods;
        // LiveKit tokens from Jwt.liveKitToken, url Jwt.LIVEKIT_URL.
        SignalR.Hub liveClass = signalr.hub("/liveClassRealtimeHub");
        LiveClassMediaApi.install(router, state, liveClass, LiveClassApi.install(router, state, liveClass));

        Undertow server = Undertow.builder()
                .addHttpsListener(PORT, "127.0.0.1", ssl)
                .setHandler(ex -> {
                    if (signalr.handles(ex)) signalr.handleRequest(ex);
                    else router.handleRequest(ex);
                })
                .build();
        server.start();
        System.out.println("stub server: https://127.0.0.1:" + PORT + " for " + String.join(", ", Certs.HOSTS));
        System.out.println("stub server: trust store " + target.resolve("stub-truststore.p12")
                + " (password " + Certs.PASSWORD + "), hosts file " + serverDir.getParent().resolve("hosts"));
    }
}
