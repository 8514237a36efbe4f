/*
 * Stand-in for the gym's REST server (not part of the app): group classes: the timetable, bookings, waiting lists, favourites.
 */
package gymserver;

final class GroupClassesApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
