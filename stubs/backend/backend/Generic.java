/*
 * Part of the stand-in for the gym's REST backend (see Backend): the requests of one area of the app.
 */
package backend;

class Generic {
    static void install() {
    }
}
