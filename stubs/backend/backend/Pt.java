/*
 * Part of the stand-in for the gym's REST backend (see Backend): PT sessions (data/pt.json). A member
 * logs in with the PTs, the session options and the packs paid; a booking starts now, takes one
 * session of the pack paid and is refused while the PT is busy; the old-style undo removes the
 * member's latest booking with that PT.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Pt {
    static void install() {
        Backend.route("apiPTServices.php", "addReservationOfPt", r -> {
            JSONObject payment = payment(r.param("idPagamento"));
            if (payment == null || !payment.getString("numSocio").equals(r.param("fk_numSocio"))) {
                return Backend.reply("successAddReservationOfPt", 0).put("message", "Pagamento de sessões não encontrado.");
            }
            int left = sessionsLeft(payment);
            if (left <= 0) {
                return Backend.reply("successAddReservationOfPt", 0).put("message", "O seu pack de sessões de PT está esgotado.");
            }
            if (busy(r.param("fk_numFuncionario"))) {
                return Backend.reply("successAddReservationOfPt", 0).put("message", "O seu PT já se encontra ocupado.\nPor favor, tente novamente mais tarde.");
            }
            book(r, payment.getString("idPagamentoSessoes"));
            return Backend.reply("successAddReservationOfPt", 1).put("message", "Sessão de PT reservada. Restam " + (left - 1) + " sessões no seu pack.");
        });
        Backend.route("apiPTServices.php", "addReservationOfPtOld", r -> {
            if (member(r.param("fk_numSocio")) == null || pt(r.param("fk_numFuncionario")) == null) {
                return Backend.reply("successAddReservationOfPt", 0);
            }
            if (busy(r.param("fk_numFuncionario"))) {
                return Backend.reply("successAddReservationOfPt", 2);
            }
            book(r, null);
            return Backend.reply("successAddReservationOfPt", 1);
        });
        Backend.route("apiUsers.php", "removeReservationOfPt", r -> {
            JSONArray reservations = data().getJSONArray("reservations");
            for (int i = reservations.length() - 1; i >= 0; i--) {
                JSONObject reservation = reservations.getJSONObject(i);
                if (reservation.getString("numSocio").equals(r.param("fk_numSocio")) && reservation.getString("numFuncionario").equals(r.param("fk_numFuncionario"))) {
                    reservations.remove(i);
                    return Backend.reply("successRemoveReservationOfPt", 1);
                }
            }
            return Backend.reply("successRemoveReservationOfPt", 0);
        });
    }

    /** The area's answer to loginGenericReservation (see Backend). */
    static Object login(Backend.Request request) throws Exception {
        JSONObject member = Backend.findMember(request);
        if (member == null) {
            return Backend.reply("successLoginGenericReservation", 0);
        }
        if (!"ativo".equals(member.optString("estado"))) {
            return Backend.reply("successLoginGenericReservation", 2).put("title", "Sócio inativo")
                    .put("message", "A inscrição de " + member.getString("nome") + " não está ativa.\nPor favor, dirija-se à receção.");
        }
        JSONArray pts = data().getJSONArray("pts");
        JSONObject pt = pt(member.optString("numFuncionarioPT"));
        JSONObject reply = new JSONObject().put("token", Backend.token(member))
                .put("getUserTablet", new JSONArray().put(new JSONObject().put("nome", member.getString("nome")).put("numSocio", member.getString("numSocio"))))
                .put("getClientManagerTablet", new JSONArray().put(pt == null ? pts.getJSONObject(0) : pt))
                .put("getOtherPtEmployees", pts);
        if (member.has("questionarioNPS")) {
            reply.put("questionariosNPS", member.getJSONObject("questionarioNPS"));
        }
        JSONArray sessions = new JSONArray();
        boolean paid = false;
        JSONArray payments = data().getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (payment.getString("numSocio").equals(member.getString("numSocio"))) {
                paid = true;
                if (sessionsLeft(payment) > 0) {
                    sessions.put(new JSONObject().put("idPagamentoSessoes", payment.getString("idPagamentoSessoes")).put("duracao", pack(payment).getString("duracao")));
                }
            }
        }
        if (sessions.length() > 0) {
            return reply.put("successLoginGenericReservation", 1).put("getSessionOfUser", sessions);
        }
        reply.put("getPtTablet", data().getJSONArray("sessionOptions"));
        if (paid) {
            return reply.put("successLoginGenericReservation", 6)
                    .put("message", "O seu pack de sessões de PT está esgotado.\nDeseja marcar uma sessão avulsa?");
        }
        return reply.put("successLoginGenericReservation", 1);
    }

    private static JSONObject data() throws Exception {
        return Backend.data().getJSONObject("pt");
    }

    private static JSONObject find(JSONArray rows, String key, String value) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject member(String numSocio) throws Exception {
        return find(Backend.members(), "numSocio", numSocio);
    }

    private static JSONObject pt(String numFuncionario) throws Exception {
        return find(data().getJSONArray("pts"), "numFuncionario", numFuncionario);
    }

    private static JSONObject payment(String idPagamento) throws Exception {
        return find(data().getJSONArray("payments"), "idPagamentoSessoes", idPagamento);
    }

    private static JSONObject pack(JSONObject payment) throws Exception {
        return find(data().getJSONArray("packs"), "idPack", payment.getString("idPack"));
    }

    /** The sessions of the pack paid less the bookings made with that payment. */
    private static int sessionsLeft(JSONObject payment) throws Exception {
        int left = pack(payment).getInt("sessoes");
        JSONArray reservations = data().getJSONArray("reservations");
        for (int i = 0; i < reservations.length(); i++) {
            if (payment.getString("idPagamentoSessoes").equals(reservations.getJSONObject(i).optString("idPagamento"))) {
                left--;
            }
        }
        return left;
    }

    /** Whether a booking of the PT is going on now. */
    private static boolean busy(String numFuncionario) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray reservations = data().getJSONArray("reservations");
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.getJSONObject(i);
            long start = reservation.getLong("inicio");
            if (reservation.getString("numFuncionario").equals(numFuncionario) && start <= now && now < start + reservation.getLong("duracao") * 60000) {
                return true;
            }
        }
        return false;
    }

    private static void book(Backend.Request r, String idPagamento) throws Exception {
        data().getJSONArray("reservations").put(new JSONObject().put("numSocio", r.param("fk_numSocio"))
                .put("numFuncionario", r.param("fk_numFuncionario")).put("duracao", r.param("duracao"))
                .put("idPagamento", idPagamento).put("inicio", System.currentTimeMillis()));
    }
}
