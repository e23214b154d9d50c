/*
 * Part of the stand-in for the member-centric REST API (see StubServer): libraries, documents, comments, related links, favourites and recommendations.
 * Seed: stubs/data/library.json (read with StubServer.data("library")).
 */
package stubserver;

final class LibraryApi {

    private LibraryApi() {}

    static void register() {
    }
}
