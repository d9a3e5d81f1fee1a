// Stand-in server part: the update package at the address the app's account row names (https://updates.example/app/<appName>-<version>.apk).
package stub;

import com.google.gson.JsonObject;

final class MainUpdateApi {
    private MainUpdateApi() {}

    /** Serves the seed's latest package when the name is its appName-version.apk (any case). */
    static void install(Router r, State st) {
        r.get("/app/{name}", req -> {
            JsonObject latest = st.seed.getAsJsonObject("latestVersion");
            String expected = latest.get("appName").getAsString() + "-" + latest.get("version").getAsString() + ".apk";
            if (!expected.equalsIgnoreCase(req.param("name"))) throw new Router.HttpError(404, "no such package");
            return Router.Reply.file(st.uploadPath("app/" + latest.get("apkFile").getAsString()));
        });
    }
}
