/*
 * Stand-in for the gym's REST server (not part of the app): goals.
 */
package gymserver;

final class GoalsApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
