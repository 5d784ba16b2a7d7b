/*
 * Part of the stand-in for the gym's REST backend (see Backend): the tablet's configuration lists
 * and the licence calls. The licence calls always refuse: no tablet is licensed by this stand-in.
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
        Backend.route("apiUsers.php", "checkLicenseTablets", r -> Backend.reply("successCheckLicenseTablets", 0));
        Backend.route("apiUsers.php", "configMacAddressWithFuncCode", r ->
                Backend.reply("successConfigMacAddress", 0).put("message", "Licença inválida para este tablet."));
        Backend.route("apiUsers.php", "checkLicenseTabletsVendorId", r -> Backend.reply("successCheckLicenseTabletsVendorId", 0));
    }

    static JSONObject gym() throws Exception {
        return Backend.data().getJSONObject("gym");
    }
}
