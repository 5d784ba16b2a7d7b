/*
 * Part of the stand-in for the gym's REST backend (see Backend): the training plans. The members' plans,
 * their exercises and the plans they finished come from data/training.json ("plans"; dates in days from
 * today).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Set;

class Training {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static void install() {
        Backend.route("api.php", "getNumberTrainingPlansForPrinting", r -> {
            JSONObject plan = plan(r.param("numSocio"));
            if (plan == null) {
                return Backend.reply("successGetNumberTrainingPlansForPrinting", "0");
            }
            return Backend.reply("successGetNumberTrainingPlansForPrinting", "1")
                    .put("id_planoTreino", plan.optString("id_planoTreino")).put("getNumberTrainingPlansForPrinting", list(letters(plan)));
        });
        // The app asks for "//pdf.php"; Backend drops the leading slashes.
        Backend.route("pdf.php", "getTrainingPlanMobileForPrinting", r -> {
            JSONObject plan = plan(r.param("numSocio"));
            if (plan == null || !plan.optString("id_planoTreino").equals(r.param("id_planoTreino"))) {
                return Backend.reply("successGetTrainingPlanMobileForPrinting", 0);
            }
            JSONArray exercises = new JSONArray();
            JSONArray all = plan.getJSONArray("exercicios");
            for (int i = 0; i < all.length(); i++) {
                if ("ALL".equals(r.param("plano")) || all.getJSONObject(i).getString("plano").equals(r.param("plano"))) {
                    exercises.put(all.getJSONObject(i));
                }
            }
            JSONObject member = member(plan.getString("numSocio"));
            return new JSONObject()
                    .put("getPersonalDataForPrinting", new JSONArray().put(new JSONObject().put("numEsquema", plan.get("numEsquema")).put("nome", member.getString("nome"))))
                    .put("getDataTrainingPlanMobileForPrinting", new JSONArray().put(new JSONObject().put("Objectivo", plan.getString("Objectivo"))
                            .put("inicio", day(plan, "inicioDias").toString()).put("fim", day(plan, "fimDias").toString())))
                    .put("getTrainingPlanMobileForPrinting", exercises);
        });
        // The member finished one plan of his current scheme today; his next login names it.
        Backend.route("api.php", "finishTrainingPlanOfClient", r -> {
            JSONObject plan = plan(r.param("fk_numSocio"));
            if (plan == null || !plan.optString("id_planoTreino").equals(r.param("id_planoTreino")) || !letters(plan).contains(r.param("plano"))) {
                return Backend.reply("successFinishTrainingPlanOfClient", "0");
            }
            plan.getJSONArray("finalizados").put(new JSONObject().put("plano", r.param("plano")).put("data", LocalDate.now().format(DAY)));
            return Backend.reply("successFinishTrainingPlanOfClient", "1");
        });
    }

    /** The area's answer to loginGenericReservation (see Backend): the member and his whole current plan. */
    static Object login(Backend.Request request) throws Exception {
        JSONObject member = Backend.findMember(request);
        if (member == null) {
            return Backend.reply("successLoginGenericReservation", 0);
        }
        if (!member.optString("estado").equals("ativo")) {
            return Backend.reply("successLoginGenericReservation", 3)
                    .put("title", "Falha no Login").put("message", "O seu número de sócio não se encontra ativo.");
        }
        String numSocio = member.getString("numSocio");
        LocalDate born = LocalDate.parse(member.getString("dataDeNascimento"));
        JSONObject plan = plan(numSocio);
        JSONArray finished = plan == null ? new JSONArray() : plan.getJSONArray("finalizados");
        JSONObject last = finished.length() == 0 ? null : finished.getJSONObject(finished.length() - 1);
        JSONObject user = new JSONObject().put("numSocio", numSocio).put("nome", member.getString("nome"))
                .put("codigo", member.optString("codigo")).put("sexo", member.getString("sexo"))
                .put("idade", String.valueOf(Period.between(born, LocalDate.now()).getYears()))
                .put("dataDeNascimento", born.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))
                .put("MAX(id_planoTreino)", plan == null ? JSONObject.NULL : plan.get("id_planoTreino"))
                .put("MAX(numEsquema)", plan == null ? JSONObject.NULL : plan.get("numEsquema"))
                .put("nomePlano", last == null ? "" : last.getString("plano"))
                .put("dataFinalizacaoPlano", last == null ? "" : last.has("data") ? last.getString("data") : day(last, "dias").format(DAY));
        JSONArray data = new JSONArray();
        if (plan != null) {
            JSONObject planData = new JSONObject();
            for (String key : new String[]{"massa_gorda", "patologias", "Objectivo", "metodoTreino", "modoAplicacao", "tipoTrabalhoMuscular", "intensidade", "frequencia", "observacoes", "Professor"}) {
                planData.put(key, plan.get(key));
            }
            data.put(planData.put("inicio", day(plan, "inicioDias").toString()).put("fim", day(plan, "fimDias").toString()));
        }
        JSONObject reply = Backend.reply("successLoginGenericReservation", 1).put("token", Backend.token(member))
                .put("getUser", new JSONArray().put(user))
                .put("planExercises", plan == null ? new JSONArray() : plan.getJSONArray("exercicios"))
                .put("getDataTrainingPlan", data)
                .put("getNumberTrainingPlans", list(plan == null ? new LinkedHashSet<>() : letters(plan)));
        return reply.putOpt("questionariosNPS", member.optJSONObject("questionarioNPS"));
    }

    /** The member's current plan (the one with the highest id), or null. */
    static JSONObject plan(String numSocio) throws Exception {
        JSONObject current = null;
        JSONArray plans = Backend.data().getJSONObject("training").getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("numSocio").equals(numSocio) && (current == null || plan.getInt("id_planoTreino") > current.getInt("id_planoTreino"))) {
                current = plan;
            }
        }
        return current;
    }

    private static JSONObject member(String numSocio) throws Exception {
        JSONArray members = Backend.members();
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("numSocio").equals(numSocio)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /** The plan's letters, in the order its exercises come. */
    private static Set<String> letters(JSONObject plan) throws Exception {
        Set<String> letters = new LinkedHashSet<>();
        JSONArray exercises = plan.getJSONArray("exercicios");
        for (int i = 0; i < exercises.length(); i++) {
            letters.add(exercises.getJSONObject(i).getString("plano"));
        }
        return letters;
    }

    /** [{"plano": "A"}, ...] */
    private static JSONArray list(Set<String> letters) throws Exception {
        JSONArray list = new JSONArray();
        for (String letter : letters) {
            list.put(new JSONObject().put("plano", letter));
        }
        return list;
    }

    private static LocalDate day(JSONObject record, String daysFromToday) throws Exception {
        return LocalDate.now().plusDays(record.getInt(daysFromToday));
    }
}
