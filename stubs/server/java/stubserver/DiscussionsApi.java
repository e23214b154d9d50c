/*
 * Part of the stand-in for the member-centric REST API (see StubServer): discussions, community members and community notification settings.
 * Seed: stubs/data/discussions.json (read with StubServer.data("discussions")).
 */
package stubserver;

final class DiscussionsApi {

    private DiscussionsApi() {}

    static void register() {
    }
}
