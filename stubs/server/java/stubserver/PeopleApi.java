/*
 * Part of the stand-in for the member-centric REST API (see StubServer): people directory, friend requests.
 * Seed: stubs/data/people.json (read with StubServer.data("people")).
 */
package stubserver;

final class PeopleApi {

    private PeopleApi() {}

    static void register() {
    }
}
