// Stand-in server part: the offline answering endpoints (reservation, topic, draft, history, messages, files, submit, my questions, feedback, follow-up) and the expert's reply.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Router.HttpError;

/**
 * State per user (from the Bearer token): registers (1 reserved, 2 submitted, 3 cancelled) with
 * their topic, messages and files, the expert's replies, feedback and follow-ups. Windows,
 * capacity and the online-meeting slot come from the seed key "answeringOffline"; departments and
 * topics from "departments" and "topics". Times: LOCAL = Tehran yyyy-MM-ddTHH:mm:ss, OFFSET =
 * ISO with offset.
 */
final class AnsweringApi {
    private static final String FOLLOWUP_SUBMITTED = "سؤال تکمیلی ارسال شد";

    static final class Register {
        int id, userId, departmentId, answeringType, status;
        Integer topicId, previousId, responseChoice;
        String requestDate, startTime;
        ZonedDateTime expiresAt, submittedAt, closedAt, selectedAt;
        Register online;
        final List<Item> items = new ArrayList<>();
    }

    static final class Item {
        long id;
        boolean file;
        int fromUserId, toUserId;
        String text;
        boolean seen;
        ZonedDateTime sendAt;
    }

    private final State st;
    private final Map<Integer, Register> registers = new LinkedHashMap<>();
    private int nextRegister = 500;
    private long nextMessage = 9000, nextFile = 7000;

    private AnsweringApi(State st) {
        this.st = st;
    }

    static void install(Router r, State st) {
        AnsweringApi a = new AnsweringApi(st);
        r.post("/api/answeringinfo", a::info);
        r.post("/api/reserveanswering", a::reserve);
        r.post("/api/answeringsubjects", a::subjects);
        r.post("/api/saveansweringsubject", a::saveSubject);
        r.post("/api/answeringdraft", a::draft);
        r.post("/api/answeringtopichistory", a::history);
        r.post("/api/cancelansweringhistoryreservation", a::cancelForHistory);
        r.post("/api/answeringmessage", a::message);
        r.post("/api/uploadansweringfile", a::upload);
        r.post("/api/submitanswering", a::submit);
        r.post("/api/answeringquestions", a::questions);
        r.post("/api/answeringquestion", a::question);
        r.post("/api/answeringfeedback", a::feedback);
        r.post("/api/reserveansweringfollowup", a::followup);
        r.post("/api/admin/answeringreply", a::expertReply);
    }

    // ---- answeringinfo, reserveanswering ----

    private Object info(Router.Req req) {
        State.User u = req.requireUser();
        int dept = req.queryInt("departmentId"), type = req.queryInt("answeringType");
        JsonObject w = window(dept, type);
        Register cur = current(u.id, dept, type);
        int used = used(dept, type), count = w.get("answeringCount").getAsInt();
        boolean disabled = w.get("disabled").getAsBoolean();
        boolean open = !disabled && now().isBefore(deadline(w));
        JsonObject o = new JsonObject();
        o.addProperty("departmentId", dept);
        o.addProperty("answeringType", type);
        o.addProperty("departmentName", departmentName(dept));
        o.addProperty("startTime", w.get("startTime").getAsString());
        o.addProperty("requestDate", State.resolveDate(w.get("requestDate")));
        o.addProperty("answeringCount", count);
        o.addProperty("remainingCount", Math.max(count - used, 0));
        o.addProperty("submittedCount", count(dept, type, 2));
        o.addProperty("temporaryReservedCount", used - count(dept, type, 2));
        o.addProperty("capacityFreeCount", Math.max(count - used, 0));
        o.addProperty("bookingDeadline", offset(deadline(w)));
        o.addProperty("completionDeadline", offset(now().plusMinutes(w.get("completionMinutes").getAsInt())));
        o.addProperty("serverTime", offset(now()));
        o.addProperty("isAnsweringDisabled", disabled);
        o.addProperty("canReserve", open && (cur != null ? cur.status == 1 : used < count));
        o.addProperty("answeringRegisterId", cur == null ? null : cur.id);
        o.addProperty("registrationStatus", cur == null ? null : cur.status);
        o.addProperty("reservationExpiresAt", cur == null || cur.status != 1 ? null : offset(cur.expiresAt));
        o.addProperty("submittedAt", cur == null ? null : offset(cur.submittedAt));
        o.addProperty("message", disabled ? "پاسخگویی غیرحضوری در حال حاضر فعال نیست."
                : cur != null && cur.status == 2 ? "سؤال شما ارسال شده و در انتظار پاسخ کارشناس است."
                : cur != null ? "نوبت شما رزرو شده است."
                : !open ? "مهلت نوبت‌گیری امروز به پایان رسیده است."
                : used >= count ? "ظرفیت نوبت‌های امروز تکمیل است." : "نوبت قابل رزرو است.");
        return o;
    }

    private Object reserve(Router.Req req) throws IOException {
        State.User u = req.requireUser();
        JsonObject b = req.json();
        int dept = b.get("departmentId").getAsInt(), type = b.get("answeringType").getAsInt();
        JsonObject w = window(dept, type);
        String refused = w.get("disabled").getAsBoolean() ? "پاسخگویی غیرحضوری فعال نیست."
                : !now().isBefore(deadline(w)) ? "مهلت نوبت‌گیری به پایان رسیده است."
                : current(u.id, dept, type) != null ? "شما نوبت یا سؤال باز دارید."
                : used(dept, type) >= w.get("answeringCount").getAsInt() ? "ظرفیت تکمیل است." : null;
        JsonObject o = new JsonObject();
        o.addProperty("success", refused == null);
        o.addProperty("message", refused == null ? "نوبت شما رزرو شد." : refused);
        o.addProperty("serverTime", offset(now()));
        if (refused == null) {
            Register r = newRegister(u.id, dept, type, w);
            o.addProperty("answeringRegisterId", r.id);
            o.addProperty("reservationExpiresAt", offset(r.expiresAt));
        }
        return o;
    }

    // ---- topic ----

    private Object subjects(Router.Req req) {
        Register r = owned(req, req.queryInt("answeringRegisterId"));
        JsonArray list = new JsonArray();
        for (JsonElement e : st.seed.getAsJsonArray("topics")) {
            if (e.getAsJsonObject().get("departmentId").getAsInt() == r.departmentId) list.add(topic(e.getAsJsonObject()));
        }
        return list;
    }

    private Object saveSubject(Router.Req req) throws IOException {
        JsonObject b = req.json();
        Register r = owned(req, b.get("answeringRegisterId").getAsInt());
        JsonObject t = topicById(b.get("topicId").getAsInt());
        String refused = !writable(r) ? "نوبت شما فعال نیست."
                : r.previousId != null ? "موضوع سؤال تکمیلی قابل تغییر نیست."
                : t == null || t.get("departmentId").getAsInt() != r.departmentId || !t.get("isActive").getAsBoolean()
                ? "موضوع انتخاب‌شده معتبر نیست." : null;
        if (refused == null) r.topicId = t.get("topicId").getAsInt();
        JsonObject o = result(refused, "موضوع ذخیره شد.");
        o.addProperty("topicId", refused == null ? r.topicId : null);
        o.addProperty("topicName", refused == null ? t.get("topicName").getAsString() : null);
        return o;
    }

    // ---- draft and earlier answers on the topic ----

    private Object draft(Router.Req req) {
        Register r = owned(req, req.queryInt("answeringRegisterId"));
        JsonObject o = result(null, null);
        o.addProperty("currentUserId", r.userId);
        o.addProperty("answeringRegisterId", r.id);
        o.add("subject", r.topicId == null ? null : topic(topicById(r.topicId)));
        o.add("messages", items(r, false));
        return o;
    }

    private Object history(Router.Req req) {
        Register r = owned(req, req.queryInt("answeringRegisterId"));
        int topic = req.queryInt("topicId");
        JsonArray history = new JsonArray();
        int questions = 0;
        for (Register p : registers.values()) {
            if (p == r || p.userId != r.userId || p.departmentId != r.departmentId || p.answeringType != 1
                    || p.status != 2 || p.topicId == null || p.topicId != topic || p.items.isEmpty()) continue;
            questions++;
            for (JsonElement e : items(p, true)) history.add(e);
        }
        JsonObject o = result(null, null);
        o.addProperty("currentUserId", r.userId);
        o.addProperty("departmentId", req.queryInt("departmentId"));
        o.addProperty("answeringType", req.queryInt("answeringType"));
        o.addProperty("answeringRegisterId", r.id);
        o.addProperty("topicId", topic);
        o.addProperty("hasHistory", questions > 0);
        o.addProperty("historyQuestionCount", questions);
        o.add("history", history);
        return o;
    }

    private Object cancelForHistory(Router.Req req) {
        Register r = owned(req, req.queryInt("answeringRegisterId"));
        int topic = req.queryInt("topicId");
        String refused = r.status == 2 || r.topicId == null || r.topicId != topic ? "لغو این نوبت ممکن نیست." : null;
        boolean changed = refused == null && r.status == 1;
        if (refused == null) r.status = 3;
        JsonObject o = result(refused, "نوبت رزرو شما لغو شد.");
        o.addProperty("changed", changed);
        o.addProperty("currentUserId", r.userId);
        o.addProperty("departmentId", r.departmentId);
        o.addProperty("answeringType", r.answeringType);
        o.addProperty("answeringRegisterId", r.id);
        o.addProperty("topicId", r.topicId);
        o.addProperty("registrationStatus", r.status);
        return o;
    }

    // ---- writing, attaching, submitting ----

    private Object message(Router.Req req) throws IOException {
        JsonObject b = req.json();
        Register r = owned(req, b.get("answeringRegisterId").getAsInt());
        String text = b.has("message") && !b.get("message").isJsonNull() ? b.get("message").getAsString().trim() : "";
        String refused = !writable(r) || r.topicId == null ? "نوبت شما برای نوشتن سؤال فعال نیست."
                : text.isEmpty() || text.length() > 1000 ? "متن سؤال باید بین ۱ تا ۱۰۰۰ کاراکتر باشد." : null;
        JsonObject o = result(refused, "پیام ذخیره شد.");
        if (refused == null) {
            boolean first = r.items.stream().noneMatch(i -> !i.file && i.fromUserId == r.userId);
            Item i = addItem(r, false, r.userId, 0, text);
            o.addProperty("answeringMessageId", i.id);
            o.addProperty("fromUserId", i.fromUserId);
            o.addProperty("text", i.text);
            o.addProperty("sendAt", local(i.sendAt));
            o.addProperty("isFirstMessage", first);
        }
        return o;
    }

    private Object upload(Router.Req req) throws IOException {
        Router.Multipart m = req.multipart();
        Register r = owned(req, Integer.parseInt(m.field("answeringRegisterId").trim()));
        Router.FilePart f = m.file("ImageFile");
        String refused = !writable(r) || r.topicId == null ? "نوبت شما برای ارسال پیوست فعال نیست."
                : f == null || f.data.length == 0 ? "فایلی دریافت نشد."
                : f.data.length > 5 * 1024 * 1024 ? "حجم فایل بیش از ۵ مگابایت است." : null;
        JsonObject o = result(refused, "پیوست ذخیره شد.");
        if (refused == null) {
            Item i = addItem(r, true, r.userId, 0, st.saveUpload("AnsweringFiles", f.fileName, f.data));
            o.addProperty("answeringFileId", i.id);
            o.addProperty("fileName", i.text);
            o.addProperty("sendAt", local(i.sendAt));
            o.addProperty("fromUserId", i.fromUserId);
        }
        return o;
    }

    private Object submit(Router.Req req) throws IOException {
        Register r = owned(req, req.json().get("answeringRegisterId").getAsInt());
        boolean hasText = r.items.stream().anyMatch(i -> !i.file && i.fromUserId == r.userId);
        String refused = r.status == 2 ? null
                : !writable(r) || r.topicId == null ? "نوبت شما فعال نیست."
                : !hasText ? "ابتدا متن سؤال را بنویسید." : null;
        if (refused == null && r.status == 1) {
            r.status = 2;
            r.submittedAt = now();
        }
        JsonObject o = result(refused, "سؤال شما برای کارشناس ارسال شد.");
        o.addProperty("answeringRegisterId", r.id);
        o.addProperty("registrationStatus", r.status);
        o.addProperty("submittedAt", offset(r.submittedAt));
        return o;
    }

    // ---- my questions and one question ----

    private Object questions(Router.Req req) {
        State.User u = req.requireUser();
        int dept = req.queryInt("departmentId"), type = req.queryInt("answeringType");
        List<Register> mine = new ArrayList<>(registers.values());
        java.util.Collections.reverse(mine);
        JsonArray list = new JsonArray();
        for (Register r : mine) {
            if (r.userId == u.id && r.departmentId == dept && r.answeringType == type && r.status == 2) {
                list.add(question(r));
            }
        }
        JsonObject o = result(null, null);
        o.addProperty("currentUserId", u.id);
        o.addProperty("departmentId", dept);
        o.addProperty("answeringType", type);
        o.add("questions", list);
        return o;
    }

    private Object question(Router.Req req) {
        Register r = owned(req, req.queryInt("answeringRegisterId"));
        if (r.status != 2 || r.departmentId != req.queryInt("departmentId")) throw new HttpError(404, "not found");
        JsonObject o = echo(r, req);
        o.add("question", question(r));
        o.add("feedback", feedback(r));
        o.add("messages", AnsweringCallHub.withRecordings(r.id, items(r, false)));
        return o;
    }

    /**
     * Choices: 1 complete, 2 clarify (then a follow-up may be reserved), 3 online meeting (an
     * answering-type-2 reservation in the seed's online slot). A choice is made once, on an
     * answered question.
     */
    private Object feedback(Router.Req req) {
        Register r = owned(req, req.queryInt("answeringRegisterId"));
        if (r.status != 2) throw new HttpError(404, "not found");
        int choice = req.queryInt("responseChoice");
        String refused = r.closedAt == null ? "شما یک سؤال باز دارید؛ تا پایان پاسخگویی آن، امکان انتخاب ندارید."
                : r.responseChoice != null || r.online != null ? "انتخاب شما قبلاً ثبت شده است."
                : choice < 1 || choice > 3 ? "گزینهٔ انتخاب‌شده معتبر نیست." : null;
        if (refused == null && choice == 3) {
            r.online = onlineReservation(r);
        } else if (refused == null) {
            r.responseChoice = choice;
            r.selectedAt = now();
        }
        JsonObject o = echo(r, req);
        o.addProperty("success", refused == null);
        o.addProperty("message", refused == null ? "انتخاب شما ثبت شد." : refused);
        o.addProperty("changed", refused == null);
        o.add("feedback", feedback(r));
        return o;
    }

    private Object followup(Router.Req req) {
        Register prev = owned(req, req.queryInt("previousAnsweringRegisterId"));
        Register f = null;
        for (Register r : registers.values()) {
            if (Integer.valueOf(prev.id).equals(r.previousId) && (r.status == 2 || writable(r))) f = r;
        }
        String refused = prev.status != 2 || prev.closedAt == null || !Integer.valueOf(2).equals(prev.responseChoice)
                ? "برای این سؤال، ادامهٔ سؤال درخواست نشده است." : null;
        boolean changed = refused == null && f == null;
        if (changed) {
            f = newRegister(prev.userId, prev.departmentId, 1, window(prev.departmentId, 1));
            f.topicId = prev.topicId;
            f.previousId = prev.id;
        }
        JsonObject o = result(refused, changed ? "نوبت ادامهٔ سؤال رزرو شد." : "نوبت ادامهٔ سؤال از قبل موجود است.");
        o.addProperty("changed", changed);
        o.addProperty("currentUserId", prev.userId);
        o.addProperty("departmentId", prev.departmentId);
        o.addProperty("answeringType", 1);
        o.addProperty("previousAnsweringRegisterId", prev.id);
        o.addProperty("serverTime", offset(now()));
        if (refused == null) {
            JsonObject res = new JsonObject();
            res.addProperty("answeringRegisterId", f.id);
            res.addProperty("previousAnsweringRegisterId", prev.id);
            res.addProperty("departmentId", f.departmentId);
            res.addProperty("topicId", f.topicId);
            res.addProperty("topicName", topicById(f.topicId).get("topicName").getAsString());
            res.addProperty("requestDate", f.requestDate);
            res.addProperty("reservationExpiresAt", offset(f.expiresAt));
            res.addProperty("registrationStatus", f.status);
            res.addProperty("submittedAt", offset(f.submittedAt));
            res.addProperty("subjectLocked", true);
            o.add("reservation", res);
        }
        return o;
    }

    /** The expert (a support user) answers a submitted question: {answeringRegisterId, message, close}. */
    private Object expertReply(Router.Req req) throws IOException {
        State.User u = req.requireUser();
        if (!u.isSupport()) throw new HttpError(403, "support only");
        JsonObject b = req.json();
        Register r = registers.get(b.get("answeringRegisterId").getAsInt());
        if (r == null || r.status != 2) throw new HttpError(404, "no submitted question");
        for (Item i : r.items) i.seen = true;
        if (b.has("message") && !b.get("message").isJsonNull()) addItem(r, false, u.id, r.userId, b.get("message").getAsString());
        if (b.has("close") && b.get("close").getAsBoolean() && r.closedAt == null) r.closedAt = now();
        return question(r);
    }

    // ---- helpers ----

    private Register newRegister(int user, int dept, int type, JsonObject w) {
        Register r = new Register();
        r.id = ++nextRegister;
        r.userId = user;
        r.departmentId = dept;
        r.answeringType = type;
        r.status = 1;
        r.requestDate = State.resolveDate(w.get("requestDate"));
        r.expiresAt = now().plusMinutes(w.get("completionMinutes").getAsInt());
        registers.put(r.id, r);
        return r;
    }

    private Item addItem(Register r, boolean file, int from, int to, String text) {
        Item i = new Item();
        i.id = file ? ++nextFile : ++nextMessage;
        i.file = file;
        i.fromUserId = from;
        i.toUserId = to;
        i.text = text;
        i.sendAt = now();
        r.items.add(i);
        return i;
    }

    /** The window of the seed for the department and type; 404 when there is none. */
    private JsonObject window(int dept, int type) {
        for (JsonElement e : st.seed.getAsJsonArray("answeringOffline")) {
            JsonObject w = e.getAsJsonObject();
            if (w.get("departmentId").getAsInt() == dept && w.get("answeringType").getAsInt() == type) return w;
        }
        throw new HttpError(404, "no answering for this department");
    }

    private static ZonedDateTime deadline(JsonObject w) {
        return LocalDateTime.parse(State.resolveDateTime(w.get("bookingDeadline"))).atZone(State.TEHRAN);
    }

    /** The user's latest register that is reserved and unexpired, or submitted and unanswered. */
    private Register current(int user, int dept, int type) {
        Register found = null;
        for (Register r : registers.values()) {
            if (r.userId == user && r.departmentId == dept && r.answeringType == type
                    && (writable(r) || (r.status == 2 && r.closedAt == null))) found = r;
        }
        return found;
    }

    private static boolean writable(Register r) {
        return r.status == 1 && now().isBefore(r.expiresAt);
    }

    private int used(int dept, int type) {
        int n = 0;
        for (Register r : registers.values()) {
            if (r.departmentId == dept && r.answeringType == type && r.previousId == null
                    && (r.status == 2 || writable(r))) n++;
        }
        return n;
    }

    private int count(int dept, int type, int status) {
        int n = 0;
        for (Register r : registers.values()) {
            if (r.departmentId == dept && r.answeringType == type && r.previousId == null && r.status == status) n++;
        }
        return n;
    }

    private Register owned(Router.Req req, int id) {
        State.User u = req.requireUser();
        Register r = registers.get(id);
        if (r == null || r.userId != u.id) throw new HttpError(404, "not found");
        return r;
    }

    private JsonObject question(Register r) {
        boolean followupSubmitted = false;
        for (Register f : registers.values()) {
            if (Integer.valueOf(r.id).equals(f.previousId) && f.status == 2) followupSubmitted = true;
        }
        JsonObject q = new JsonObject();
        q.addProperty("answeringRegisterId", r.id);
        q.addProperty("userId", r.userId);
        q.addProperty("departmentId", r.departmentId);
        q.addProperty("topicId", r.topicId);
        q.addProperty("topicName", r.topicId == null ? null : topicById(r.topicId).get("topicName").getAsString());
        q.addProperty("requestDate", r.requestDate);
        q.addProperty("submittedAt", offset(r.submittedAt));
        q.addProperty("closedAt", offset(r.closedAt));
        q.addProperty("statusAnswer", r.closedAt == null ? null : Boolean.TRUE);
        q.addProperty("isClosed", r.closedAt != null);
        q.addProperty("statusText", followupSubmitted ? FOLLOWUP_SUBMITTED : null);
        return q;
    }

    private JsonObject feedback(Register r) {
        JsonObject f = new JsonObject();
        f.addProperty("answeringRegisterId", r.id);
        f.addProperty("departmentId", r.departmentId);
        f.addProperty("topicId", r.topicId);
        f.addProperty("responseChoice", r.responseChoice);
        f.addProperty("selectedAt", offset(r.selectedAt));
        f.add("onlineReservation", r.online == null ? null : online(r));
        return f;
    }

    /** An online-meeting register in the seed's online slot, started by feedback choice 3. */
    private Register onlineReservation(Register prev) {
        JsonObject w = window(prev.departmentId, 1);
        LocalDateTime start = LocalDateTime.parse(State.resolveDateTime(w.get("onlineStart")))
                .truncatedTo(ChronoUnit.MINUTES);
        Register o = new Register();
        o.id = ++nextRegister;
        o.userId = prev.userId;
        o.departmentId = prev.departmentId;
        o.answeringType = 2;
        o.status = 1;
        o.topicId = prev.topicId;
        o.previousId = prev.id;
        o.requestDate = start.toLocalDate().toString();
        o.startTime = start.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        o.selectedAt = now();
        registers.put(o.id, o);
        return o;
    }

    private JsonObject online(Register prev) {
        Register o = prev.online;
        ZonedDateTime start = LocalDateTime.of(java.time.LocalDate.parse(o.requestDate), LocalTime.parse(o.startTime))
                .atZone(State.TEHRAN);
        ZonedDateTime deadline = start.minusMinutes(15);
        int count = window(prev.departmentId, 1).get("onlineCount").getAsInt(), registered = 0, ahead = 0;
        for (Register r : registers.values()) {
            if (r.answeringType != 2 || !r.requestDate.equals(o.requestDate) || !r.startTime.equals(o.startTime)) continue;
            registered++;
            if (r.id < o.id && r.closedAt == null) ahead++;
        }
        JsonObject j = new JsonObject();
        j.addProperty("answeringRegisterId", o.id);
        j.addProperty("previousAnsweringRegisterId", prev.id);
        j.addProperty("userId", o.userId);
        j.addProperty("departmentId", o.departmentId);
        j.addProperty("topicId", o.topicId);
        j.addProperty("requestDate", o.requestDate);
        j.addProperty("startTime", o.startTime);
        j.addProperty("answeringType", 2);
        j.addProperty("queueNumber", now().isBefore(deadline) ? null : ahead + 1);
        j.addProperty("answeringCount", count);
        j.addProperty("registeredCount", registered);
        j.addProperty("remainingCount", Math.max(count - registered, 0));
        j.addProperty("bookingDeadline", offset(deadline));
        j.addProperty("selectedAt", offset(o.selectedAt));
        j.addProperty("isClosed", o.closedAt != null);
        j.addProperty("serverTime", offset(now()));
        return j;
    }

    /** The messages and files of a register; with history, each also names its question. */
    private JsonArray items(Register r, boolean history) {
        JsonArray list = new JsonArray();
        for (Item i : r.items) {
            JsonObject j = new JsonObject();
            if (history) {
                j.addProperty("answeringRegisterId", r.id);
                j.addProperty("topicId", r.topicId);
                j.addProperty("isClosed", r.closedAt != null);
                j.addProperty("toUserId", i.toUserId);
                j.addProperty("requestDate", r.requestDate);
                j.addProperty("submittedAt", offset(r.submittedAt));
                j.addProperty("closedAt", offset(r.closedAt));
            }
            j.addProperty("answeringMessageId", i.file ? null : i.id);
            j.addProperty("answeringFileId", i.file ? i.id : null);
            j.addProperty("fromUserId", i.fromUserId);
            j.addProperty("message", i.file ? null : i.text);
            j.addProperty("fileName", i.file ? i.text : null);
            j.addProperty("sendAt", local(i.sendAt));
            j.addProperty("isSeen", i.seen);
            list.add(j);
        }
        return list;
    }

    private JsonObject echo(Register r, Router.Req req) {
        JsonObject o = result(null, null);
        o.addProperty("currentUserId", r.userId);
        o.addProperty("departmentId", r.departmentId);
        o.addProperty("answeringType", req.queryInt("answeringType"));
        o.addProperty("answeringRegisterId", r.id);
        return o;
    }

    private static JsonObject result(String refused, String done) {
        JsonObject o = new JsonObject();
        o.addProperty("success", refused == null);
        o.addProperty("message", refused == null ? done : refused);
        return o;
    }

    private JsonObject topicById(int id) {
        for (JsonElement e : st.seed.getAsJsonArray("topics")) {
            if (e.getAsJsonObject().get("topicId").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject topic(JsonObject t) {
        JsonObject o = t.deepCopy();
        o.addProperty("departmentName", departmentName(t.get("departmentId").getAsInt()));
        return o;
    }

    private String departmentName(int dept) {
        for (JsonElement e : st.seed.getAsJsonArray("departments")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("departmentId").getAsInt() == dept) return d.get("departmentName").getAsString();
        }
        return null;
    }

    private static ZonedDateTime now() {
        return ZonedDateTime.now(State.TEHRAN).withNano(0);
    }

    private static String offset(ZonedDateTime t) {
        return t == null ? null : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(t);
    }

    private static String local(ZonedDateTime t) {
        return t.toLocalDateTime().format(State.LOCAL);
    }
}
