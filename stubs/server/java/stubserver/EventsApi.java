/*
 * Part of the stand-in for the member-centric REST API (see StubServer): events, announcements and volunteer opportunities.
 * Seed: stubs/data/events.json (read with StubServer.data("events")).
 */
package stubserver;

final class EventsApi {

    private EventsApi() {}

    static void register() {
    }
}
