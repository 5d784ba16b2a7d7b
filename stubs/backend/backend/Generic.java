/*
 * Part of the stand-in for the gym's REST backend (see Backend): the other reservation types (4 and up,
 * data/generic.json): the member's login for a type, which lists its options and employees or, for a
 * type booked at login, books its option at once; and the booking of an option (one per member, type
 * and day, while the option has places that day).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

class Generic {
    static void install() {
        Backend.route("apiCalendarAndSchedule.php", "addGenericReservation", r -> {
            JSONObject type = find(types(), "idTiposReserva", r.param("fk_idTiposReserva"));
            JSONObject option = type == null ? null : find(type.getJSONArray("options"), "idOpcoesReserva", r.param("fk_idOpcoesReserva"));
            JSONObject member = find(Backend.members(), "numSocio", r.param("fk_numSocio"));
            if (option == null || member == null) {
                return refuse("Lamentamos, mas esta opção de reserva não existe.");
            }
            return book(member, type, option, r.param("fk_numFuncionario"), r.param("criterioAdicionarReserva"));
        });
    }

    /** The area's answer to loginGenericReservation (see Backend). */
    static Object login(Backend.Request request) throws Exception {
        JSONObject type = find(types(), "idTiposReserva", request.param("idTiposReserva"));
        JSONObject member = Backend.findMember(request);
        String refused = type == null ? "Este tipo de reserva não está disponível."
                : member == null ? "Sócio não encontrado. Verifique os dados introduzidos."
                : !"ativo".equals(member.optString("estado")) ? "A sua inscrição não está ativa. Dirija-se à receção." : null;
        if (refused != null) {
            return Backend.reply("successLoginGenericReservation", 0).put("message", refused);
        }
        JSONObject reply = Backend.reply("successLoginGenericReservation", 1).put("token", Backend.token(member)).put("numSocio", member.getString("numSocio"))
                .putOpt("questionariosNPS", member.opt("questionarioNPS"));
        if (request.intParam("showName", 0) == 1) {
            reply.put("nome", member.getString("nome"));
        }
        if (type.optBoolean("reservaNoLogin")) {
            JSONObject booked = book(member, type, type.getJSONArray("options").getJSONObject(0), null, null);
            return reply.put("successAddGenericReservation", booked.getInt("successAddGenericReservation")).put("message", booked.getString("message"));
        }
        return reply.put("getOptions", type.getJSONArray("options")).put("getEmployees", type.getJSONArray("employees"));
    }

    /** Books option for member today, or refuses with the reason. */
    static JSONObject book(JSONObject member, JSONObject type, JSONObject option, String numFuncionario, String criterio) throws Exception {
        String today = LocalDate.now().toString();
        String numSocio = member.getString("numSocio");
        JSONArray reservations = Backend.data().getJSONObject("generic").getJSONArray("reservations");
        int taken = 0;
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.getJSONObject(i);
            if (!today.equals(reservation.has("data") ? reservation.getString("data") : LocalDate.now().plusDays(reservation.optInt("dia")).toString())) {
                continue;
            }
            if (reservation.getString("numSocio").equals(numSocio) && reservation.getInt("idTiposReserva") == type.getInt("idTiposReserva")) {
                return refuse("Já tem uma reserva de " + type.getString("descricao") + " para hoje.");
            }
            taken += reservation.getInt("idOpcoesReserva") == option.getInt("idOpcoesReserva") ? 1 : 0;
        }
        if (taken >= option.getInt("lugares")) {
            return refuse("Lamentamos, mas já não há vagas para " + option.getString("descricao") + " hoje.");
        }
        JSONObject employee = numFuncionario == null ? null : find(type.getJSONArray("employees"), "numFuncionario", numFuncionario);
        if (numFuncionario != null && employee == null) {
            return refuse("Este funcionário não faz " + type.getString("descricao") + ".");
        }
        reservations.put(new JSONObject().put("numSocio", numSocio).put("idTiposReserva", type.getInt("idTiposReserva"))
                .put("idOpcoesReserva", option.getInt("idOpcoesReserva")).put("data", today)
                .putOpt("numFuncionario", numFuncionario).putOpt("criterioAdicionarReserva", criterio));
        return Backend.reply("successAddGenericReservation", 1).put("message", "Reserva efetuada com sucesso: "
                + option.getString("descricao") + (employee == null ? "" : " com " + employee.getString("nickname")) + ".");
    }

    static JSONObject refuse(String message) throws Exception {
        return Backend.reply("successAddGenericReservation", 0).put("message", message);
    }

    static JSONArray types() throws Exception {
        return Backend.data().getJSONObject("generic").getJSONArray("reservationTypes");
    }

    /** The entry of list whose key reads as value; null if none. */
    static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; value != null && i < list.length(); i++) {
            if (value.trim().equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
