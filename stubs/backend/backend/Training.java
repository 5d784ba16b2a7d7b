/*
 * Part of the stand-in for the gym's REST backend (see Backend): the requests of one area of the app.
 */
package backend;

class Training {
    static void install() {
    }

    /** The area's answer to loginGenericReservation (see Backend). */
    static Object login(Backend.Request request) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
