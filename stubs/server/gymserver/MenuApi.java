/*
 * Stand-in for the gym's REST server (not part of the app): the main menu, the member's profile, sharing and settings (menu favourites, notification settings, profile photo).
 */
package gymserver;

final class MenuApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
