/*
 * Stand-in for the gym's REST server (not part of the app): the schedule and the personal-trainer services.
 */
package gymserver;

final class ScheduleApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
