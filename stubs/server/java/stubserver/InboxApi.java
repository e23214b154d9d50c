/*
 * Part of the stand-in for the member-centric REST API (see StubServer): inbox messages, friend requests and community invitations.
 * Seed: stubs/data/inbox.json (read with StubServer.data("inbox")).
 */
package stubserver;

final class InboxApi {

    private InboxApi() {}

    static void register() {
    }
}
