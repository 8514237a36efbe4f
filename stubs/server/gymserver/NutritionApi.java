/*
 * Stand-in for the gym's REST server (not part of the app): food plans, the shopping list and the personal records.
 */
package gymserver;

final class NutritionApi implements GymServer.Area {

    @Override
    public void register(GymServer server) {
    }
}
