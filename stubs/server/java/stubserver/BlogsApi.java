/*
 * Part of the stand-in for the member-centric REST API (see StubServer): blogs, blog comments and related links.
 * Seed: stubs/data/blogs.json (read with StubServer.data("blogs")).
 */
package stubserver;

final class BlogsApi {

    private BlogsApi() {}

    static void register() {
    }
}
