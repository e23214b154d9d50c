/*
 * Part of the stand-in for the member-centric REST API (see StubServer): RSS and Twitter feed documents.
 * Seed: stubs/data/feeds.json (read with StubServer.data("feeds")).
 */
package stubserver;

final class FeedsApi {

    private FeedsApi() {}

    static void register() {
    }
}
