// Stand-in server part: the onlineUsersHub (presence and the answering queue, pushed as updateUsersOnline).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * On every connect and disconnect, updateUsersOnline goes to every connection of the hub with the
 * connected users: [{userId, isOnline, roleId, statusAnswer}], students (role 1) in the order
 * they came online (the queue), then support (roles 3 and 4), who are not in the queue.
 * statusAnswer is null for a user not yet answered; the answering hub sets it through
 * setStatusAnswer.
 */
final class OnlineUsersHub {
    private final SignalR.Hub hub;
    private final State state;
    /** userId -> open connections, in the order the users came online. */
    private final Map<Integer, Integer> online = new LinkedHashMap<>();
    private final Map<Integer, Boolean> statusAnswer = new HashMap<>();

    OnlineUsersHub(SignalR.Hub hub, State state) {
        this.hub = hub;
        this.state = state;
        hub.onConnected(c -> {
            online.merge(c.user.id, 1, Integer::sum);
            broadcast();
        });
        hub.onDisconnected(c -> {
            if (online.merge(c.user.id, -1, Integer::sum) <= 0) online.remove(c.user.id);
            broadcast();
        });
    }

    boolean isOnline(int userId) {
        return online.containsKey(userId);
    }

    /** Sets (or with null clears) a user's statusAnswer and pushes the list again. */
    void setStatusAnswer(int userId, Boolean status) {
        if (status == null) statusAnswer.remove(userId);
        else statusAnswer.put(userId, status);
        broadcast();
    }

    JsonArray users() {
        List<State.User> queue = new ArrayList<>();
        List<State.User> support = new ArrayList<>();
        for (int id : online.keySet()) {
            State.User u = state.users.get(id);
            (u.isSupport() ? support : queue).add(u);
        }
        queue.addAll(support);
        JsonArray arr = new JsonArray();
        for (State.User u : queue) {
            JsonObject o = new JsonObject();
            o.addProperty("userId", u.id);
            o.addProperty("isOnline", true);
            o.addProperty("roleId", u.roleId);
            o.addProperty("statusAnswer", statusAnswer.get(u.id));
            arr.add(o);
        }
        return arr;
    }

    void broadcast() {
        hub.sendAll("updateUsersOnline", users());
    }
}
