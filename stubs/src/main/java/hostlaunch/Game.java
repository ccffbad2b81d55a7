// Stand-in for the Forge launcher: what the launcher asks of the game it started inside the transforming class loader.
package hostlaunch;

public interface Game {
    /** Runs one chat line as the logged-in player would (a leading "/" is optional). */
    void runCommand(String line);

    /** One game tick: the server's (server, levels, players) and the client's. */
    void tick();

    /** Logs the player out and stops the server. */
    void stop();
}
