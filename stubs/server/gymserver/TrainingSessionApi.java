/*
 * Stand-in for the gym's REST server (not part of the app): the training session: the current plan, series, finishing, exercise details, evolution and notes.
 */
package gymserver;

final class TrainingSessionApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
