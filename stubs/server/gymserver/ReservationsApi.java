/*
 * Stand-in for the gym's REST server (not part of the app): gym space reservations and the trainers' availability.
 */
package gymserver;

final class ReservationsApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
