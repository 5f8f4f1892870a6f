/*
 * Turns an ApiCall into an ApiRequest that carries the context, URL, auth info and listener fixed
 * at construction, then hands it to the RequestExecutor with a completion callback.
 */
package unnamed;

public final class RequestSender implements RequestHandler {
    public final ApiContext context;
    public final String url;
    public final AuthInfo auth;
    public final RequestListener listener;
    public final RequestExecutor requester;

    public RequestSender(ApiContext context, String url, AuthInfo auth, RequestListener listener, RequestExecutor requester) {
        this.context = context;
        this.url = url;
        this.auth = auth;
        this.listener = listener;
        this.requester = requester;
    }

    public static void ignoreError(Exception e) {
    }

    @Override
    public void handle(ApiCall request) {
        // Errors reported to this callback go to ignoreError, whose body is empty, so a caller of
        // handle never sees them.
        this.send(request, e -> ignoreError(e));
    }

    public void send(ApiCall r, CompletionCallback complete) {
        final ApiRequest request = ApiRequest.builder().context(this.context).call(r).url(this.url).listener(this.listener).auth(this.auth).build();
        this.requester.execute(request, complete);
    }

}
