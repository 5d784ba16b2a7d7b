/*
 * Part of the stand-in for the gym's REST backend (see Backend): online account registration.
 * Registration codes are issued per member (sendRegisterCodeToClient, or at the reception: the
 * member's "codigoRegisto" in the data) and checked by registClient, which stores the account on the
 * member record. Whether codes go by email is the setting "sendEmailToClients" of data/users.json;
 * this stand-in has no mail server, so the "email" is printed on its output.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

class Users {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void install() {
        Backend.route("api.php", "getSendEmailToClients", r ->
                Backend.reply("successGetSendEmailToClients", String.valueOf(users().getInt("sendEmailToClients"))));
        Backend.route("apiUsers.php", "verifyStateOfClient", r -> {
            JSONObject member = Backend.findMember(r);
            int state = member == null ? 0 : !active(member) ? 2 : member.optString("email").isEmpty() ? 3 : 1;
            JSONObject reply = Backend.reply("successVerifyStateOfClient", state);
            return state != 1 ? reply : reply.put("verifyStateOfClient", new JSONArray().put(new JSONObject().put("email", member.getString("email"))));
        });
        Backend.route("apiUsers.php", "sendRegisterCodeToClient", r -> {
            JSONObject member = Backend.findMember(r);
            String refusal = member == null ? "este número de sócio não se encontra registado."
                    : !active(member) ? "este número de sócio encontra-se inativo."
                    : member.optString("email").isEmpty() ? "este número de sócio não tem nenhum email associado."
                    : !member.optString("username").isEmpty() ? "este número de sócio já possui uma conta registada."
                    : users().getInt("sendEmailToClients") != 1 ? "o seu clube não envia códigos de registo por email. Obtenha-o na receção." : null;
            if (refusal != null) {
                return Backend.reply("successSendRegisterCodeToClient", "0").put("message", "Lamentamos, mas " + refusal);
            }
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
            }
            member.put("codigoRegisto", code.toString());
            System.out.println("Email para " + member.getString("email") + ": o seu código de registo é " + code);
            return Backend.reply("successSendRegisterCodeToClient", "1");
        });
        Backend.route("apiUsers.php", "registClient", r -> {
            JSONObject member = Backend.findMember(r);
            String username = r.param("username");
            int status = member == null ? 2 : !active(member) ? 6 : !member.optString("username").isEmpty() ? 3
                    : member.optString("codigoRegisto").isEmpty() || !member.getString("codigoRegisto").equals(r.param("codigoRegisto")) ? 5
                    : taken(username) ? 4 : 1;
            JSONArray user = new JSONArray();
            if (status == 1) {
                member.put("username", username).put("password", r.param("password")).remove("codigoRegisto");
                user.put(new JSONObject().put("numSocio", member.getString("numSocio")).put("nome", member.getString("nome")).put("username", username));
            }
            return Backend.reply("success", String.valueOf(status)).put("getUser", user);
        });
    }

    private static boolean active(JSONObject member) {
        return "ativo".equals(member.optString("estado"));
    }

    private static boolean taken(String username) throws Exception {
        JSONArray members = Backend.members();
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).optString("username").equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject users() throws Exception {
        return Backend.data().getJSONObject("users");
    }
}
