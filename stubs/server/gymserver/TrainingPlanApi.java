/*
 * Stand-in for the gym's REST server (not part of the app): training plans: history, all plans of a type, asking for one, creating, editing and cloning, the exercise catalogue.
 */
package gymserver;

final class TrainingPlanApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
