/*
 * Part of the stand-in for the gym's REST backend (see Backend): group classes, from data/classes.json.
 * A session starts "inicio" minutes after the data was loaded, so that a run always finds sessions open
 * for booking, closed and not yet open; the booking windows are each activity's minute offsets from the
 * session's start, as the app reads them. The login (typeOfLogin 2) lists the activities with a session
 * in the next "maxMinutes" (in the studios asked for, and the member's plan "aulas" when given). A
 * booking takes a place inside a window and is refused when the member has one or the session is full;
 * cancelling frees it. numSocio "1000000" is the staff (print) login and the guest of a booking.
 * "holidays" give "dia" as MM-dd of the current year ("horaAbertura" "" closes the gym's classes that day).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

class Classes {
    private static final String GUEST = "1000000";
    private static final String BOOKED = "successAddReservationOfClientToActivityGroupClasses";
    private static final List<String> STATES = Arrays.asList("ativo", "inativo", "cancelado", "pendente", "suspenso");
    private static JSONObject loaded;
    private static LocalDateTime base;

    static void install() {
        Backend.route("apiGroupClasses.php", "getScheduleOfActivitityTodayInGymFiltered", r -> schedule(r, ""));
        Backend.route("apiGroupClasses.php", "getScheduleOfActivitityTodayInGymFilteredWithoutNumSocio", r -> schedule(r, "WithoutNumSocio"));
        Backend.route("apiGroupClasses.php", "addReservationOfClientToActivityGroupClasses", r -> book(r, false));
        Backend.route("apiGroupClasses.php", "addReservationOfClientToActivityGroupClassesGuestMember", r -> book(r, true));
        Backend.route("apiGroupClasses.php", "removeReservationOfClientToActivityGroupClasses", Classes::cancel);
        Backend.route("apiGroupClasses.php", "getDetailsGroupClassFromEmployee", Classes::details);
    }

    /** The area's answer to loginGenericReservation (see Backend): shape 2 for the staff login. */
    static Object login(Backend.Request request) throws Exception {
        boolean staff = GUEST.equals(request.param("numSocio"));
        JSONObject member = staff ? null : Backend.findMember(request);
        String key = staff ? "GetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken" : "LoginGenericReservation";
        JSONObject reply = new JSONObject();
        if (staff) {
            // The staff login is for the gyms this server knows.
            reply.put("status", Config.gym().getJSONArray("clubs").toString().contains(JSONObject.quote(request.param("gymName"))) ? 200 : 403);
        }
        int state = staff ? (reply.getInt("status") == 200 ? 1 : 0) : member == null ? 0 : STATES.indexOf(member.optString("estado")) + 1;
        JSONArray classes = state == 1 ? todaysClasses(request.param("estudios"), staff ? null : member.optJSONArray("aulas")) : null;
        if (state != 1 || classes.length() == 0) {
            reply.put("success" + key, String.valueOf(state == 1 ? 0 : state));
            return state == 1 ? reply.put("maxMinutes", data().getInt("maxMinutes")) : reply;
        }
        JSONArray holidays = new JSONArray();
        for (JSONObject holiday : list("holidays")) {
            holidays.put(new JSONObject(holiday.toString()).put("dia", Year.now() + "-" + holiday.getString("dia")));
        }
        reply.put("success" + key, "1").put("token", staff ? UUID.randomUUID().toString() : Backend.token(member))
                .put(staff ? "getAllHolidaysInGymWithoutNumSocio" : "getAllHolidaysInGym", holidays)
                .put(staff ? "getAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken" : "getAllActivitiesOfTodayInGymFilteredWithToken", classes)
                .put("numSocio", staff ? GUEST : member.getString("numSocio"));
        if (!staff) {
            reply.put("nameOfClient", member.getString("nome")).putOpt("questionariosNPS", member.optJSONObject("questionarioNPS"));
            if (request.intParam("showName", 0) == 1) {
                reply.put("nome", member.getString("nome"));
            }
        }
        return reply;
    }

    /** The activities with a session in the next maxMinutes, each with its next session still open to booking. */
    private static JSONArray todaysClasses(String estudios, JSONArray plan) throws Exception {
        List<String> studios = estudios == null ? null : Arrays.asList(estudios.split(",\\s*"));
        LocalDateTime now = now();
        JSONArray classes = new JSONArray();
        for (JSONObject activity : list("activities")) {
            String name = activity.getString("descricao");
            boolean soon = false;
            String next = null;
            for (JSONObject session : plan == null || plan.toString().contains(JSONObject.quote(name)) ? sessions(name) : new ArrayList<JSONObject>()) {
                LocalDateTime start = start(session);
                if ((studios == null || studios.contains(session.getString("idLocal"))) && start.isBefore(now.plusMinutes(data().getInt("maxMinutes")))
                        && start.plusMinutes(activity.getInt("duracao")).isAfter(now)) {
                    soon = true;
                    if (next == null && !now.isAfter(start.plusMinutes(Math.max(activity.getInt("fimReserva"), activity.getInt("fimPreReserva"))))) {
                        next = time(start);
                    }
                }
            }
            if (soon) {
                classes.put(new JSONObject().put("descricao", name).put("nome_imagem", activity.getString("nome_imagem")).putOpt("horaProximaAula", next));
            }
        }
        return classes;
    }

    /** Today's sessions of one activity, with places and the member's reservation (0 for none). */
    private static Object schedule(Backend.Request r, String suffix) throws Exception {
        JSONObject activity = find("activities", "descricao", r.param("activityName"));
        JSONObject reply = Backend.reply("successGetScheduleOfActivitityTodayInGym" + suffix, activity == null ? "0" : "1");
        if (activity == null) {
            return reply;
        }
        JSONArray sessions = new JSONArray();
        for (JSONObject session : sessions(activity.getString("descricao"))) {
            int id = session.getInt("id"), reservation = 0, pre = 0;
            List<JSONObject> taken = reservations(id);
            for (JSONObject res : taken) {
                pre += res.getBoolean("pre") ? 1 : 0;
                reservation = res.getString("numSocio").equals(r.param("numSocio")) ? res.getInt("id") : reservation;
            }
            sessions.put(new JSONObject().put("hora", time(start(session))).put("profissionalResponsavel", session.getString("professor"))
                    .put("local", studio(session)).put("countReservations", taken.size()).put("lotacaoTotal", session.getInt("lotacao"))
                    .put("countEfectivePreReservations", pre).put("countTotalPreReservations", session.getInt("preReservas"))
                    .put("id_funcionariosAtividadesGrupo", id).put("duracao", activity.getString("duracao")).put("idReservasAtividadesGrupo", reservation));
        }
        return reply.put("activityInfo", new JSONArray().put(activity)).put("activityGroupClassesInfo" + suffix, sessions);
    }

    private static Object book(Backend.Request r, boolean guest) throws Exception {
        JSONObject session = find("sessions", "id", r.param("idFuncionariosAtividadesGrupo"));
        JSONObject member = guest ? null : Backend.findMember(r);
        if (session == null || !guest && member == null) {
            return Backend.reply(BOOKED, session == null ? "0" : "3");
        }
        List<JSONObject> taken = reservations(session.getInt("id"));
        int pre = 0;
        for (JSONObject res : taken) {
            if (!guest && res.getString("numSocio").equals(member.getString("numSocio"))) {
                return booked(res.getBoolean("pre") ? "7" : "2", res);
            }
            pre += res.getBoolean("pre") ? 1 : 0;
        }
        JSONObject activity = find("activities", "descricao", session.getString("atividade"));
        LocalDateTime start = start(session);
        if (!within(activity, start, "inicioReserva", "fimReserva") && !within(activity, start, "inicioPreReserva", "fimPreReserva")) {
            return Backend.reply(BOOKED, "4");
        }
        if (taken.size() >= session.getInt("lotacao") || taken.size() - pre >= session.getInt("lotacao") - session.getInt("preReservas")) {
            return Backend.reply(BOOKED, taken.size() >= session.getInt("lotacao") ? "6" : "5");
        }
        int id = 0;
        for (JSONObject res : list("reservations")) {
            id = Math.max(id, res.getInt("id"));
        }
        String name = r.param("nomeSocioConvidado");
        JSONObject res = new JSONObject().put("id", id + 1).put("sessao", session.getInt("id")).put("pre", false)
                .put("numSocio", guest ? GUEST : member.getString("numSocio"))
                .put("nome", !guest ? member.getString("nome") : name == null ? "Sócio Convidado" : name)
                .put("data_registo", now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        data().getJSONArray("reservations").put(res);
        return booked("1", res);
    }

    private static JSONObject booked(String code, JSONObject res) throws Exception {
        JSONObject who = new JSONObject().put("nome", res.getString("nome")).put("numSocio", res.getString("numSocio"));
        return Backend.reply(BOOKED, code).put("addReservationOfClientToActivityGroupClasses", new JSONArray().put(who))
                .put("numberOfReservation", res.getString("id"));
    }

    private static Object cancel(Backend.Request r) throws Exception {
        JSONArray all = data().getJSONArray("reservations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject res = all.getJSONObject(i);
            if (res.getString("id").equals(r.param("idReservasAtividadesGrupo")) && res.getString("numSocio").equals(r.param("numSocio"))
                    && res.getString("sessao").equals(r.param("idFuncionariosAtividadesGrupo"))) {
                all.remove(i);
                return Backend.reply("successRemoveReservationOfClientToActivityGroupClasses", "1");
            }
        }
        return Backend.reply("successRemoveReservationOfClientToActivityGroupClasses", "0").put("message", "A reserva indicada não existe.");
    }

    /** The session's list for the staff: its reservations and pre-reservations. */
    private static Object details(Backend.Request r) throws Exception {
        JSONObject session = find("sessions", "id", r.param("fk_idFuncionariosAtividadesGrupo"));
        JSONArray list = new JSONArray();
        for (JSONObject res : session == null ? new ArrayList<JSONObject>() : reservations(session.getInt("id"))) {
            list.put(new JSONObject().put("typereturn", res.getBoolean("pre") ? "prereservas" : "reservas").put("numSocio", res.getString("numSocio"))
                    .put("nome", res.getString("nome")).put("data_registo", res.getString("data_registo")));
        }
        return Backend.reply("successGetDetailsGroupClassFromEmployee", session == null ? "0" : "1").put("getDetailsGroupClassFromEmployee", list);
    }

    /** The data file; on each (re)load, sessions and reservations are placed relative to now. */
    private static JSONObject data() throws Exception {
        JSONObject classes = Backend.data().getJSONObject("classes");
        if (classes != loaded) {
            loaded = classes;
            base = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
            for (JSONObject res : list("reservations")) {
                res.put("data_registo", base.plusMinutes(res.getInt("registo")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            }
        }
        return classes;
    }

    private static List<JSONObject> list(String name) throws Exception {
        JSONArray array = data().getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject find(String name, String field, String value) throws Exception {
        for (JSONObject item : list(name)) {
            if (item.getString(field).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** The activity's sessions, by time. */
    private static List<JSONObject> sessions(String activity) throws Exception {
        List<JSONObject> sessions = new ArrayList<>();
        for (JSONObject session : list("sessions")) {
            if (session.getString("atividade").equals(activity)) {
                sessions.add(session);
            }
        }
        sessions.sort(Comparator.comparingInt(s -> s.optInt("inicio")));
        return sessions;
    }

    private static List<JSONObject> reservations(int session) throws Exception {
        List<JSONObject> taken = new ArrayList<>();
        for (JSONObject res : list("reservations")) {
            if (res.getInt("sessao") == session) {
                taken.add(res);
            }
        }
        return taken;
    }

    private static String studio(JSONObject session) throws Exception {
        JSONArray studios = Config.gym().getJSONArray("studios");
        for (int i = 0; i < studios.length(); i++) {
            if (studios.getJSONObject(i).getString("idLocalAtividades").equals(session.getString("idLocal"))) {
                return studios.getJSONObject(i).getString("descricao");
            }
        }
        return "";
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    }

    private static LocalDateTime start(JSONObject session) throws Exception {
        data();
        return base.plusMinutes(session.getInt("inicio"));
    }

    private static String time(LocalDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /** Whether now is inside the window "from".."to" (minutes from the session's start, ends included). */
    private static boolean within(JSONObject activity, LocalDateTime start, String from, String to) throws Exception {
        LocalDateTime now = now();
        return !now.isBefore(start.plusMinutes(activity.getInt(from))) && !now.isAfter(start.plusMinutes(activity.getInt(to)));
    }
}
