/*
 * Part of the stand-in for the gym's REST backend (see Backend): the tablet's configuration lists,
 * the satisfaction surveys (the page the app shows and "ignore") and the licence calls. The licence calls always refuse: no tablet is licensed by this stand-in.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Config {
    static void install() {
        Backend.route("apiCalendarAndSchedule.php", "getAllReserveItems", r ->
                Backend.reply("successGetAllReserveItems", 1).put("getAllReserveItems", gym().getJSONArray("reserveTypes")));
        Backend.route("apiUsers.php", "getConfigurationsDataTablet", r -> {
            JSONArray gyms = new JSONArray();
            JSONArray clubs = gym().getJSONArray("clubs");
            for (int i = 0; i < clubs.length(); i++) {
                gyms.put(new JSONObject().put("descricao", clubs.getString(i)));
            }
            return Backend.reply("successGetAllGyms", "1").put("getAllGyms", gyms)
                    .put("successGetAllClassroomTablet", "1").put("getAllClassRoomTablet", gym().getJSONArray("studios"));
        });
        Backend.route("ClientSurveyNew/", "", r -> {
            JSONObject survey = survey(r);
            return survey == null ? "<html><body><p>Inquérito inexistente.</p></body></html>"
                    : "<html><body><h2>" + survey.getString("titulo") + "</h2><p>" + survey.getString("pergunta")
                    + "</p><p>0 1 2 3 4 5 6 7 8 9 10</p></body></html>";
        });
        // Ignoring the survey that the member's login named: later logins no longer name it.
        Backend.route("apiInquiries.php", "ignoreNPSInquiryNotification", r -> {
            JSONObject member = Backend.memberOfToken(r);
            JSONObject named = member == null ? null : member.optJSONObject("questionarioNPS");
            boolean ignored = named != null && survey(r) != null && named.getInt("idQuestionarios") == r.intParam("idQuestionarios", -1);
            if (ignored) {
                member.remove("questionarioNPS");
            }
            return Backend.reply("successIgnoreNPSInquiryNotification", ignored ? 1 : 0);
        });
        Backend.route("apiUsers.php", "checkLicenseTablets", r -> Backend.reply("successCheckLicenseTablets", 0));
        Backend.route("apiUsers.php", "configMacAddressWithFuncCode", r ->
                Backend.reply("successConfigMacAddress", 0).put("message", "Licença inválida para este tablet."));
        Backend.route("apiUsers.php", "checkLicenseTabletsVendorId", r -> Backend.reply("successCheckLicenseTabletsVendorId", 0));
    }

    /** The survey named by the request's idQuestionarios and idTipoQuestionario; null if none. */
    static JSONObject survey(Backend.Request r) throws Exception {
        JSONArray surveys = gym().getJSONArray("surveys");
        for (int i = 0; i < surveys.length(); i++) {
            JSONObject survey = surveys.getJSONObject(i);
            if (survey.getInt("idQuestionarios") == r.intParam("idQuestionarios", -1)
                    && survey.getInt("idTipoQuestionario") == r.intParam("idTipoQuestionario", -1)) {
                return survey;
            }
        }
        return null;
    }

    static JSONObject gym() throws Exception {
        return Backend.data().getJSONObject("gym");
    }
}
