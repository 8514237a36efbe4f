/*
 * Stand-in for the gym's REST server (not part of the app): physical evaluation, content, inquiries and supplementation.
 */
package gymserver;

final class EvaluationApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
