/*
 * Stand-in for the gym's REST server (not part of the app): messages and push notifications.
 */
package gymserver;

final class MessagesApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
